/*
 * Robolectric tests of signing in to Wibi from the settings screen and signing out again. setUp
 * configures AppHost and starts the app before each test, so settings() can build the settings
 * screen directly. logIn taps the Wibi entry, takes the login screen that was started, fills in
 * the username and password and taps the login button, then returns without waiting. Each test
 * then waits with UiSteps.until and checks the login screen's result code, the settings labels,
 * WibiSessionManager's state and what CredentialsStorage holds.
 */
package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.latestAlert;
import static com.telmezo.ams.UiSteps.nextAlertMessage;
import static com.telmezo.ams.UiSteps.returnResult;
import static com.telmezo.ams.UiSteps.tap;
import static com.telmezo.ams.UiSteps.type;
import static com.telmezo.ams.UiSteps.until;
import static com.telmezo.ams.ui.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.channelauth.Credentials;
import com.telmezo.ams.channelauth.CredentialsStorage;
import com.telmezo.ams.wibi.WibiSessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WibiSignInTest {

    /**
     * The Robolectric application, used for string lookups and for CredentialsStorage.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        UiSteps.startApp();
    }

    /** The settings screen as the home screen opens it. */
    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    /**
     * Returns right after the tap, so callers wait for the outcome themselves.
     */
    private WibiLoginActivity logIn(SettingsActivity settings, String user, String password) throws Exception {
        tap(settings, R.id.wibi_settings);
        WibiLoginActivity login = (WibiLoginActivity) AppHost.next(settings);
        type(login, R.id.wibi_username_text, user);
        type(login, R.id.wibi_password_text, password);
        tap(login, R.id.button_wibi_login);
        return login;
    }

    @Test
    public void wibiSignsInShowsItsSettingsAndSignsOut() throws Exception {
        SettingsActivity settings = settings();
        WibiLoginActivity login = logIn(settings, "wibiviewer", "wibipass1");
        until(login::isFinishing);
        // The result code is read from the finished login screen. returnResult then hands it to
        // settings, which is what updates the username label.
        assertEquals(WibiLoginActivity.RESULT_LOGIN_OK, shadowOf(login).getResultCode());
        returnResult(settings, login);
        assertEquals("wibiviewer", text(settings, R.id.wibi_username));

        tap(settings, R.id.wibi_settings);
        Activity account = AppHost.next(settings);
        assertTrue(account instanceof WibiSettingsActivity);
        // Child 0 of the flipper is the signed-in account page.
        assertEquals(0, ((ViewFlipper) account.findViewById(R.id.wibi_settings_flipper)).getDisplayedChild());
        assertEquals("wibiviewer", text(account, R.id.wibi_screen1_username));
        tap(account, R.id.wibi_screen1_sign_out);
        assertTrue(account.isFinishing());
        // The account screen finishes at once, but the session and the stored credentials are
        // cleared later, so the test waits for both.
        until(() -> !WibiSessionManager.isUserLoggenIn() && !CredentialsStorage.check(app, "wibi"));
        returnResult(settings, account);
        // After sign-out, the label goes back to the default sign-in text.
        assertEquals(app.getString(R.string.lstr_facebook_login), text(settings, R.id.wibi_username));
    }

    @Test
    public void aWrongPasswordIsRefusedAndAnUnsubscribedAccountIsAskedToSubscribe() throws Exception {
        WibiLoginActivity login = logIn(settings(), "wibiviewer", "wibipass2");
        // wibipass2 does not sign wibiviewer in. An alert shows the failure text, and the login
        // screen stays open.
        assertEquals(app.getString(R.string.lstr_wibi_sign_in_failed_text), nextAlertMessage(null));
        assertFalse(login.isFinishing());

        latestAlert().dismiss();
        type(login, R.id.wibi_username_text, "wibitrial");
        // Only the username is changed, so the password field keeps its earlier text. The account
        // is expected to reach flipper page 1 without opening a session.
        tap(login, R.id.button_wibi_login);
        ViewFlipper pages = (ViewFlipper) login.findViewById(R.id.wibi_sign_in_flipper);
        until(() -> pages.getDisplayedChild() == 1);
        assertFalse(login.isFinishing());
        assertFalse(WibiSessionManager.isSessionOpen());
    }

    @Test
    public void storedCredentialsSignInAgainWithoutTheLoginScreen() throws Exception {
        // The credentials are stored before settings opens, so tapping the Wibi entry signs in
        // from storage.
        CredentialsStorage.write(app, "wibi", new Credentials("wibiviewer", "wibipass1"));
        SettingsActivity settings = settings();
        tap(settings, R.id.wibi_settings);
        until(WibiSessionManager::isSessionOpen);
        until(() -> "wibiviewer".equals(text(settings, R.id.wibi_username)));
        // null means settings started no screen, so the login screen was never shown.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
