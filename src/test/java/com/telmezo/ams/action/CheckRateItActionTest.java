/*
 * Checks the rate-it prompt, which depends on two settings in the app's database: how many runs
 * have been counted, and when the prompt last showed. runsSoFar stores both before launch, and
 * reaching home counts the current run. Four earlier runs, with the last prompt 31 days ago, bring
 * up the prompt. Both of its buttons set the count back to "0"; cancel also stores the current
 * time, and rate opens the store page. Three earlier runs only raise the count to 4.
 */
package com.telmezo.ams.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.content.AmsContentProvider.Settings;
import com.telmezo.ams.content.AmsDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckRateItActionTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final AmsDbHelper db = new AmsDbHelper(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserGuideUsed", true).commit();
    }

    @Test
    public void theFifthRunAMonthAfterTheLastAskAsksForARatingAndCancelStartsCountingAgain() throws Exception {
        // Four counted runs, so this launch is the fifth, and a last prompt 31 × 86400000 =
        // 2678400000 ms ago.
        runsSoFar(4, System.currentTimeMillis() - 31 * DAY);
        Activity home = CheckForUpdateActionTest.openHome();
        UiSteps.until(() -> rateDialog(home) != null);

        // The time is read before the tap, so the stored time of the cancel has to be at least
        // this value.
        long cancelled = System.currentTimeMillis();
        rateDialog(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Settings are kept as strings, so the reset count is compared with "0".
        assertEquals("0", db.getSetting(Settings.TIMES_RUN.name()));
        assertTrue(Long.parseLong(db.getSetting(Settings.RATEIT_DIALOG_LAST_SHOW.name())) >= cancelled);
    }

    @Test
    public void rateOpensTheStoreAndStartsCountingAgain() throws Exception {
        runsSoFar(4, System.currentTimeMillis() - 31 * DAY);
        Activity home = CheckForUpdateActionTest.openHome();
        UiSteps.until(() -> rateDialog(home) != null);

        rateDialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping rate is expected to start an activity whose data is this store link for the
        // app's package.
        assertEquals("market://details?id=com.telmezo.ams", shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals("0", db.getSetting(Settings.TIMES_RUN.name()));
    }

    @Test
    public void anEarlierRunIsOnlyCounted() throws Exception {
        // Three counted runs: this launch makes four, and the test expects that to be too few for
        // the prompt even though the last one was a month ago.
        runsSoFar(3, System.currentTimeMillis() - 31 * DAY);
        Activity home = CheckForUpdateActionTest.openHome();
        UiSteps.until(() -> "4".equals(db.getSetting(Settings.TIMES_RUN.name())));
        // Waits a further 200 ms, then idles the main looper, so a prompt that came just after the
        // count was written would already be showing before the null check.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rateDialog(home));
    }

    /**
     * Writes both settings straight into the database before launch, so the app reads them as if
     * they were left by earlier runs.
     */
    private void runsSoFar(int runs, long lastAsked) {
        db.insertSetting(Settings.TIMES_RUN.name(), String.valueOf(runs));
        db.insertSetting(Settings.RATEIT_DIALOG_LAST_SHOW.name(), String.valueOf(lastAsked));
    }

    private static AlertDialog rateDialog(Activity home) {
        // Finds the prompt by its message among all shown dialogs, since the update dialog can be
        // showing on home as well.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && home.getString(R.string.lstr_rate_it_dialog_message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
