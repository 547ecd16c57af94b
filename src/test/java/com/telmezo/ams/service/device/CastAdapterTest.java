/*
 * Adds a Google Cast route to the support MediaRouter, with a Google Play services CastDevice
 * packed into its extras. The test then checks that the app lists the route as its own CastDevice,
 * short-named "Chromecast". After that it plays, seeks, pauses and closes a gateway item from the
 * player and follows VideoCastManager's playback status at each step.
 */
package com.telmezo.ams.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.cast.CastDevice;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.ui.PlayerTest;
import com.telmezo.ams.upnp.Device;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A Chromecast the media router knows plays what the app sends it through the cast manager. */
@RunWith(RobolectricTestRunner.class)
public class CastAdapterTest {

    /**
     * The route id; the app lists the device under "uuid:" followed by this id.
     */
    private static final String ROUTE = "cast-living-room";

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        Bundle extras = new Bundle();
        // Fully qualified because the app's own CastDevice class is imported under the same simple
        // name; putInBundle stores the device in the route extras.
        new com.google.android.gms.cast.CastDevice(ROUTE, "Living room", InetAddress.getLoopbackAddress()).putInBundle(extras);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication()).addRoute(ROUTE, "Living room", "Google Cast", extras);
    }

    @Test
    public void aChromecastChosenInThePlayerPlaysSeeksPausesAndStopsTheItem() throws Exception {
        PlayerActivity player = PlayerTest.playerFor("Tube Clips", 0);
        // Waits until the route shows up among the service's renderers.
        Device listed = Tvs.renderer(AmsApplication.getApplication().getSharingService(), "uuid:" + ROUTE);
        assertTrue(listed instanceof CastDevice);
        assertEquals("Chromecast", listed.getShortName());
        // Chosen in the player by the friendly name the app gave the listed device.
        PlayerTest.choose(player, listed.getFriendlyName());
        VideoCastManager receiver = VideoCastManager.getInstance();
        Tvs.await("playing", () -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals(PlayerTest.stream("tc1"), Tvs.itemUrlIn(receiver.getRemoteMediaInformation().getContentId()));

        PlayerTest.seek(player, 20);
        // The manager reports position in milliseconds, so a seek to 20 s must read exactly 20000.
        Tvs.await("at 0:20", () -> receiver.getCurrentMediaPosition() == 20000);
        PlayerTest.tapPlayingItem(player);
        Tvs.await("paused", () -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED);

        player.findViewById(R.id.pc_close).performClick();
        Tvs.await("stopped", () -> receiver.getPlaybackStatus() == MediaStatus.PLAYER_STATE_IDLE);
        // After close, the player state is idle and no remote media information is left.
        assertNull(receiver.getRemoteMediaInformation());
    }
}
