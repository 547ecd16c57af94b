package com.telmezo.ams.service.device;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.util.ParamCrypt;

import java.util.concurrent.Callable;


/** What the TV tests share: settings, the started app, an item of the gateway, waiting. */
class Tvs {

    /** Launches the app and returns its service once device discovery has begun. */
    static SharingService start() throws Exception {
        AppHost.launch();
        final SharingService service = AmsApplication.getApplication().getSharingService();
        await("sharing started", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return service.isSharing();
            }
        });
        return service;
    }

    /** The renderer with this UDN once the app lists it. */
    static Device renderer(final SharingService service, final String udn) throws Exception {
        final Device[] found = new Device[1];
        await("renderer " + udn, new Callable<Boolean>() {
            public Boolean call() {
                for (Device d : service.getRenderers()) {
                    if (d.getUDN().equals(udn)) {
                        found[0] = d;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The first item of the home list the gateway gives, as the video list shows it. */
    static FeedItem firstHomeItem(SharingService service) {
        service.reloadContent();
        return service.getItems(RemoteGateway.Config.homeLink, true).getLayouts().get(0).getItems().get(0);
    }

    /** The item URL ("u") in a gateway media URL the app hands a TV (http://gw/app/<token>.mp4). */
    static String itemUrlIn(String tvUrl) {
        String file = tvUrl.substring(tvUrl.indexOf("/app/") + 5);
        return ParamCrypt.decrypt(file.substring(0, file.lastIndexOf('.'))).getProperty("u");
    }

    /** Waits up to ten seconds for the condition, letting the main looper work meanwhile. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        fail("not within 10 s: " + what);
    }
}
