/*
 * Sends push broadcasts to the app and checks AmsPushReceiver's notifications, badge count and
 * stored URL, depending on whether the app is in front. push wraps the JSON in the broadcast's
 * data extra and idles the main looper so the receiver has run before any assertion. notifications
 * gives the shadow of the notification manager, whose list the tests read.
 */
package com.telmezo.ams.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.MainActivity;
import com.telmezo.ams.UiSteps;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AmsPushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void aPushWhileTheAppIsAwayShowsANotificationRaisesTheBadgeAndItsTapOpensTheLink() throws Exception {
        UiSteps.startApp();
        // Sending the app home puts it in the background, where pushes are expected to notify.
        AppHost.home();
        push("{\"alert\":\"New movies tonight\",\"url\":\"http://127.0.0.1/movies\"}");

        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("New movies tonight", shadowOf(shown.get(0)).getContentText().toString());
        // The badge starts at 1 after the first push, and the first push's url is stored for the
        // tap.
        assertEquals(1, AmsPushReceiver.getBadgeCount(app));
        assertEquals("http://127.0.0.1/movies", AmsPushReceiver.getLastNotificationUrl(app));
        push("{\"alert\":\"And a series\"}");
        // Each push while away raises the badge by one, so the second push gives 2.
        assertEquals(2, AmsPushReceiver.getBadgeCount(app));

        // Sending the first notification's content intent, then idling, records the activity start
        // the tap causes.
        shown.get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertEquals("http://127.0.0.1/movies", opened.getDataString());
        assertTrue(opened.getBooleanExtra("STARTED_FROM_PUSH_NOTIFICATION", false));
    }

    @Test
    public void aPushWhileTheAppIsInFrontLeavesNoNotificationAndNoBadge() throws Exception {
        // the user leaves the app and opens it again
        UiSteps.startApp();
        AppHost.home();
        // Reopening brings the app back to the front, where a push is expected to leave no trace.
        UiSteps.startApp();
        push("{\"alert\":\"New movies tonight\"}");
        assertEquals(0, notifications().getAllNotifications().size());
        assertEquals(0, AmsPushReceiver.getBadgeCount(app));
    }

    @Test
    public void anAmazonBuildIgnoresPushes() throws Exception {
        // The setting selects the AMAZAON_FREE type, and isInBackground is set directly so only
        // the build type can explain the missing notification.
        AppHost.setting("at", String.valueOf(AmsApplication.Type.AMAZAON_FREE));
        AmsApplication.isInBackground = true;
        push("{\"alert\":\"New movies tonight\"}");
        assertEquals(0, notifications().getAllNotifications().size());
        assertEquals(0, AmsPushReceiver.getBadgeCount(app));
    }

    private void push(String data) {
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
