/*
 * Listens for Cast receivers through the application's VideoCastManager and registers each one
 * found with the sharing service's DeviceController. kickOff takes effect once until shutdown: it
 * fetches the controller and the cast manager, attaches a consumer whose only real work is device
 * detection, and marks the manager active. Each detection starts a thread that retries every
 * second until a controller is available. It then wraps the route in a CastDevice that shares this
 * cast manager and passes it to onDeviceAdded.
 */
package com.telmezo.ams.cast;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.DeviceController;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

public class FlippsCastManager {
    private static final String                   TAG         = "FlippsCastManager";

    private static final FlippsCastManager        INSTANCE    = new FlippsCastManager();

    private VideoCastManager mCastManager;
    
    private boolean isActive;
    
    private IVideoCastConsumer mCastConsumer;
    
    private DeviceController controller;

    /**
     * Construct Flipps cast manager.
     */
    private FlippsCastManager() {
    }

    /**
     * Returns flipps cast manager singleton.
     * 
     * @return Flipps cast manager singleton
     */
    public static FlippsCastManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * If getting the cast manager or adding the consumer throws, isActive stays false and a later
     * call retries.
     */
    public void kickOff(Context context) {
        if (!this.isActive) {
            // This may be null here; the detection thread fetches it again.
            controller = AmsApplication.getApplication().getSharingService().getDeviceController();
            try {
                mCastManager = AmsApplication.getCastManager(context);
                mCastConsumer = new VideoCastConsumerImpl() {
                    // Failure, suspension and recovery events are deliberately ignored.
                    @Override
                    public void onFailed(int resourceId, int statusCode) {
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }

                    @Override
                    public void onConnectivityRecovered() {
                    }

                    @Override
                    public void onCastDeviceDetected(final MediaRouter.RouteInfo info) {
                        // Runs on its own thread so the sleep-and-retry loop does not block the
                        // library callback.
                        new Thread() {
                            public void run() {
                                while (FlippsCastManager.this.controller == null) {
                                    try {
                                        Thread.sleep(1000);
                                        FlippsCastManager.this.controller = AmsApplication.getApplication().getSharingService()
                                                .getDeviceController();
                                    } catch (Exception e1) {
                                        // IGNORE
                                    }
                                }
                                CastDevice dev = new CastDevice(info, FlippsCastManager.this.mCastManager);
                                FlippsCastManager.this.controller.onDeviceAdded(dev);
                            }
                        }.start();
                    }
                };
                this.mCastManager.addVideoCastConsumer(mCastConsumer);
                this.isActive = true;
            } catch (Exception ex) {
                Log.e(TAG, "Error initializing cast manager", ex);
            }
        }
    }
    
    /**
     * Detaching the consumer stops further device detection until kickOff is called again.
     */
    public void shutdown() {
        if (mCastManager != null) {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            mCastManager = null;
        }
        this.isActive = false;
    }
    
    public boolean isActive() {
        return this.isActive;
    }
}
