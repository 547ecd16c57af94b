// Stand-in for the Cast Companion Library 1.x interface com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer: only the callbacks the app implements.
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

/** Told by the VideoCastManager of cast devices and of the receiver application's connection. */
public interface IVideoCastConsumer {

    /** The receiver application was reached; wasLaunched is false when it was running already. */
    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    /** An operation failed; resourceId names a message, statusCode the cause. */
    void onFailed(int resourceId, int statusCode);

    /** The connection to the device was lost for a while. */
    void onConnectionSuspended(int cause);

    /** The connection to the device is back after a suspension. */
    void onConnectivityRecovered();

    /** A route to a cast device became known. */
    void onCastDeviceDetected(MediaRouter.RouteInfo info);
}
