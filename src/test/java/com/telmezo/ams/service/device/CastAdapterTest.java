package com.telmezo.ams.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.cast.CastDevice;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.util.StringUtil;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Chromecast the media router knows plays what the app sends it through the cast manager. */
@RunWith(RobolectricTestRunner.class)
public class CastAdapterTest {

    private static final String ROUTE = "cast-living-room";

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        Bundle extras = new Bundle();
        new com.google.android.gms.cast.CastDevice(ROUTE, "Living room", InetAddress.getLoopbackAddress()).putInBundle(extras);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(ROUTE, "Living room", "Google Cast", extras);
    }

    @Test
    public void aChromecastIsListedAndPlaysPausesSeeksAndStopsAnItem() throws Exception {
        SharingService service = Tvs.start();
        Device listed = Tvs.renderer(service, "uuid:" + ROUTE);
        assertTrue(listed instanceof CastDevice);
        assertEquals("Chromecast", listed.getShortName());

        FeedItem item = Tvs.firstHomeItem(service);
        DeviceController tv = service.getDeviceController();
        VideoCastManager receiver = VideoCastManager.getInstance();
        assertNull(tv.play(listed.getUDN(), item, 0, false));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, receiver.getPlaybackStatus());
        assertEquals(StringUtil.shorten(item.getUrl()), Tvs.itemUrlIn(receiver.getRemoteMediaInformation().getContentId()));

        assertTrue(tv.pause(listed.getUDN()));
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, receiver.getPlaybackStatus());
        assertTrue(tv.seek(listed.getUDN(), 90));
        assertEquals(90000, receiver.getCurrentMediaPosition());
        assertTrue(tv.resume(listed.getUDN()));
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, receiver.getPlaybackStatus());

        assertTrue(tv.stop(listed.getUDN()));
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, receiver.getPlaybackStatus());
        assertNull(receiver.getRemoteMediaInformation());
    }
}
