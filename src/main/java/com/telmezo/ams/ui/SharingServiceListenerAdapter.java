/*
 * Implements both the remote listener stub and the local SharingServiceListener with empty
 * methods, so a subclass overrides only the callbacks it needs. The variants taking
 * ParcelableDevice belong to the binder interface and may throw RemoteException. The variants
 * taking Device serve the in-process listener.
 */
package com.telmezo.ams.ui;

import android.os.RemoteException;

import com.telmezo.ams.service.ISharingServiceListener;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.service.SharingServiceListener;
import com.telmezo.ams.upnp.Device;

public class SharingServiceListenerAdapter extends ISharingServiceListener.Stub implements SharingServiceListener
{

    public void onDeviceAdded(String deviceType, ParcelableDevice device)
            throws RemoteException 
    {        
    }

    public void onDeviceRemoved(String deviceType, ParcelableDevice device)
            throws RemoteException 
    {
    }

    public void onMediaServerCreated() 
    {
    }

    public void onSharingOperationFailed(int errorCode) 
    {
    }

    public void onSharingStarted() 
    {
    }

    public void onSharingStopped() 
    {
    }

    public void onStartupProgressChange(int state) 
    {
    }

    public void onDeviceAdded(Device device)
    {
    }

    public void onDeviceRemoved(Device device)
    {
    }
}
