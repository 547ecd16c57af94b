package com.telmezo.ams.service.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.stubs.AppleTVStandIn;
import com.telmezo.ams.ui.PlayerTest;
import com.telmezo.ams.upnp.Device;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Apple TV named in the settings plays and shows what the app sends it over AirPlay. */
@RunWith(RobolectricTestRunner.class)
public class AppleTVAdapterTest {

    /**
     * Started fresh for every test on the loopback address and stopped in tearDown.
     */
    private AppleTVStandIn appleTV;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        appleTV = new AppleTVStandIn(InetAddress.getLoopbackAddress(), 600);
        appleTV.start();
    }

    /** Names the stand-in in the settings, as the one Apple TV of the home. */
    private void nameTheAppleTV() throws Exception {
        // Every test that needs the device calls this before it launches the app or starts the
        // service.
        AppHost.setting("airplay.host", appleTV.getAddress().getHostAddress());
        AppHost.setting("airplay.port", String.valueOf(appleTV.getPort()));
        AppHost.setting("airplay.name", "Living Room");
    }

    @After
    public void tearDown() {
        appleTV.stop();
    }

    private Device listedAppleTV(SharingService service) throws Exception {
        for (Device d : service.getRenderers()) {
            if (d instanceof AppleTV && ((AppleTV) d).getPort() == appleTV.getPort()) {
                return d;
            }
        }
        throw new AssertionError("no Apple TV listed");
    }

    @Test
    public void theAppleTVChosenInThePlayerPlaysSeeksPausesResumesAndStopsTheItem() throws Exception {
        nameTheAppleTV();
        PlayerActivity player = PlayerTest.playerFor("Tube Clips", 0);
        // The long name joins "Apple TV" with the name from the settings.
        assertEquals("Apple TV (Living Room)", listedAppleTV(AmsApplication.getApplication().getSharingService()).getLongName());
        PlayerTest.choose(player, "Living Room");
        Tvs.await("playing", () -> "playing".equals(appleTV.getState()));
        // itemUrlIn decodes the item URL carried in the gateway link that the TV received; it must
        // be the stream of the first item, tc1.
        assertEquals(PlayerTest.stream("tc1"), Tvs.itemUrlIn(appleTV.getContentLocation()));

        PlayerTest.seek(player, 20);
        // Only "at least 20 s" is required, since playback may have moved on past the seek point.
        Tvs.await("at 0:20", () -> appleTV.getPosition() >= 20);
        PlayerTest.tapPlayingItem(player);
        Tvs.await("paused", () -> "paused".equals(appleTV.getState()));
        // once the player has followed the TV for two polls, a tap resumes it and the next pauses it again
        Thread.sleep(2500);
        PlayerTest.tapPlayingItem(player);
        Tvs.await("resumed", () -> "playing".equals(appleTV.getState()));
        Thread.sleep(2500);
        PlayerTest.tapPlayingItem(player);
        Tvs.await("paused again", () -> "paused".equals(appleTV.getState()));

        // pc_close stops playback on the TV as well, and the TV's content location is then
        // cleared.
        player.findViewById(R.id.pc_close).performClick();
        Tvs.await("stopped", () -> "stopped".equals(appleTV.getState()));
        assertNull(appleTV.getContentLocation());
    }

    @Test
    public void theAppleTVChosenInTheGuideShowsTheWelcomePicture() throws Exception {
        nameTheAppleTV();
        Activity guide = AppHost.next(AppHost.launch());
        ListView devices = (ListView) guide.findViewById(R.id.renderers);
        // A one-element array, because the lambda can only change a value held inside an
        // effectively final variable.
        int[] row = { -1 };
        Tvs.await("listed in the guide", () -> {
            // The adapter may still be null before the guide fills the list, so each poll checks
            // it again.
            for (int i = 0; devices.getAdapter() != null && i < devices.getAdapter().getCount(); i++) {
                View shown = devices.getAdapter().getView(i, null, devices);
                if ("Living Room".equals(((TextView) shown.findViewById(R.id.device_listview_item)).getText().toString())) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        // Clicks with no view, using the found row for both the position and the id.
        devices.performItemClick(null, row[0], row[0]);
        Tvs.await("photo shown", () -> "photo".equals(appleTV.getState()));
        // The photo the TV shows must be the exact bytes of icon.png under stubs/gateway/static, a
        // path relative to the working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/gateway/static/icon.png").toPath()), appleTV.getPhoto());
    }

    @Test
    public void withoutSettingsNoAppleTVIsListed() throws Exception {
        // Tvs.start waits only until sharing has started; the renderers listed at that moment must
        // include no AppleTV.
        for (Device d : Tvs.start().getRenderers()) {
            assertFalse(d instanceof AppleTV);
        }
    }

    @Test
    public void anAppleTVThatIsOffGivesAnErrorForPlay() throws Exception {
        nameTheAppleTV();
        SharingService service = Tvs.start();
        String udn = listedAppleTV(service).getUDN();
        // Stopped only after the listing, so the app still holds the UDN while the device no
        // longer answers.
        appleTV.stop();
        // A non-null return from play is an error message.
        assertNotNull(service.getDeviceController().play(udn, Tvs.firstHomeItem(service), 0, false));
        assertFalse(service.getDeviceController().pause(udn));
    }
}
