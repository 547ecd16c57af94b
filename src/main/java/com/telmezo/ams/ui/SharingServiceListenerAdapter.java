package com.telmezo.ams.ui;

import android.os.RemoteException;

import com.telmezo.ams.service.ISharingServiceListener;
import com.telmezo.ams.service.ParcelableDevice;

/**
 * No-op implementations of every listener callback, so subclasses override only the events they
 * need.
 */
public class SharingServiceListenerAdapter extends ISharingServiceListener.Stub 
{

    public void onDeviceAdded(String deviceType, ParcelableDevice device)
            throws RemoteException 
    {        
    }

    public void onDeviceRemoved(String deviceType, ParcelableDevice device)
            throws RemoteException 
    {
    }

    public void onMediaServerCreated() throws RemoteException 
    {
    }

    public void onSharingOperationFailed(int errorCode) throws RemoteException 
    {
    }

    public void onSharingStarted() throws RemoteException 
    {
    }

    public void onSharingStopped() throws RemoteException 
    {
    }

    public void onStartupProgressChange(int state) throws RemoteException 
    {
    }
}
