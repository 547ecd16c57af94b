/*
 * Tests FirstTimeUserGuide's screens: content choice, login skip, TV wizard and offline wait. Each
 * test builds the activity with intent extras and reads its flipper index and result intent. setUp
 * marks the guide as used, steps the app through two AppHost.next calls to HomeActivity, and
 * reloads the sharing service content the guide's screens depend on. Activities the guide starts
 * are taken with AppHost.next, and their results are handed back to the guide with
 * UiSteps.returnResult after they finish.
 */
package com.telmezo.ams.ftug;

import static com.telmezo.ams.UiSteps.returnResult;
import static com.telmezo.ams.UiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.ui.FTUGTroubleShootActivity;
import com.telmezo.ams.ui.HomeActivity;
import com.telmezo.ams.ui.NoInternetActivity;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ParamCrypt;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The later version's first-time guide. VideoListActivity, which starts it, is not started by the
 * program: the host does VideoListActivity's part (the channel configuration fetched, then the
 * guide started with its extras).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeUserGuideTest {

    /**
     * Flipper child indexes as read by screen(); the tests expect the login at 1 and the content
     * choice at 2.
     */
    private static final int LOGIN_SCREEN = 1;
    private static final int CONTENT_SCREEN = 2;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // Set before the launch so the startup path treats the guide as already used; the
        // first-launch test removes it again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserGuideUsed", true).commit();
        // the app started up to its home screen
        assertTrue(AppHost.next(AppHost.next(AppHost.launch())) instanceof HomeActivity);
        // VideoListActivity's part: the channel configuration (the guide's screens follow it)
        AmsApplication.getApplication().getSharingService().reloadContent();
    }

    @Test
    public void theFirstLaunchGuideOpensTheChosenStartingPoint() throws Exception {
        // Cleared so the guide behaves as on a first launch; the end of the test waits for the
        // flag to come back true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("isUserGuideUsed").commit();
        FirstTimeUserGuide guide = open(new Intent().putExtra("APP_FIRST_LAUNCH", true));
        assertEquals(CONTENT_SCREEN, screen(guide));
        ListView list = (ListView) guide.findViewById(R.id.select_content_list);
        // The list's adapter is set asynchronously, so the test polls for it before reading rows.
        until(() -> list.getAdapter() != null);
        assertEquals("News Now", title(list, 0));
        assertEquals("Movie Vault", title(list, 1));

        // Clicks a row view built by the adapter for position 1; the click is expected to finish
        // the guide with RESULT_OK and that row's channel.
        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        Intent result = shadowOf(guide).getResultIntent();
        assertTrue(result.getBooleanExtra("OPEN_FTUG_CHANNEL", false));
        // the link token of the gateway's list
        assertEquals("movies-new", ParamCrypt.decrypt(result.getStringExtra("com.telmezo.ams.link")).getProperty("i"));
        assertEquals("Movie Vault", result.getStringExtra("com.telmezo.ams.channelTitle"));
        // The used flag is written asynchronously after the choice, hence the polling.
        until(() -> PreferenceManager.getDefaultSharedPreferences(guide).getBoolean("isUserGuideUsed", false));
    }

    @Test
    public void theLoginGuideCanBeSkipped() throws Exception {
        FirstTimeUserGuide guide = open(loginIntent());
        assertEquals(LOGIN_SCREEN, screen(guide));
        // Counts the existing "q" requests so that exactly one more is expected after the skip.
        int logouts = AppHost.requests("q");
        guide.findViewById(R.id.btn_skip_login).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
        // START_LOGIN in the result tells the caller that the user skipped the login.
        assertTrue(shadowOf(guide).getResultIntent().getBooleanExtra("START_LOGIN", false));
        // the gateway is told that nobody is logged in
        until(() -> AppHost.requests("q") == logouts + 1);
    }

    @Test
    public void theTvWizardInTheGuideCanBeLeftForLater() throws Exception {
        // The extra enables the TV wizard, which the skip then opens instead of going straight to
        // the content screen.
        FirstTimeUserGuide guide = open(loginIntent().putExtra("ENABLE_TV_CONNECT_WIZARD", true));
        Activity wizard = skipToTheTvWizard(guide);
        wizard.findViewById(R.id.connect_later).performClick();
        assertTrue(wizard.isFinishing());
        Intent result = shadowOf(wizard).getResultIntent();
        // 1000 is the result value the test expects for connect-later, and the result carries no
        // SHUTDOWN extra.
        assertEquals(1000, result.getIntExtra("result", 0));
        assertFalse(result.hasExtra("SHUTDOWN"));

        // Given that result, the guide is expected to stay open and move to the content screen.
        returnResult(guide, wizard);
        assertFalse(guide.isFinishing());
        assertEquals(CONTENT_SCREEN, screen(guide));
    }

    @Test
    public void backInTheTvWizardEndsTheGuide() throws Exception {
        FirstTimeUserGuide guide = open(loginIntent().putExtra("ENABLE_TV_CONNECT_WIZARD", true));
        Activity wizard = skipToTheTvWizard(guide);
        // Calls onKeyUp directly with a back key event, the path the wizard is expected to treat
        // as leaving.
        wizard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(wizard.isFinishing());
        assertTrue(shadowOf(wizard).getResultIntent().getBooleanExtra("SHUTDOWN", false));

        returnResult(guide, wizard);
        assertTrue(guide.isFinishing());
        // The guide passes the wizard's SHUTDOWN on in its own result and finishes.
        assertTrue(shadowOf(guide).getResultIntent().getBooleanExtra("SHUTDOWN", false));
    }

    @Test
    public void offlineTheGuideWaitsOnTheNoInternetScreenUntilTheGatewayAnswers() throws Exception {
        // With no active network, opening the guide is expected to start NoInternetActivity.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        NetworkUtil.clearConnectionType();
        // The gateway stops answering, so the retry below fails even after connectivity checks.
        AppHost.gateway().setAnswering(false);
        FirstTimeUserGuide guide = open(new Intent().putExtra("APP_FIRST_LAUNCH", true));
        Activity noInternet = AppHost.next(guide);
        assertTrue(noInternet instanceof NoInternetActivity);

        // retry while the gateway is down: the screen stays
        TextView message = (TextView) noInternet.findViewById(R.id.no_internet_message);
        noInternet.findViewById(R.id.btn_retry).performClick();
        // During a retry the button is disabled and the message shows the trying text.
        assertFalse(noInternet.findViewById(R.id.btn_retry).isEnabled());
        assertEquals(noInternet.getString(R.string.lstr_no_internet_trying), message.getText().toString());
        // Once the failed retry ends the button is enabled again, the screen stays open and the
        // plain message returns.
        until(() -> noInternet.findViewById(R.id.btn_retry).isEnabled());
        assertFalse(noInternet.isFinishing());
        assertEquals(noInternet.getString(R.string.lstr_no_internet), message.getText().toString());

        // back online: retry moves on, the service is started again and the guide gets its content
        AppHost.configure();
        noInternet.findViewById(R.id.btn_retry).performClick();
        until(noInternet::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(noInternet).getResultCode());
        AppHost.startService();
        returnResult(guide, noInternet);
        ListView list = (ListView) guide.findViewById(R.id.select_content_list);
        // Waits for the two channels, the same count the first-launch test reads.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    // ---------------------------------------------------------------------------------------

    /** As VideoListActivity.initiateAccountSignUp sends it. */
    private static Intent loginIntent() {
        return new Intent().putExtra("START_LOGIN", true).putExtra("com.telmezo.ams.channelId", 184)
                .putExtra("com.telmezo.ams.itemId", "item-1").putExtra("com.telmezo.ams.itemPosition", 0);
    }

    private static FirstTimeUserGuide open(Intent extras) {
        Intent intent = extras.setClass(RuntimeEnvironment.getApplication(), FirstTimeUserGuide.class);
        FirstTimeUserGuide guide = Robolectric.buildActivity(FirstTimeUserGuide.class, intent).setup().get();
        // Runs work posted to the main looper during setup so the tests read the guide's settled
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return guide;
    }

    /** The login screen's skip, with the TV wizard placed after the login (the gateway's setting). */
    private static Activity skipToTheTvWizard(FirstTimeUserGuide guide) throws Exception {
        guide.findViewById(R.id.btn_skip_login).performClick();
        Activity wizard = AppHost.next(guide);
        assertTrue(wizard instanceof FTUGTroubleShootActivity);
        return wizard;
    }

    private static int screen(FirstTimeUserGuide guide) {
        return ((ViewFlipper) guide.findViewById(R.id.user_guide_flipper)).getDisplayedChild();
    }

    private static String title(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh row view for the position and reads its title, so no layout pass of the
        // list is needed.
        return ((TextView) adapter.getView(position, null, list).findViewById(R.id.title)).getText().toString();
    }
}
