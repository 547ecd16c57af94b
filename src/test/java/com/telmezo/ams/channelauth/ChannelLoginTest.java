/*
 * Drives ChannelLoginActivity through its UI with the UiSteps helpers and checks both the
 * activity's result and what the credentials content provider keeps for channel 104. setUp starts
 * the app and waits until the sharing service knows channel 104, so every test opens the login
 * only after that. logIn opens the screen, types both fields and taps login. storedAccount queries
 * the provider's account URI for the channel, and page reads which child the sign-in flipper
 * shows.
 */
package com.telmezo.ams.channelauth;

import static com.telmezo.ams.UiSteps.nextAlertMessage;
import static com.telmezo.ams.UiSteps.tap;
import static com.telmezo.ams.UiSteps.type;
import static com.telmezo.ams.UiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelLoginTest {

    /** Club Cinema: a gateway channel whose accounts the gateway stand-in keeps. */
    private static final String CHANNEL = "104";
    /**
     * The channel's account row in the credentials provider, read after login and after logout to
     * see what was stored or removed.
     */
    private static final Uri ACCOUNT = Uri.parse("content://com.telmezo.ams.provider.credentials/accounts/" + CHANNEL);

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        UiSteps.startApp();
        // The channel configuration arrives asynchronously, so setUp polls until channel 104 is
        // present before any test opens the login.
        until(() -> AmsApplication.getApplication().getSharingService().getChannelById(104) != null);
    }

    /** The channel login as the video list opens it (req 1002) for a channel that needs one. */
    private ChannelLoginActivity open() {
        // The channel id travels as a string extra, matching the string CHANNEL constant.
        Intent intent = new Intent(app, ChannelLoginActivity.class).putExtra("com.telmezo.ams.channel", CHANNEL);
        return Robolectric.buildActivity(ChannelLoginActivity.class, intent).setup().get();
    }

    private ChannelLoginActivity logIn(String user, String password) {
        ChannelLoginActivity screen = open();
        type(screen, R.id.screen1_username_text, user);
        type(screen, R.id.screen1_password_text, password);
        tap(screen, R.id.screen1_button_login);
        return screen;
    }

    private Cursor storedAccount() {
        return app.getContentResolver().query(ACCOUNT, null, null, null, null);
    }

    private static int page(ChannelLoginActivity screen) {
        // Index of the flipper's shown child: the tests expect 1 for a signed-in account and 2 for
        // the expired page.
        return ((ViewFlipper) screen.findViewById(R.id.sign_in_flipper)).getDisplayedChild();
    }

    @Test
    public void credentialsAreStoredAndReadBackThroughTheProviderUntilLogout() throws Exception {
        ChannelLoginActivity login = logIn("guest", "popcorn2");
        // The login is answered asynchronously, so the test polls until the activity finishes.
        until(login::isFinishing);
        // The result code the test expects for a successful login; the failing cases below expect
        // -15102 and -15101.
        assertEquals(-15100, shadowOf(login).getResultCode());
        assertEquals(CHANNEL, shadowOf(login).getResultIntent().getStringExtra("com.telmezo.ams.channel"));
        // try-with-resources closes each cursor even when an assertion inside fails.
        try (Cursor c = storedAccount()) {
            assertTrue(c.moveToFirst());
            assertEquals("guest", c.getString(c.getColumnIndex("username")));
            assertEquals("popcorn2", c.getString(c.getColumnIndex("password")));
        }

        // A second opening with stored credentials is expected to land directly on page 1 and show
        // the stored username.
        ChannelLoginActivity account = open();
        assertEquals(1, page(account));
        assertEquals("guest", ((TextView) account.findViewById(R.id.screen2_username)).getText().toString());
        tap(account, R.id.screen2_button_logout);
        // Logout is checked without polling: the activity is expected to be finishing right after
        // the tap.
        assertTrue(account.isFinishing());
        // After logout both the session manager and the provider must have forgotten the account.
        assertFalse(ChannelSessionManager.isUserLoggenIn(104));
        try (Cursor c = storedAccount()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        ChannelLoginActivity login = logIn("guest", "popcorn3");
        // A wrong password yields the sign-in-failed alert, result code -15102, and a screen that
        // stays open.
        assertEquals(app.getString(R.string.lstr_wibi_sign_in_failed_text), nextAlertMessage(null));
        assertEquals(-15102, shadowOf(login).getResultCode());
        assertFalse(login.isFinishing());
        try (Cursor c = storedAccount()) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void anAccountWithoutSubscriptionSeesTheExpiredPage() throws Exception {
        ChannelLoginActivity login = logIn("member", "popcorn1");
        // The expired page is shown asynchronously after the gateway answers, hence the polling.
        until(() -> page(login) == 2);
        assertEquals(-15101, shadowOf(login).getResultCode());
        assertFalse(login.isFinishing());
        // The account counts as logged in, but no session is open for the channel.
        assertTrue(ChannelSessionManager.isUserLoggenIn(104) && !ChannelSessionManager.isSessionOpen(104));
    }

    @Test
    public void theProviderAnswersTheAppIdAndRefusesOtherUris() {
        // commit writes synchronously, so the provider reads the new app id right away.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("appId", "app-7").commit();
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.telmezo.ams.provider.credentials/config/app_id"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("app-7", c.getString(c.getColumnIndex("app_id")));
        }
        // A path other than the accounts and config ones is expected to make the provider throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> app.getContentResolver().query(
                Uri.parse("content://com.telmezo.ams.provider.credentials/users/" + CHANNEL), null, null, null, null));
    }

    @Test
    public void emptyFieldsAskForCredentialsWithoutARequest() throws Exception {
        // Records the request count first so only requests made by this login are checked.
        int before = AppHost.gateway().getRequests().size();
        logIn("guest", "");
        assertEquals(app.getString(R.string.lstr_wibi_provide_valid_credentials_message), nextAlertMessage(null));
        // No "W" request among the new ones shows the empty password was refused before the
        // gateway was asked.
        assertTrue(AppHost.gateway().getRequests().subList(before, AppHost.gateway().getRequests().size())
                .stream().noneMatch(r -> "W".equals(r.action)));
    }
}
