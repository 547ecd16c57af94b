package com.telmezo.ams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.Session;
import com.telmezo.ams.channelauth.ChannelSessionManager;
import com.telmezo.ams.facebook.FacebookLoginUtil;
import com.telmezo.ams.picasa.PicasaLogin;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.ui.FacebookSelector;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.wibi.WibiSessionManager;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a user and the platform do in the sign-in tests: type, tap, wait while a screen works on
 * its threads, read the alert it shows, hand a finished screen's result to its caller.
 */
public class UiSteps {

    /**
     * Starts the app and its service as the launcher does, and sets aside the first screen it asks
     * for (guide or home): the tests open the screens they need.
     */
    public static void startApp() throws InterruptedException {
        MainActivity main = AppHost.launch();
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivity();
    }

    /** A new process holds no sign-in in memory: gateway, channel, Wibi, Picasa and Facebook sessions. */
    public static void forgetSignIns() {
        UPnP.gwSessionId = "-1"; // the gateway session (started once per process) holds the Facebook token
        RemoteGateway.gwSessionId = "-1";
        ReflectionHelpers.setStaticField(ChannelSessionManager.class, "channelSessions", new HashMap<>());
        WibiSessionManager.close(true);
        PicasaLogin.logout();
        Session.setActiveSession(null);
        FacebookLoginUtil.user = null;
        ReflectionHelpers.setStaticField(FacebookSelector.class, "logout", false);
        FacebookSelector.totalFriends = -1;
    }

    public static void type(Activity screen, int viewId, String text) {
        ((TextView) screen.findViewById(viewId)).setText(text);
    }

    public static void tap(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
    }

    /** Lets the main looper and the screen's threads work until the condition holds (ten seconds at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the screen did not get there in ten seconds");
    }

    /** The alert (not a progress box) shown last, or null. */
    public static AlertDialog latestAlert() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) ? (AlertDialog) latest : null;
    }

    /** Waits for an alert other than the one given and answers its message. */
    public static String nextAlertMessage(AlertDialog before) throws InterruptedException {
        until(() -> latestAlert() != null && latestAlert() != before && latestAlert().isShowing());
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** Hands the result of a finished screen to the screen that started it, as the platform does. */
    public static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
