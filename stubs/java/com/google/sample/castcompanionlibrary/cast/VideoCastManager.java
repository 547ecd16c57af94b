// Stand-in for the Cast Companion Library 1.x class com.google.sample.castcompanionlibrary.cast.VideoCastManager: only the members the app calls, plus initialize/getInstance and getRemoteMediaInformation; the cast devices are plain in-process receivers that keep the media state.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.os.SystemClock;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives cast devices for the app. Devices become known as MediaRouter routes whose extras carry
 * a {@link CastDevice}; each is a receiver kept in this process that runs one receiver application
 * at a time and holds what was loaded on it: the media, the player state (playing, paused, idle),
 * the position (advancing with elapsed time while playing) and the volume. State stays with the
 * device across disconnects, as on a real device, until its application is stopped.
 * Consumers are called on the thread that causes the event.
 */
public class VideoCastManager {

    private static final double DEFAULT_VOLUME = 0.5;

    private static VideoCastManager sInstance;

    /** The receivers, by device id; shared by every manager, like devices on a network. */
    private static final Map<String, Receiver> sReceivers = new HashMap<String, Receiver>();

    private final String mApplicationId;
    private final MediaRouter mRouter;
    private final List<IVideoCastConsumer> mConsumers = new CopyOnWriteArrayList<IVideoCastConsumer>();
    private CastDevice mDevice;
    private String mSessionId;

    private final MediaRouter.Callback mRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            if (isCastRoute(route)) {
                for (IVideoCastConsumer consumer : mConsumers) {
                    consumer.onCastDeviceDetected(route);
                }
            }
        }
    };

    private VideoCastManager(Context context, String applicationId) {
        mApplicationId = applicationId;
        mRouter = MediaRouter.getInstance(context);
        mRouter.addCallback(mRouterCallback);
    }

    /**
     * Creates the manager on first call and returns it. targetActivity and dataNamespace are
     * accepted for the callers' sake; this stand-in shows no notification and sends no messages.
     */
    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (sInstance == null) {
            sInstance = new VideoCastManager(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context, applicationId);
        }
        return sInstance;
    }

    /** The manager made by {@link #initialize}. */
    public static synchronized VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("VideoCastManager.initialize() was not called");
        }
        return sInstance;
    }

    /** Adds the consumer once and tells it of the cast routes known already. */
    public void addVideoCastConsumer(IVideoCastConsumer consumer) {
        if (consumer == null || mConsumers.contains(consumer)) {
            return;
        }
        mConsumers.add(consumer);
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            if (isCastRoute(route)) {
                consumer.onCastDeviceDetected(route);
            }
        }
    }

    public void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    /**
     * Connects to the device, or disconnects when it is null. With autoLaunch the receiver
     * application is launched, or joined if it runs already, and the consumers are told
     * onApplicationConnected.
     */
    public void setDevice(CastDevice device, boolean autoLaunch) {
        boolean wasLaunched;
        String sessionId;
        synchronized (this) {
            mDevice = device;
            mSessionId = null;
            if (device == null || !autoLaunch) {
                return;
            }
            Receiver receiver = receiverOf(device);
            synchronized (receiver) {
                wasLaunched = !mApplicationId.equals(receiver.applicationId) || receiver.sessionId == null;
                if (wasLaunched) {
                    receiver.launch(mApplicationId);
                }
                sessionId = receiver.sessionId;
            }
            mSessionId = sessionId;
        }
        ApplicationMetadata metadata = new ApplicationMetadata(mApplicationId, mApplicationId);
        for (IVideoCastConsumer consumer : mConsumers) {
            consumer.onApplicationConnected(metadata, sessionId, wasLaunched);
        }
    }

    /** Loads the media on the receiver, from position in milliseconds, playing it if autoPlay. */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position) {
        if (media == null) {
            throw new IllegalArgumentException("media must not be null");
        }
        Receiver receiver = session();
        synchronized (receiver) {
            receiver.media = media;
            receiver.positionMs = Math.max(0, position);
            receiver.since = SystemClock.elapsedRealtime();
            receiver.state = autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        }
    }

    public void play() {
        Receiver receiver = loadedSession();
        synchronized (receiver) {
            if (receiver.state != MediaStatus.PLAYER_STATE_PLAYING) {
                receiver.positionMs = receiver.position();
                receiver.since = SystemClock.elapsedRealtime();
                receiver.state = MediaStatus.PLAYER_STATE_PLAYING;
            }
        }
    }

    public void pause() {
        Receiver receiver = loadedSession();
        synchronized (receiver) {
            receiver.positionMs = receiver.position();
            receiver.state = MediaStatus.PLAYER_STATE_PAUSED;
        }
    }

    /** Moves to position in milliseconds, keeping the player state. */
    public void seek(int position) {
        Receiver receiver = loadedSession();
        synchronized (receiver) {
            receiver.positionMs = Math.max(0, position);
            receiver.since = SystemClock.elapsedRealtime();
        }
    }

    /** Stops the receiver application; what was loaded on it is gone. */
    public void stopApplication() {
        Receiver receiver = session();
        synchronized (receiver) {
            receiver.stop();
        }
        synchronized (this) {
            mSessionId = null;
        }
    }

    /** Receiver volume, 0.0 to 1.0. */
    public double getVolume() {
        Receiver receiver = session();
        synchronized (receiver) {
            return receiver.volume;
        }
    }

    /** Sets the receiver volume, held to 0.0 to 1.0. */
    public void setVolume(double volume) {
        Receiver receiver = session();
        synchronized (receiver) {
            receiver.volume = Math.max(0.0, Math.min(1.0, volume));
        }
    }

    /** Position of the loaded media in milliseconds. */
    public long getCurrentMediaPosition() {
        Receiver receiver = loadedSession();
        synchronized (receiver) {
            return receiver.position();
        }
    }

    /** Length of the loaded media in milliseconds; 0 as the receiver does not learn it here. */
    public long getMediaDuration() {
        loadedSession();
        return 0;
    }

    /** One of the MediaStatus.PLAYER_STATE_* values; IDLE when not connected or nothing is loaded. */
    public int getPlaybackStatus() {
        Receiver receiver = currentReceiver();
        if (receiver == null) {
            return MediaStatus.PLAYER_STATE_IDLE;
        }
        synchronized (receiver) {
            return receiver.media == null ? MediaStatus.PLAYER_STATE_IDLE : receiver.state;
        }
    }

    /** The media loaded on the connected receiver, or null. */
    public MediaInfo getRemoteMediaInformation() {
        Receiver receiver = currentReceiver();
        if (receiver == null) {
            return null;
        }
        synchronized (receiver) {
            return receiver.media;
        }
    }

    private static boolean isCastRoute(MediaRouter.RouteInfo route) {
        return CastDevice.getFromBundle(route.getExtras()) != null;
    }

    private static Receiver receiverOf(CastDevice device) {
        synchronized (sReceivers) {
            Receiver receiver = sReceivers.get(device.getDeviceId());
            if (receiver == null) {
                receiver = new Receiver();
                sReceivers.put(device.getDeviceId(), receiver);
            }
            return receiver;
        }
    }

    /** The receiver whose application session this manager holds, or null. */
    private synchronized Receiver currentReceiver() {
        if (mDevice == null || mSessionId == null) {
            return null;
        }
        Receiver receiver = receiverOf(mDevice);
        synchronized (receiver) {
            return mSessionId.equals(receiver.sessionId) ? receiver : null;
        }
    }

    private Receiver session() {
        Receiver receiver = currentReceiver();
        if (receiver == null) {
            throw new IllegalStateException("Not connected to a cast receiver application");
        }
        return receiver;
    }

    private Receiver loadedSession() {
        Receiver receiver = session();
        synchronized (receiver) {
            if (receiver.media == null) {
                throw new IllegalStateException("No media loaded");
            }
        }
        return receiver;
    }

    /** A cast device's state. Guarded by its own lock. */
    private static class Receiver {
        String applicationId;
        String sessionId;
        MediaInfo media;
        int state = MediaStatus.PLAYER_STATE_IDLE;
        long positionMs;
        long since;
        double volume = DEFAULT_VOLUME;

        void launch(String appId) {
            stop();
            applicationId = appId;
            sessionId = UUID.randomUUID().toString();
        }

        void stop() {
            applicationId = null;
            sessionId = null;
            media = null;
            state = MediaStatus.PLAYER_STATE_IDLE;
            positionMs = 0;
        }

        long position() {
            if (state == MediaStatus.PLAYER_STATE_PLAYING) {
                return positionMs + (SystemClock.elapsedRealtime() - since);
            }
            return positionMs;
        }
    }
}
