package com.telmezo.ams.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.stubs.RendererStandIn;
import com.telmezo.ams.util.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The later device path (DeviceController, Ssdp, UPnPDeviceAdapter) with two stand-in UPnP TVs:
 * found by name, playing a gateway item and controlled as the player calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class UPnPDeviceAdapterTest {

    private RendererStandIn livingRoom;
    private RendererStandIn bedroom;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // Each TV gets its own loopback address.
        livingRoom = new RendererStandIn("Living Room TV", "127.0.0.2");
        livingRoom.start();
        bedroom = new RendererStandIn("Bedroom TV", "127.0.0.3");
        bedroom.start();
    }

    @After
    public void tearDown() {
        livingRoom.stop();
        bedroom.stop();
    }

    @Test
    public void bothTvsAreListedAndOnePlaysAndFollowsAGatewayItem() throws Exception {
        SharingService service = Tvs.start();
        assertEquals("Living Room TV", Tvs.renderer(service, livingRoom.getUdn()).getFriendlyName());
        assertEquals("Bedroom TV", Tvs.renderer(service, bedroom.getUdn()).getFriendlyName());

        FeedItem item = Tvs.firstHomeItem(service);
        DeviceController tv = service.getDeviceController();
        String udn = livingRoom.getUdn();
        // Null from play means the TV accepted the item.
        assertNull(tv.play(udn, item, 0, false));
        Tvs.await("the TV plays", () -> "PLAYING".equals(livingRoom.getTransportState()));
        // The link the TV received encodes the item's URL after StringUtil.shorten.
        assertEquals(StringUtil.shorten(item.getUrl()), Tvs.itemUrlIn(livingRoom.getUri()));
        assertEquals(item.getDuration(), livingRoom.getDuration());
        // An empty URI shows the bedroom TV was never sent anything.
        assertEquals("", bedroom.getUri());

        assertTrue(tv.pause(udn));
        assertEquals("PAUSED_PLAYBACK", livingRoom.getTransportState());
        assertTrue(tv.seek(udn, 30));
        // After pausing and seeking to 30 s, the position is reported as "0:00:30" (H:MM:SS) and
        // the state is still paused.
        PositionInfo shown = tv.getPositionInfo(udn, item.getDuration() - 30);
        assertEquals("PAUSED_PLAYBACK", shown.getCurrentTransportState());
        assertEquals("0:00:30", shown.getRelTime());
        assertTrue(tv.resume(udn));
        assertEquals("PLAYING", livingRoom.getTransportState());

        assertEquals(livingRoom.getVolume(), tv.getVolume(udn));
        // setVolume returns the volume that was applied, 33 here, and the TV then holds that
        // value.
        assertEquals(33, tv.setVolume(udn, 33));
        assertEquals(33, livingRoom.getVolume());

        assertTrue(tv.stop(udn));
        assertEquals("STOPPED", livingRoom.getTransportState());
        // a stopped TV can't pause: it says so, and the app hears it
        assertFalse(tv.pause(udn));
    }

    @Test
    public void aTvThatRefusesTheItemsTypeGivesItsReason() throws Exception {
        SharingService service = Tvs.start();
        Tvs.renderer(service, bedroom.getUdn());
        // a home item as the gateway would describe one of a type the TV does not play
        FeedItem home = Tvs.firstHomeItem(service);
        Gson gson = new Gson();
        // A copy of the home item made through JSON, with the MIME type changed to video/avi and
        // the file extension to .avi; the layout is then copied over from the original.
        FeedItem item = gson.fromJson(gson.toJson(home).replace("\"video/mp4\"", "\"video/avi\"").replace(".mp4", ".avi"), FeedItem.class);
        item.setLayout(home.getLayout());
        // The TV's refusal text comes back from play word for word.
        assertEquals("The specified resource has a MIME-type which is not supported by the AVTransport service.",
                service.getDeviceController().play(bedroom.getUdn(), item, 0, false));
        assertEquals("", bedroom.getUri());
        // After the refusal, no Play action reached the TV and its URI stays empty.
        assertFalse(bedroom.getActions().contains("Play"));
    }
}
