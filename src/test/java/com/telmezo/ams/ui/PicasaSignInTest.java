/*
 * Exercises the PicasaLogin sign-in flow from SettingsActivity under Robolectric: an accepted
 * password, a refused one, and credentials already stored in the settings database. logIn taps the
 * settings row, fills in the login screen and presses its button without waiting. Each test then
 * polls for or checks the outcome: the token PicasaLogin holds, the USER and PASS settings in
 * AmsDbHelper, and the username row that settings shows after returnResult.
 */
package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.nextAlertMessage;
import static com.telmezo.ams.UiSteps.returnResult;
import static com.telmezo.ams.UiSteps.tap;
import static com.telmezo.ams.UiSteps.type;
import static com.telmezo.ams.UiSteps.until;
import static com.telmezo.ams.ui.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.content.AmsContentProvider;
import com.telmezo.ams.content.AmsDbHelper;
import com.telmezo.ams.picasa.PicasaLogin;
import com.telmezo.ams.ui.view.PicasaLoginActivity;
import com.telmezo.ams.util.CryptUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PicasaSignInTest {

    /**
     * USER and PASS are the settings keys, taken from the enum constants' string forms, under
     * which the account name and the encrypted password are stored.
     */
    private static final String USER = AmsContentProvider.Settings.PICASA_USER.toString();
    private static final String PASS = AmsContentProvider.Settings.PICASA_PASS.toString();

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        UiSteps.startApp();
    }

    /** The settings screen as the home screen opens it. */
    private SettingsActivity settings() {
        // Each call builds a new activity and runs it through setup (create, start, resume), so
        // separate calls share no screen.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    private PicasaLoginActivity logIn(SettingsActivity settings, String password) throws Exception {
        tap(settings, R.id.picasa_settings);
        // The tap leads to the login screen only while no account is stored, which holds in both
        // tests that call logIn.
        PicasaLoginActivity login = (PicasaLoginActivity) AppHost.next(settings);
        type(login, R.id.wibi_username_text, "albums@mail.example");
        type(login, R.id.wibi_password_text, password);
        tap(login, R.id.button_wibi_login);
        return login;
    }

    @Test
    public void picasaSignsInShowsItsSettingsAndSignsOut() throws Exception {
        SettingsActivity settings = settings();
        PicasaLoginActivity login = logIn(settings, "snapshots1");
        // Sign-in completes asynchronously. The login screen finishing marks the end, and only
        // then are the result code and token checked.
        until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(PicasaLogin.getAuthToken());
        AmsDbHelper db = new AmsDbHelper(app);
        // The password is stored encrypted with PicasaLogin.CRYPT_KEY, so decrypting with that key
        // must return the typed text.
        assertEquals("snapshots1", CryptUtil.decrypt(PicasaLogin.CRYPT_KEY, db.getSetting(PASS)));
        returnResult(settings, login);
        assertEquals("albums@mail.example", text(settings, R.id.picasa_username));

        tap(settings, R.id.picasa_settings);
        Activity account = AppHost.next(settings);
        assertTrue(account instanceof PicasaSettingsActivity);
        assertEquals("albums@mail.example", text(account, R.id.wibi_screen1_username));
        tap(account, R.id.wibi_screen1_sign_out);
        assertTrue(account.isFinishing());
        assertNull(PicasaLogin.getAuthToken());
        // Sign-out clears both the token and the stored account name.
        assertNull(db.getSetting(USER));
        returnResult(settings, account);
        // With no account stored, the row falls back to the lstr_facebook_login text.
        assertEquals(app.getString(R.string.lstr_facebook_login), text(settings, R.id.picasa_username));
    }

    @Test
    public void aWrongPasswordIsRefusedAndNothingIsStored() throws Exception {
        PicasaLoginActivity login = logIn(settings(), "snapshots2");
        // In these tests snapshots1 is accepted and snapshots2 is refused. The refusal shows the
        // failure alert, and the login screen stays open.
        assertEquals(app.getString(R.string.lstr_wibi_sign_in_failed_text), nextAlertMessage(null));
        assertFalse(login.isFinishing());
        assertNull(PicasaLogin.getAuthToken());
        assertNull(new AmsDbHelper(app).getSetting(USER));
    }

    @Test
    public void storedCredentialsSignInAgainWithoutTheLoginScreen() throws Exception {
        AmsDbHelper db = new AmsDbHelper(app);
        db.insertSetting(USER, "albums@mail.example");
        // The password goes in encrypted with the app's key, in the same form a previous sign-in
        // leaves it.
        db.insertSetting(PASS, CryptUtil.encrypt(PicasaLogin.CRYPT_KEY, "snapshots1"));
        SettingsActivity settings = settings();
        tap(settings, R.id.picasa_settings);
        until(() -> PicasaLogin.getAuthToken() != null);
        // No activity was started, so the stored credentials signed in directly instead of the
        // login screen opening.
        assertNull(shadowOf(settings).getNextStartedActivity());
        until(() -> "albums@mail.example".equals(text(settings, R.id.picasa_username)));
    }
}
