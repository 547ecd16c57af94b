/*
 * Checks that SDCardStateReceiver's response depends on the external storage state. An unmount
 * broadcast with storage unmounted should stop sharing and start MainActivity, which then shows
 * the card error alert. A media broadcast while the card stays mounted should change nothing.
 */
package com.telmezo.ams.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.MainActivity;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.service.SharingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SDCardStateReceiverTest {

    private final AmsApplication app = AmsApplication.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void removingTheCardStopsSharingAndGoesBackToTheStartScreenWhichAsksForTheCard() throws Exception {
        AppHost.next(AppHost.launch());
        SharingService service = app.getSharingService();
        assertTrue(service.isSharing());

        // The storage state is set before the broadcast so the receiver sees the card as unmounted
        // when it checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isSharing());
        // The receiver is expected to start MainActivity with ACTION_MAIN, the start screen.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, home.getAction());

        // Building MainActivity from that intent while the card is unmounted is expected to raise
        // the card error alert.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertEquals(app.getString(R.string.lstr_sdcard_error_dialog_message),
                shadowOf(UiSteps.latestAlert()).getMessage().toString());
    }

    @Test
    public void aMediaBroadcastWithTheCardStillMountedChangesNothing() throws Exception {
        AppHost.next(AppHost.launch());
        // The storage state is left as mounted here, so the scanner broadcast should neither stop
        // sharing nor start any activity.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharingService().isSharing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
