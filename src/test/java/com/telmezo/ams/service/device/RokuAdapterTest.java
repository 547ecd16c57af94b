package com.telmezo.ams.service.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.service.DeviceController;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.stubs.RokuStandIn;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.RokuDevice;
import com.telmezo.ams.util.StringUtil;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Roku found by SSDP plays what the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class RokuAdapterTest {

    private RokuStandIn roku;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // another loopback address than the phone's (the app ignores SSDP from its own) and the TVs' of RendererTest
        roku = new RokuStandIn(InetAddress.getByAddress(new byte[] { 127, 0, 0, 4 }), "Living Room Roku");
        roku.start();
    }

    @After
    public void tearDown() {
        roku.stop();
    }

    @Test
    public void aRokuIsListedAndPlaysPausesAndStopsAnItem() throws Exception {
        SharingService service = Tvs.start();
        Device listed = Tvs.renderer(service, roku.getUdn());
        assertTrue(listed instanceof RokuDevice);
        assertEquals("Roku", listed.getShortName());
        assertEquals("Living Room Roku", listed.getLongName());

        FeedItem item = Tvs.firstHomeItem(service);
        DeviceController tv = service.getDeviceController();
        assertNull(tv.play(roku.getUdn(), item, 0, false));
        assertEquals("play", roku.getState());
        assertEquals(RokuStandIn.CHANNEL_ID, roku.getApp());
        assertEquals("v", roku.getMediaKind());
        assertEquals(item.getTitle(), roku.getParams().get("videoName"));
        assertEquals(StringUtil.shorten(item.getUrl()), Tvs.itemUrlIn(roku.getMedia()));

        assertTrue(tv.pause(roku.getUdn()));
        assertEquals("pause", roku.getState());
        assertTrue(tv.resume(roku.getUdn()));
        assertEquals("play", roku.getState());

        // the Roku channel takes no position: seeking is not offered and nothing is sent
        int sent = roku.getRequests().size();
        assertFalse(listed.isSeekSupported());
        assertFalse(tv.seek(roku.getUdn(), 60));
        assertEquals(sent, roku.getRequests().size());

        assertTrue(tv.stop(roku.getUdn()));
        assertEquals("stop", roku.getState());
        assertNull(roku.getMedia());
    }

    @Test
    public void aRokuThatLeavesIsTakenOffTheList() throws Exception {
        final SharingService service = Tvs.start();
        Tvs.renderer(service, roku.getUdn());
        roku.stop();
        Tvs.await("Roku gone", new Callable<Boolean>() {
            public Boolean call() {
                for (Device d : service.getRenderers()) {
                    if (d.getUDN().equals(roku.getUdn())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
