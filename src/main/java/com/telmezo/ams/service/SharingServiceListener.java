/*
 * Callbacks for sharing startup progress, start and stop, media server creation, failures given as
 * string resource ids, and devices joining or leaving.
 */
package com.telmezo.ams.service;

import com.telmezo.ams.upnp.Device;

public interface SharingServiceListener {
  
    public void onStartupProgressChange(int resourceId);
    
    public void onSharingStarted();
    
    public void onSharingStopped();
    
    public void onMediaServerCreated();
    
    public void onSharingOperationFailed(int resourceId);
    
    public void onDeviceAdded(Device d);
    
    public void onDeviceRemoved(Device d);

}
