/*
 * Implements DeviceAdapter for Cast receivers through the companion library's VideoCastManager,
 * which each CastDevice holds. Every command first calls setUp, which attaches a consumer, selects
 * the device and clears the connected flag whenever the target differs from the last one used. The
 * load methods build a MediaInfo, then poll until the consumer's onApplicationConnected sets
 * connected before loading it. stop ends the receiver application and resets the current device,
 * so the next command sets up again. Failures are caught and logged, then turned into an error
 * string or false.
 */
package com.telmezo.ams.cast;

import android.net.Uri;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.device.DIDLUtil;
import com.telmezo.ams.service.device.DeviceAdapter;
import com.telmezo.ams.service.device.PositionInfo;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;

public class CastAdapter implements DeviceAdapter {
    private static final String                   TAG         = "CastAdapter";

    /**
     * There is a single shared instance, so the current device and the connected flag are shared
     * across all Cast devices.
     */
    private static CastAdapter INSTANCE = new CastAdapter();

    /** How long the load methods wait for the receiver application to connect, in ms. */
    private static final long CONNECT_TIMEOUT = 30000;

    /**
     * UDN of the device setUp last selected; null means the next command will run setup again.
     */
    private String currentDevice = null;
    
    /**
     * Written from the library's callback and read by the polling loops on the calling thread,
     * hence volatile.
     */
    private volatile boolean connected = false;

    private CastAdapter() {

    }

    public static CastAdapter getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null on success, or a localized error message; any exception, including the
     * connection timeout, becomes that message.
     */
    @Override
    public String play(final Device dev, final FeedItem item, int offset, final boolean isTrailer) {
        setUp(dev);

        String errorMessage = null;
        try {
            // The channel may be null; only the subtitle below handles that case.
            final Channel channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);

            String url = null;
            int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            String mime = "video/mp4";
            // Source choice in order: trailers and plain items get a DIDLUtil URI as buffered MP4.
            // An item with a cast URL, or an M3U8 item, is sent directly as a live HLS stream, and
            // its playback is reported to RemoteGateway on a separate thread so loading is not
            // held up.
            if (isTrailer) {
                url = DIDLUtil.getAVTransportURI(item, channel, dev, isTrailer);
            } else if (item.getCastUrl() != null) {
                url = item.getCastUrl();
                mime = "application/vnd.apple.mpegurl";
                streamType = MediaInfo.STREAM_TYPE_LIVE;
                new Thread() {
                    public void run() {
                        RemoteGateway.reportPlayback(item, channel, dev, isTrailer);
                    }
                }.start();
            } else if (item.isM3U8()) {
                streamType = MediaInfo.STREAM_TYPE_LIVE;
                mime = "application/vnd.apple.mpegurl";
                url = item.getDirectLink();
                new Thread() {
                    public void run() {
                        RemoteGateway.reportPlayback(item, channel, dev, isTrailer);
                    }
                }.start();
            } else {
                url = DIDLUtil.getAVTransportURI(item, channel, dev, isTrailer);
            }

            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, channel == null ? "" : channel.getTitle());
            movieMetadata.putString(MediaMetadata.KEY_TITLE, item.getTitle());

            if (item.getBigThumbnailUrl() != null) {
                movieMetadata.addImage(new WebImage(Uri.parse(item.getBigThumbnailUrl())));
            }

            MediaInfo selectedMedia = new MediaInfo.Builder(url).setStreamType(streamType).setContentType(mime).setMetadata(movieMetadata)
                    .build();

            // Blocks the calling thread, checking every 250 ms, until onApplicationConnected sets
            // connected; after CONNECT_TIMEOUT the play fails.
            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
            while (!this.connected) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("The receiver application did not connect.");
                }
                Thread.sleep(250);
            }

            ((CastDevice) dev).getManager().loadMedia(selectedMedia, true, 0);
        } catch (Exception ex) {
            Log.e(TAG, "play() failed.", ex);
            errorMessage = AmsApplication.getApplication().getString(R.string.lstr_player_error_message);
        }

        return errorMessage;
    }

    /**
     * Returns false on any failure, including the connection timeout.
     */
    @Override
    public boolean playAd(AdItem adItem, Device device) {
        boolean result = true;
        setUp(device);

        try {
            String url;

            // The ad is loaded through the stream server at NetworkUtil's address, not straight
            // from the ad's media file URL.
            String basePath = "http://" + NetworkUtil.getStreamServerIP() + ":" + RemoteGateway.streamServerPort + "/app/";

            // The parameters are collected in an AmsProperties set and encrypted by ParamCrypt
            // into the URL path; the .mp4 suffix matches the declared content type.
            AmsProperties params = AmsProperties.getInstance("G");

            params.setProperty("u", adItem.getMediaFile());
            params.setProperty("c", "preroll");

            params.setProperty("K", String.valueOf(adItem.getChannelId()));
            params.setProperty("i", String.valueOf(adItem.getChannelId()));

            params.setProperty("I", String.valueOf(device.getAmsDeviceId()));
            // Each ad load takes a new playback id from DeviceController.
            params.setProperty("1S", DeviceController.getNextPlaybackId());

            params.setProperty("1d", adItem.getDuration());

            url = basePath + ParamCrypt.encrypt(params) + ".mp4";

            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            movieMetadata.putString(MediaMetadata.KEY_TITLE, "Advertisement");

            MediaInfo selectedMedia = new MediaInfo.Builder(url).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setContentType("video/mp4")
                    .setMetadata(movieMetadata).build();

            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
            while (!this.connected) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("The receiver application did not connect.");
                }
                Thread.sleep(250);
            }

            ((CastDevice) device).getManager().loadMedia(selectedMedia, true, 0);

        } catch (Exception ex) {
            Log.e(TAG, "playAd() failed.", ex);
            result = false;
        }

        return result;
    }

    /**
     * Always returns true, and errors from the library are swallowed. Clearing currentDevice and
     * connected forces the next command to select the device again and wait for a new connection.
     */
    @Override
    public boolean stop(Device dev) {
        try {
            ((CastDevice) dev).getManager().stopApplication();
            ((CastDevice) dev).getManager().setDevice(null, true);
        } catch (Exception ex) {
            // Ignore exception
        }

        this.currentDevice = null;
        this.connected = false;

        return true;
    }

    @Override
    public boolean pause(Device dev) {
        setUp(dev);

        boolean result = true;
        try {
            ((CastDevice) dev).getManager().pause();
        } catch (Exception ex) {
            Log.e(TAG, "pause() failed.", ex);
            result = false;
        }

        return result;

    }

    @Override
    public boolean resume(Device dev) {
        setUp(dev);

        boolean result = true;
        try {
            ((CastDevice) dev).getManager().play();
        } catch (Exception ex) {
            Log.e(TAG, "resume() failed.", ex);
            result = false;
        }

        return result;
    }

    /**
     * The library reports volume from 0.0 to 1.0; it is scaled to 0 to 100 with truncation, so
     * 0.457 becomes 45. Returns 0 on failure.
     */
    @Override
    public int getVolume(Device dev) {
        setUp(dev);
        int result = 0;
        try {
            result = (int)(((CastDevice) dev).getManager().getVolume() * 100.0);
        } catch (Exception ex) {
            Log.e(TAG, "getVolume() failed.", ex);
        }
        return result;
    }

    @Override
    public int setVolume(Device dev, int amount) {
        setUp(dev);
        int result = amount;
        CastDevice cast = ((CastDevice) dev);
        try {
            // Reverses the scaling, so 45 becomes 0.45. The requested amount is returned even if
            // this call threw.
            cast.getManager().setVolume(amount / 100.0);
        } catch (Exception e) {
            Log.e(TAG, "setVolume() failed.", e);
        }

        return result;
    }

    /**
     * Maps the library's player state onto transport state strings, and any other state stays
     * STOPPED. Times are converted from milliseconds to whole seconds before Duration formats
     * them; for example, 125400 ms becomes 125 s.
     */
    @Override
    public PositionInfo getPositionInfo(Device dev, int currentPosition) {
        setUp(dev);
        PositionInfo result = new PositionInfo();

        CastDevice d = ((CastDevice) dev);

        // This call is outside the try block, so an exception here reaches the caller, unlike the
        // time lookups below.
        int status = d.getManager().getPlaybackStatus();
        String ourStatus = "STOPPED";

        if (status == MediaStatus.PLAYER_STATE_BUFFERING) {
            ourStatus = "TRANSITIONING";
        } else if (status == MediaStatus.PLAYER_STATE_IDLE) {
            ourStatus = "STOPPED";
        } else if (status == MediaStatus.PLAYER_STATE_PAUSED) {
            ourStatus = "PAUSED_PLAYBACK";
        } else if (status == MediaStatus.PLAYER_STATE_PLAYING) {
            ourStatus = "PLAYING";
        }

        result.setCurrentTransportState(ourStatus);
        try {
            result.setRelTime(Duration.format((int) (d.getManager().getCurrentMediaPosition() / 1000.0), true));
            result.setTrackDuration(Duration.format((int) d.getManager().getMediaDuration() / 1000, true));
        } catch (Exception e) {
            Log.e(TAG, "getPositionInfo() failed.", e);
        }

        return result;
    }

    @Override
    public boolean seek(Device dev, int amount) {
        setUp(dev);
        boolean result = true;

        // amount is in seconds and the library seeks in milliseconds, so 90 becomes 90000.
        try {
            ((CastDevice) dev).getManager().seek(amount * 1000);
        } catch (Exception ex) {
            Log.e(TAG, "seek() failed.", ex);
            result = false;
        }

        return result;
    }

    @Override
    public String getProtocolInfo(Device dev) {
        return null;
    }

    /**
     * Synchronized, so concurrent commands cannot interleave while switching devices. When the UDN
     * matches the current one, nothing happens, so the consumer is added only once per switch. On
     * failure currentDevice stays unchanged, and the next call tries again.
     */
    private synchronized void setUp(Device dev) {
        if (!dev.getUDN().equals(currentDevice)) {
            try {
                // Cleared before the device is selected, so the load loops wait for this device's
                // application rather than a previous one.
                this.connected = false;
                ((CastDevice) dev).getManager().addVideoCastConsumer(castListener);
                ((CastDevice) dev).getManager().setDevice(((CastDevice) dev).getCastDevice(), true);
                currentDevice = dev.getUDN();
            } catch (Exception ex) {
                Log.e(TAG, "setUp() failed.", ex);
            }
        }
    }

    /**
     * Only the application-connected event is handled; it releases the waiting load loops.
     */
    private IVideoCastConsumer castListener = new VideoCastConsumerImpl() {
        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
            connected = true;
        }
    };

    /**
     * Linear playback is not supported by this adapter.
     */
    @Override
    public boolean supportsLinear() {
        return false;
    }

    /**
     * Shows a still JPEG image from DIDLUtil.WELCOME_URL, using the same wait-then-load sequence
     * as play.
     */
    @Override
    public boolean playWelcomeMessage(Device dev) {
        boolean result = true;
        setUp(dev);
        try {
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);
            movieMetadata.putString(MediaMetadata.KEY_TITLE, "Welcome to Flipps");
            MediaInfo selectedMedia = new MediaInfo.Builder(DIDLUtil.WELCOME_URL).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType("image/jpeg").setMetadata(movieMetadata).build();

            long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT;
            while (!this.connected) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("The receiver application did not connect.");
                }
                Thread.sleep(250);
            }
            ((CastDevice) dev).getManager().loadMedia(selectedMedia, true, 0);
        } catch (Exception ex) {
            Log.e(TAG, "playWelcomeMessage() failed.", ex);
            result = false;
        }
        return result;
    }
}
