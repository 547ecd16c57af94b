/*
 * Covers the settings screens under Robolectric: kids mode sent to and kept by the gateway, rows
 * that open other screens, problem and support mails, the TV wizard, and a few screens started
 * directly. Navigation runs startApp, then openSettings, then openSettingsFragment, which adds
 * SettingsFragment by hand; openTvWizard then taps the fragment's intro row. Each step asserts the
 * screen it reached. Outgoing mails are read through chosenMail and gateway traffic through
 * lastRequest and AppHost.requests. idle and idleFor run the main looper so that posted and timed
 * work happens before the checks.
 */
package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.type;
import static com.telmezo.ams.UiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.stubs.GatewayStandIn;
import com.telmezo.ams.stubs.RendererStandIn;
import com.telmezo.ams.ui.fragment.SettingsFragment;
import com.telmezo.ams.util.NetworkUtil;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // a later run: MainActivity goes straight home
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserGuideUsed", true).commit();
    }

    // ---- settings: kids mode, rows -------------------------------------------------------------

    @Test
    public void kidsModeSwitchesOnAndOffAtTheGatewayAndIsKept() throws Exception {
        SettingsFragment settings = openSettingsFragment();
        tap(settings, R.id.kids_mode_layout);
        until(() -> AmsApplication.isKidsModeEnabled());
        // Z is read from the last S request that carries it: 1 after switching on here, 0 after
        // switching off below.
        assertEquals("1", lastRequest("S", "Z").params.get("Z"));

        // kept: the screen opened again shows it on; a tap switches it off
        settings = openSettingsFragment();
        // A fresh fragment shows the tick mark, so the on state was stored rather than held only
        // by the first fragment.
        assertEquals(R.drawable.tickmark, imageOf(settings, R.id.kids_mode_checkbox));
        tap(settings, R.id.kids_mode_layout);
        until(() -> !AmsApplication.isKidsModeEnabled());
        assertEquals("0", lastRequest("S", "Z").params.get("Z"));
        assertEquals(R.drawable.tickmark_dis, imageOf(settings, R.id.kids_mode_checkbox));
        // Once the gateway has answered, the progress overlay is gone.
        assertEquals(View.GONE, settings.getView().findViewById(R.id.progress_container).getVisibility());
    }

    @Test
    public void kidsModeStaysOffWithoutNetworkOrWhenTheGatewayDoesNotAnswer() throws Exception {
        SettingsFragment settings = openSettingsFragment();
        // Counts the S requests so far; the unchanged count below proves that the tap sent
        // nothing.
        int sessionStarts = AppHost.requests("S");
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // as the network receiver does on the change
        NetworkUtil.clearConnectionType();
        tap(settings, R.id.kids_mode_layout);
        // Without a connection the tap only shows the no-internet toast.
        assertEquals(settings.getString(R.string.lstr_no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(sessionStarts, AppHost.requests("S"));

        // The second half starts from a fresh configure with a gateway that does not answer, and
        // the tap shows the progress overlay at once.
        AppHost.configure();
        AppHost.gateway().setAnswering(false);
        tap(settings, R.id.kids_mode_layout);
        View progress = settings.getView().findViewById(R.id.progress_container);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The overlay hides when the request gives up. Kids mode then stays off and the checkbox
        // keeps its off image.
        until(() -> progress.getVisibility() == View.GONE);
        assertFalse(AmsApplication.isKidsModeEnabled());
        // later gateway requests ask for what is shown
        assertFalse(RemoteGateway.Config.kidsModeEnabled);
        assertEquals(R.drawable.tickmark_dis, imageOf(settings, R.id.kids_mode_checkbox));
        // The close button ends up enabled after the failed request.
        assertTrue(settings.getView().findViewById(R.id.close_button).isEnabled());
    }

    @Test
    public void settingsRowsOpenWhatsNewAboutAndTheIntro() throws Exception {
        Activity settings = openSettings();
        settings.findViewById(R.id.whats_new).performClick();
        Activity whatsNew = AppHost.next(settings);
        assertTrue(whatsNew instanceof WhatsNewActivity);
        // Loading the page is posted to the main looper, so it runs here before the web view's
        // data is read.
        idle();
        String page = shadowOf((WebView) whatsNew.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("What's new in version 1.0"));
        whatsNew.findViewById(R.id.close_button).performClick();
        assertTrue(whatsNew.isFinishing());

        settings.findViewById(R.id.about_imediashare).performClick();
        Activity about = AppHost.next(settings);
        assertTrue(about instanceof AboutUsActivity);
        idle();
        // premium is off: the lite text
        String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
        // The shown text equals the lite about string with its HTML markup removed by
        // Html.fromHtml.
        assertEquals(android.text.Html.fromHtml(about.getString(R.string.lstr_settings_about_lite_text)).toString(), text);
        about.findViewById(R.id.close_button).performClick();
        assertTrue(about.isFinishing());

        // the intro: the guide again, although it was used
        settings.findViewById(R.id.show_app_intro).performClick();
        // Here the activity's own intro row starts UserGuideActivity, whereas openTvWizard taps
        // the fragment's row of the same id and gets TroubleShootActivity. Robolectric does not
        // start the intent, so the test builds the guide from it.
        Intent intro = shadowOf(settings).getNextStartedActivity();
        ActivityController<UserGuideActivity> guide = Robolectric.buildActivity(UserGuideActivity.class, intro).setup();
        assertFalse(guide.get().isFinishing());
        assertNotNull(guide.get().findViewById(R.id.user_guide_flipper));
        // the user leaves it; its device search stops
        guide.pause().stop().destroy();
    }

    @Test
    public void reportAProblemMailsTheDeviceDetails() throws Exception {
        SettingsFragment settings = openSettingsFragment();
        tap(settings, R.id.report_problem);
        Intent mail = chosenMail(settings.getActivity());
        // The first recipient is the fragment's EMAIL_LITE_APP constant.
        assertEquals(SettingsFragment.EMAIL_LITE_APP, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Each detail is followed by a newline, so the checks also pin the line breaks.
        assertTrue(body, body.contains("Handset: " + Build.MODEL + "\n") && body.contains("Software: " + Build.VERSION.RELEASE + "\n")
                && body.contains("App Version: 1.0\n"));
    }

    // ---- the TV wizard (settings' intro row) ----------------------------------------------------

    @Test
    public void theIntroRowRunsTheTvWizardWhichFindsTheTv() throws Exception {
        RendererStandIn tv = new RendererStandIn("Kitchen TV", "127.0.0.4");
        tv.start();
        // The TV is started inside the test, so finally stops it even when a wizard assertion
        // fails.
        try {
            Activity wizard = openTvWizard();
            ViewFlipper screens = (ViewFlipper) wizard.findViewById(R.id.trouble_shoot_flipper);
            until(() -> {
                // Each poll moves the looper clock by 2 seconds so the wizard's timed steps
                // advance; index 2, the third screen, shows the TV that was found.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                return screens.getDisplayedChild() == 2;
            });
            String found = ((TextView) wizard.findViewById(R.id.screen3_text)).getText().toString();
            assertTrue(found, found.contains("Kitchen TV"));
            wizard.findViewById(R.id.close3_textview).performClick();
            assertTrue(wizard.isFinishing());
        } finally {
            tv.stop();
        }
    }

    @Test
    public void theTvWizardLeadsToASupportMail() throws Exception {
        Activity wizard = openTvWizard();
        ViewFlipper screens = (ViewFlipper) wizard.findViewById(R.id.trouble_shoot_flipper);
        // After 1 second of looper time the wizard is on its second screen, index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, screens.getDisplayedChild());
        wizard.findViewById(R.id.show_support_screen).performClick();
        // The support button jumps straight to index 3, skipping the found-TV screen.
        assertEquals(3, screens.getDisplayedChild());
        wizard.findViewById(R.id.contact_support).performClick();
        Intent mail = chosenMail(wizard);
        assertEquals("TV Connection Support Request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body names the handset and the WIFI network type.
        assertTrue(body, body.contains("Handset: " + Build.MODEL) && body.contains("Network: WIFI"));
    }

    @Test
    public void theTvWizardWithoutWifiPointsToTheWifiSettings() throws Exception {
        Activity settings = openSettingsFragment().getActivity();
        // Dropping the active network before the wizard opens makes it offer the Wi-Fi row instead
        // of searching.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity wizard = openTvWizard(settings);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView wifi = (TextView) wizard.findViewById(R.id.wifi_textview);
        assertEquals(wizard.getString(R.string.lstr_troubleshooting_screen1_label2), wifi.getText().toString());
        wifi.performClick();
        // Tapping the row starts the platform's Wi-Fi settings action.
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
    }

    // ---- screens that nothing opens: with the app running, the host starts them ---------------

    @Test
    public void theSlideshowIntervalIsStoredAndReadBack() throws Exception {
        // The app is started first, although each of these screens is then built directly with
        // Robolectric.
        startApp();
        AmsPreferenceActivity prefs = Robolectric.setupActivity(AmsPreferenceActivity.class);
        ListPreference interval = (ListPreference) prefs.findPreference("slideshowIntervalPref");
        // The preference's order is used as its position in the list.
        clickPreference(prefs, interval.getOrder());
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choice index 2 stores the value 10, which a new screen shows as 10 seconds.
        choices.getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals("10", PreferenceManager.getDefaultSharedPreferences(prefs).getString("slideshowIntervalPref", null));

        // A new activity reads the stored value back, so the choice was saved and not just kept by
        // the first screen.
        AmsPreferenceActivity again = Robolectric.setupActivity(AmsPreferenceActivity.class);
        assertEquals("10 seconds", ((ListPreference) again.findPreference("slideshowIntervalPref")).getEntry().toString());
    }

    @Test
    public void contactSupportMailsTheProblemWithTheDeviceDetails() throws Exception {
        startApp();
        ContactSupportActivity support = Robolectric.setupActivity(ContactSupportActivity.class);
        View send = support.findViewById(R.id.support_send_button);
        type(support, R.id.support_description_text, "The picture stops");
        support.findViewById(R.id.manufacturer_layout).performClick();
        support.findViewById(R.id.label_1).performClick();
        support.findViewById(R.id.support_manufacturer_ok_button).performClick();
        // Choosing label_1 and confirming fills the manufacturer row with the value checked here.
        assertEquals("LG", ((TextView) support.findViewById(R.id.support_selected_manufacturer)).getText().toString());
        type(support, R.id.support_tvmodel_text, "4");
        assertFalse(send.isEnabled());
        type(support, R.id.support_tvmodel_text, "42LB");
        // The model 4 leaves Send disabled, while 42LB enables it.
        assertTrue(send.isEnabled());

        send.performClick();
        Intent mail = chosenMail(support);
        assertEquals("android-lite@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body must match exactly: each field is followed by a blank line, in the order
        // description, manufacturer, model, handset, software, app version.
        assertEquals("Description: The picture stops\n\nTV Manufacturer: LG\n\nTV Model: 42LB\n\n"
                + "Handset: " + Build.MODEL + "\n\nSoftware: " + Build.VERSION.RELEASE + "\n\nApp Version: 1.0\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theDebugScreenShowsTheMessageItIsGiven() throws Exception {
        startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DebugActivity.class)
                .putExtra("com.telmezo.ams.debugMessage", "<b>stack</b>");
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        // The message reaches the web view unchanged, tags included.
        assertEquals("<b>stack</b>", shadowOf((WebView) debug.findViewById(R.id.content_view)).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void upgradeToPremiumOpensTheStoreAndPremiumStaysOff() throws Exception {
        startApp();
        UpgradeToPremiumActivity upgrade = Robolectric.setupActivity(UpgradeToPremiumActivity.class);
        upgrade.findViewById(R.id.download_button).performClick();
        Intent store = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent opens the premium package's details page; the upgrade screen finishes
        // and premium stays off.
        assertEquals("market://details?id=com.telmezo.amspremium", store.getDataString());
        assertTrue(upgrade.isFinishing());
        assertFalse(AmsApplication.isPremium());
    }

    // ---------------------------------------------------------------------------------------

    /** The app started as the launcher does, up to its home screen. */
    private static Activity startApp() throws Exception {
        // Two next steps lead from the launched activity to home; with isUserGuideUsed set in
        // setUp the guide is skipped.
        Activity home = AppHost.next(AppHost.next(AppHost.launch()));
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    /** Home's settings button opens SettingsActivity. */
    private static Activity openSettings() throws Exception {
        Activity home = startApp();
        home.findViewById(R.id.settings_button).performClick();
        Activity settings = AppHost.next(home);
        assertTrue(settings instanceof SettingsActivity);
        return settings;
    }

    /** Nothing adds the settings fragment to its host: the host puts it into SettingsActivity. */
    private static SettingsFragment openSettingsFragment() throws Exception {
        FragmentActivity settings = (FragmentActivity) openSettings();
        SettingsFragment fragment = new SettingsFragment();
        // commit only schedules the add. executePendingTransactions runs it now so the fragment's
        // view exists, and idle then runs whatever its creation posted.
        settings.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        settings.getSupportFragmentManager().executePendingTransactions();
        idle();
        return fragment;
    }

    private static Activity openTvWizard() throws Exception {
        return openTvWizard(openSettingsFragment().getActivity());
    }

    /** The settings fragment's intro row. */
    private static Activity openTvWizard(Activity settings) throws Exception {
        // The activity passed in must hold a SettingsFragment in android.R.id.content, as
        // openSettingsFragment leaves it; otherwise the cast or the tap fails.
        SettingsFragment fragment = (SettingsFragment) ((FragmentActivity) settings).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        tap(fragment, R.id.show_app_intro);
        Activity wizard = AppHost.next(settings);
        assertTrue(wizard instanceof TroubleShootActivity);
        return wizard;
    }

    private static void clickPreference(AmsPreferenceActivity prefs, int position) {
        ListView list = prefs.getListView();
        // Unlike the other list clicks in these tests, this one passes the adapter's own item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // Idling lets the click's posted work open the choice dialog before it is read.
        idle();
    }

    /** The mail that the chooser started by the screen carries. */
    private static Intent chosenMail(Activity screen) {
        // getNextStartedActivity removes the entry from Robolectric's queue, so each mail can be
        // read only once.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail is the intent wrapped in the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    private static void tap(SettingsFragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    private static int imageOf(SettingsFragment fragment, int id) {
        // getCreatedFromResId gives the resource the drawable was made from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) fragment.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The last request of the action that carries the parameter (the update check's session start has no Z). */
    private static GatewayStandIn.Request lastRequest(String action, String param) throws Exception {
        List<GatewayStandIn.Request> requests = AppHost.gateway().getRequests();
        // Scanning from the end finds the newest matching request; null is returned when none
        // matches.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (action.equals(requests.get(i).action) && requests.get(i).params.containsKey(param)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private static void idle() {
        // idle runs the tasks due now on the paused main looper without moving its clock; the
        // wizard tests use idleFor when time must pass.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
