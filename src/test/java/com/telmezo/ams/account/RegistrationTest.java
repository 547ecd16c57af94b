package com.telmezo.ams.account;

import static com.telmezo.ams.UiSteps.latestAlert;
import static com.telmezo.ams.UiSteps.nextAlertMessage;
import static com.telmezo.ams.UiSteps.tap;
import static com.telmezo.ams.UiSteps.type;
import static com.telmezo.ams.UiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static int accounts;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    /** The wizard as the first-time guide opens it (req 1015) with START_REGISTRATION or START_LOGIN. */
    private RegistrationActivity open(String start) {
        // The page name is the extra's key and true its value, so open("START_LOGIN") starts on
        // the login page.
        Intent intent = new Intent(app, RegistrationActivity.class).putExtra(start, true);
        // setup takes the screen through create, start and resume, so its views can be typed into
        // and tapped at once.
        return Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
    }

    /** Signs a new account up (name page, then email and password) and answers the screen. */
    private RegistrationActivity signUp(String email, String password) {
        RegistrationActivity wizard = open("START_REGISTRATION");
        type(wizard, R.id.screen1_username_text, "Ann Example");
        // The first next leaves the name page for the email and password page; the second next
        // below submits the sign-up.
        tap(wizard, R.id.btn_next);
        type(wizard, R.id.screen2_email_text, email);
        type(wizard, R.id.screen2_password_text, password);
        tap(wizard, R.id.btn_next);
        // Returns without waiting; each caller waits for the outcome it expects, whether that is
        // finishing or an alert.
        return wizard;
    }

    private static String newEmail() {
        return "ann" + (++accounts) + "." + System.nanoTime() + "@mail.example";
    }

    @Test
    public void newAccountSignsUpAndThenLogsInOnlyWithItsPassword() throws Exception {
        String email = newEmail();
        RegistrationActivity signUp = signUp(email, "secret12");
        until(signUp::isFinishing);
        // A successful sign-up is expected to finish with this exact result code; the successful
        // login below is expected to give the same one.
        assertEquals(-15100, shadowOf(signUp).getResultCode());

        RegistrationActivity login = open("START_LOGIN");
        type(login, R.id.screen3_email_text, email);
        // One character off the registered password, so the gateway should refuse the credentials.
        type(login, R.id.screen3_password_text, "secret13");
        tap(login, R.id.btn_next);
        // Passing null lets any alert that shows count as the next one.
        assertEquals(app.getString(R.string.lstr_invalid_credentials_error), nextAlertMessage(null));
        // A refused login leaves the wizard open for another try.
        assertFalse(login.isFinishing());

        // Closes the refusal, as the user would, before retrying with the right password.
        latestAlert().dismiss();
        type(login, R.id.screen3_password_text, "secret12");
        tap(login, R.id.btn_next);
        until(login::isFinishing);
        assertEquals(-15100, shadowOf(login).getResultCode());
    }

    @Test
    public void anEmailSignsUpOnlyOnce() throws Exception {
        String email = newEmail();
        RegistrationActivity first = signUp(email, "secret12");
        until(first::isFinishing);

        // Same email with a different password: the second sign-up is expected to be refused with
        // an alert, and the wizard stays open.
        RegistrationActivity second = signUp(email, "another1");
        assertEquals(app.getString(R.string.lstr_email_already_registered_alternative), nextAlertMessage(null));
        assertFalse(second.isFinishing());
    }

    @Test
    public void forgottenPasswordIsSentOnlyForARegisteredEmail() throws Exception {
        String email = newEmail();
        RegistrationActivity first = signUp(email, "secret12");
        until(first::isFinishing);

        RegistrationActivity wizard = open("START_LOGIN");
        tap(wizard, R.id.link_forgot_password);
        // A freshly made email that was never registered, so the reset request is expected to be
        // refused.
        type(wizard, R.id.screen4_email_text, newEmail());
        tap(wizard, R.id.btn_next);
        assertEquals(app.getString(R.string.lstr_forgotten_password_invalid_email), nextAlertMessage(null));

        type(wizard, R.id.screen4_email_text, email);
        tap(wizard, R.id.btn_next);
        // The earlier invalid-email alert is passed as the one to skip, so the wait lasts until
        // the new info alert shows.
        assertEquals(app.getString(R.string.lstr_forgotten_password_info), nextAlertMessage(latestAlert()));
        // After the reset is sent, the flipper is expected to be back on the login page; the
        // Screens constant is compared with the flipper's child index.
        assertEquals(RegistrationActivity.Screens.LOGIN,
                ((ViewFlipper) wizard.findViewById(R.id.registration_flipper)).getDisplayedChild());
    }

    @Test
    public void aShortPasswordIsMarkedAndNothingIsSent() throws Exception {
        int before = AppHost.gateway().getRequests().size();
        // The password has five characters; the test expects the wizard to reject it before
        // anything is sent.
        RegistrationActivity wizard = signUp(newEmail(), "five5");
        assertEquals(app.getResources().getColor(R.color.red_text),
                ((TextView) wizard.findViewById(R.id.screen2_password_text)).getCurrentTextColor());
        assertEquals(RegistrationActivity.Screens.SIGNUP_CREDENTIALS,
                ((ViewFlipper) wizard.findViewById(R.id.registration_flipper)).getDisplayedChild());
        // Among the requests made since the count, none may carry action "N".
        assertFalse(AppHost.gateway().getRequests().subList(before, AppHost.gateway().getRequests().size())
                .stream().anyMatch(r -> "N".equals(r.action)));
    }
}
