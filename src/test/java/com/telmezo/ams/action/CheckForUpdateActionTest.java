package com.telmezo.ams.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckForUpdateActionTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // Marks the guide as used, so launching goes through the finishing start screen straight
        // to home.
        prefs.edit().putBoolean("isUserGuideUsed", true).commit();
    }

    @Test
    public void aNewerVersionAtTheGatewayShowsTheUpdateDialogOnHome() throws Exception {
        Activity home = openHome();
        // The dialog appears only after the check reaches the gateway, so the test waits for it,
        // for at most ten seconds.
        UiSteps.until(() -> updateDialog(home) != null);
        assertEquals(home.getString(R.string.lstr_newer_version_available),
                shadowOf(updateDialog(home)).getMessage().toString());
    }

    @Test
    public void theSameVersionShowsNothingAndIsRememberedForWhatsNew() throws Exception {
        // The test expects a gateway version of "1.0" to count as the app's own version, so no
        // update is offered.
        AppHost.gateway().setLatestVersion("1.0");
        Activity home = openHome();
        UiSteps.until(() -> "1.0".equals(prefs.getString("whatsNewPref", null)));
        // One more idle after the preference is written, so a dialog posted along with that write
        // would already be showing when the null check runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updateDialog(home));
    }

    /** A later run of the app: from the start screen to the home screen. */
    static Activity openHome() throws Exception {
        // Two steps: the first next yields the start screen, which finishes in onCreate, and the
        // second yields the home screen it started.
        Activity home = AppHost.next(AppHost.next(AppHost.launch()));
        assertEquals(HomeActivity.class, home.getClass());
        return home;
    }

    private static AlertDialog updateDialog(Activity home) {
        // Searches every shown dialog by its title rather than taking the latest, since another
        // dialog may have come up after the update dialog.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && home.getString(R.string.lstr_update_available).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
