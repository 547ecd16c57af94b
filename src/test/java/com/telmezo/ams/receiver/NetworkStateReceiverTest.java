/*
 * Checks that wifi state broadcasts stop sharing in SharingService and that a later connected
 * broadcast restarts sharing and lets the service find a renderer. wifi builds a
 * network-state-changed intent holding a shadow NetworkInfo of type wifi. found scans the
 * service's renderers for a UDN.
 */
package com.telmezo.ams.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.stubs.RendererStandIn;
import com.telmezo.ams.upnp.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    private final AmsApplication app = AmsApplication.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void losingTheWifiStopsSharingAndRegainingItRestartsSharingAndSearchesForTvs() throws Exception {
        // the platform hands a new registration the last state as a sticky broadcast
        app.sendStickyBroadcast(wifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        // Launching and stepping once starts the sharing service, which the test expects to be
        // sharing at once.
        AppHost.next(AppHost.launch());
        SharingService service = app.getSharingService();
        assertTrue(service.isSharing());

        app.sendBroadcast(wifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        // Idling runs the receiver so the disconnect has taken effect before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isSharing());

        // The renderer is started before the connected broadcast so the search can discover it,
        // and stopped in finally even if the wait fails.
        RendererStandIn tv = new RendererStandIn("Den TV", "127.0.0.5");
        tv.start();
        try {
            app.sendBroadcast(wifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
            // Polls until sharing is back and the renderer's UDN is among the found renderers; any
            // exception in a poll is rethrown as an AssertionError so the test fails with it.
            UiSteps.until(() -> {
                try {
                    return service.isSharing() && found(service, tv.getUdn());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            tv.stop();
        }
    }

    private static boolean found(SharingService service, String udn) {
        for (Device d : service.getRenderers()) {
            if (udn.equals(d.getUDN())) {
                return true;
            }
        }
        return false;
    }

    private static Intent wifi(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // Arguments are the detailed state, the wifi network type, subtype 0, available true and
        // the coarse state.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
