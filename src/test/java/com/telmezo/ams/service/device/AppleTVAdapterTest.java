package com.telmezo.ams.service.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.stubs.AppleTVStandIn;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.util.StringUtil;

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

    private AppleTVStandIn appleTV;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        appleTV = new AppleTVStandIn(InetAddress.getLoopbackAddress(), 600);
        appleTV.start();
    }

    /** Names the stand-in in the settings, as the one Apple TV of the home. */
    private void nameTheAppleTV() throws Exception {
        Tvs.setting("airplay.host", appleTV.getAddress().getHostAddress());
        Tvs.setting("airplay.port", String.valueOf(appleTV.getPort()));
        Tvs.setting("airplay.name", "Living Room");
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
    public void theAppleTVIsListedAndPlaysPausesSeeksAndStopsAnItem() throws Exception {
        nameTheAppleTV();
        SharingService service = Tvs.start();
        Device listed = listedAppleTV(service);
        assertEquals("Apple TV (Living Room)", listed.getLongName());

        FeedItem item = Tvs.firstHomeItem(service);
        DeviceController tv = service.getDeviceController();
        String udn = listed.getUDN();
        assertNull(tv.play(udn, item, 0, false));
        assertEquals("playing", appleTV.getState());
        assertEquals(StringUtil.shorten(item.getUrl()), Tvs.itemUrlIn(appleTV.getContentLocation()));

        assertTrue(tv.pause(udn));
        assertEquals("paused", appleTV.getState());
        assertTrue(tv.seek(udn, 120));
        assertEquals(120.0, appleTV.getPosition(), 0.001);
        assertTrue(tv.resume(udn));
        assertEquals("playing", appleTV.getState());

        assertTrue(tv.stop(udn));
        assertEquals("stopped", appleTV.getState());
        assertNull(appleTV.getContentLocation());
    }

    @Test
    public void theWelcomePictureShowsOnTheAppleTV() throws Exception {
        nameTheAppleTV();
        SharingService service = Tvs.start();
        assertTrue(service.getDeviceController().playWelcomePicture(listedAppleTV(service).getUDN()));
        assertEquals("photo", appleTV.getState());
        assertArrayEquals(Files.readAllBytes(new File("stubs/gateway/static/icon.png").toPath()), appleTV.getPhoto());
    }

    @Test
    public void withoutSettingsNoAppleTVIsListed() throws Exception {
        for (Device d : Tvs.start().getRenderers()) {
            assertFalse(d instanceof AppleTV);
        }
    }

    @Test
    public void anAppleTVThatIsOffGivesAnErrorForPlay() throws Exception {
        nameTheAppleTV();
        SharingService service = Tvs.start();
        String udn = listedAppleTV(service).getUDN();
        appleTV.stop();
        assertNotNull(service.getDeviceController().play(udn, Tvs.firstHomeItem(service), 0, false));
        assertFalse(service.getDeviceController().pause(udn));
    }
}
