package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.returnResult;
import static com.telmezo.ams.UiSteps.tap;
import static com.telmezo.ams.UiSteps.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.Session;
import com.facebook.internal.LocalGraph;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.facebook.FacebookUtil;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.stubs.RendererStandIn;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    /**
     * The application context, used for strings and default shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    private static Channel facebookChannel() {
        try {
            // The first channel whose code is "fb".
            for (Channel c : AmsApplication.getApplication().getSharingService().getChannels()) {
                if ("fb".equals(c.getCode())) {
                    return c;
                }
            }
        } catch (Exception e) {
            // not loaded yet
        }
        return null;
    }

    /** The Facebook selector with the intent the home screen's channel list sends. */
    private FacebookSelector openSelector() {
        // The channel must already be loaded: its fields fill the intent below.
        Channel channel = facebookChannel();
        Intent intent = new Intent(app, FacebookSelector.class)
                .putExtra("com.telmezo.ams.channel", channel)
                .putExtra("com.telmezo.ams.rootId", channel.getRootId())
                .putExtra("com.telmezo.ams.channelTitle", channel.getTitle())
                .putExtra("com.telmezo.ams.supportsSearch", channel.isSupportsSearch());
        // setup takes the screen through create, start and resume, as a launch would.
        return Robolectric.buildActivity(FacebookSelector.class, intent).setup().get();
    }

    /**
     * Opens the Facebook channel from the home screen and signs in on the sign-in screen it
     * starts, once the home screen's gateway session is up; answers when the friends show.
     */
    private FacebookSelector signIn() throws Exception {
        FacebookSelector selector = (FacebookSelector) BrowseTest.openChannel("Facebook");
        // Opening the channel without a session starts the Facebook sign-in activity.
        Activity signIn = AppHost.next(selector);
        assertTrue(signIn instanceof FacebookActivity);
        // The sign-in result is handed back only once the gateway session id has left "-1".
        until(() -> !"-1".equals(UPnP.gwSessionId));
        returnResult(selector, signIn);
        // Both signs of success are required: the two friends listed and the info box shown.
        until(() -> titles(selector).size() == 2 && infoBox() != null);
        return selector;
    }

    /** The box that tells about the Facebook sign-in, once shown. */
    private AlertDialog infoBox() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a showing AlertDialog whose title equals the sign-in success title counts; null
            // keeps until waiting.
            if (d instanceof AlertDialog && d.isShowing() && app.getString(R.string.lstr_facebook_login_success_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The titles the selector lists (list or photo grid, whichever shows). */
    private static List<String> titles(Activity selector) {
        List<String> titles = new ArrayList<>();
        AbsListView shown = shownList(selector);
        // Empty when neither list shows.
        for (int i = 0; shown != null && i < shown.getAdapter().getCount(); i++) {
            titles.add(((ControllerItem) shown.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static AbsListView shownList(Activity selector) {
        // The list is checked before the photo grid; the first one visible is returned, or null.
        for (int id : new int[] {R.id.selector_items, R.id.selector_photo_items}) {
            AbsListView list = (AbsListView) selector.findViewById(id);
            if (list.getVisibility() == View.VISIBLE) {
                return list;
            }
        }
        return null;
    }

    private static void open(Activity selector, String title) {
        AbsListView list = shownList(selector);
        // The index in titles equals the adapter position, since both read the same adapter.
        int position = titles(selector).indexOf(title);
        list.performItemClick(null, position, position);
    }

    @Test
    public void signsInAndListsTheFriendsAlbumsAndPhotos() throws Exception {
        FacebookSelector selector = signIn();
        assertEquals(List.of("Ann Example", "Ben Example"), titles(selector));
        // The selector's own logout button shows once signed in.
        assertEquals(View.VISIBLE, selector.findViewById(R.id.button_fb_logout).getVisibility());

        open(selector, "Ann Example");
        until(() -> titles(selector).contains("Birthday"));
        assertEquals(List.of("Summer at the Beach", "Birthday"), titles(selector));
        open(selector, "Summer at the Beach");
        until(() -> titles(selector).contains("Morning swim"));
        assertEquals(List.of("Morning swim", "Boats in the harbour"), titles(selector));
        // Photos show in the photo grid, not the list.
        assertEquals(R.id.selector_photo_items, shownList(selector).getId());
    }

    @Test
    public void aFriendWithoutAlbumsSaysSo() throws Exception {
        FacebookSelector selector = signIn();
        open(selector, "Ben Example");
        TextView none = (TextView) selector.findViewById(R.id.selector_no_items);
        // The no-items text must show and the list be empty.
        until(() -> none.getVisibility() == View.VISIBLE && titles(selector).isEmpty());
        assertEquals(app.getString(R.string.lstr_facebook_no_albums_message), none.getText().toString());
    }

    /** The settings screen as the sign-in's info box opens it (its first button). */
    private FacebookSettingsActivity openSettings(FacebookSelector selector) throws Exception {
        // The info box's negative button is the one that opens the settings.
        infoBox().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        FacebookSettingsActivity settings = (FacebookSettingsActivity) AppHost.next(selector);
        // The settings screen is ready once it shows the signed-in user's name.
        until(() -> "Local Tester".equals(((TextView) settings.findViewById(R.id.fb_settings_title)).getText().toString()));
        return settings;
    }

    @Test
    public void settingsShowTheUserAndTogglePublishingOnTheTimeline() throws Exception {
        FacebookSettingsActivity settings = openSettings(signIn());
        ImageView tick = (ImageView) settings.findViewById(R.id.menu_publish_checkbox);
        // Publishing starts switched on: the large tick drawable is shown.
        assertEquals(R.drawable.tickmark_large, shadowOf(tick.getDrawable()).getCreatedFromResId());

        tap(settings, R.id.menu_publish_checkbox);
        // Tapping the tick stores false under "fbPublishOnTimeline"; the default of true in the
        // check means the key must have been written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fbPublishOnTimeline", true));
        assertEquals(R.drawable.tickmark_dis_large, shadowOf(tick.getDrawable()).getCreatedFromResId());
        // With publishing off, the call must return false.
        assertFalse(FacebookUtil.publishOnTimeline("clip1", 30));

        tap(settings, R.id.menu_publish);
        // Tapping the publish row stores true again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fbPublishOnTimeline", false));
        // The post count is taken before publishing, so exactly one new post is expected at that
        // index.
        int posts = LocalGraph.posts().size();
        assertTrue(FacebookUtil.publishOnTimeline("clip1.mp4", 30));
        until(() -> LocalGraph.posts().size() == posts + 1);
        // The new post goes to the graph path "me/video.watches".
        assertEquals("me/video.watches", LocalGraph.posts().get(posts).optString("path"));
    }

    @Test
    public void settingsLogoutClosesTheSessionAndDropsTheFriends() throws Exception {
        FacebookSelector selector = signIn();
        FacebookSettingsActivity settings = openSettings(selector);
        tap(settings, R.id.button_logout);
        assertTrue(settings.isFinishing());
        assertFalse(Session.getActiveSession().isOpened());
        // The channel's root lists no items after logout.
        assertEquals(0, AmsApplication.getApplication().getSharingService().getItemsById(facebookChannel().getRootId(), false).length);
    }

    @Test
    public void selectorLogoutSignsOutAndTheNextVisitAsksAgain() throws Exception {
        FacebookSelector selector = signIn();
        tap(selector, R.id.button_fb_logout);
        assertTrue(selector.isFinishing());
        assertFalse(Session.getActiveSession().isOpened());

        // A fresh selector with no session starts the sign-in activity again.
        assertTrue(AppHost.next(openSelector()) instanceof FacebookActivity);
    }

    @Test
    public void aCancelledSignInClosesTheSelector() throws Exception {
        Activity selector = BrowseTest.openChannel("Facebook");
        Activity signIn = AppHost.next(selector);
        // Hands RESULT_CANCELED to the selector as if the sign-in screen had been backed out of.
        shadowOf(selector).receiveResult(signIn.getIntent(), Activity.RESULT_CANCELED, null);
        until(selector::isFinishing);
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void aFriendsPhotoShowsOnTheStandInTv() throws Exception {
        RendererStandIn tv = new RendererStandIn("Living Room TV", "127.0.0.2");
        tv.start();
        try {
            FacebookSelector selector = signIn();
            open(selector, "Ann Example");
            until(() -> titles(selector).contains("Birthday"));
            open(selector, "Birthday");
            until(() -> titles(selector).contains("Cake time"));
            open(selector, "Cake time");
            PlayerActivity player = (PlayerActivity) AppHost.next(selector);
            ListView tvs = (ListView) player.findViewById(R.id.renderers);
            // The TV appears in the player's list only after discovery, so the test waits for its
            // row.
            until(() -> row(tvs, "Living Room TV") >= 0);
            int row = row(tvs, "Living Room TV");
            tvs.performItemClick(tvs.getAdapter().getView(row, null, tvs), row, tvs.getAdapter().getItemId(row));
            // the first photo brings the hint of the photo player, which the user dismisses
            until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_text) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.dismiss_text).performClick();
            until(() -> "PLAYING".equals(tv.getTransportState()));
            // the TV shows the friend's photo
            try (InputStream shown = new URL(tv.getUri()).openStream()) {
                assertArrayEquals(Files.readAllBytes(new File(LocalGraph.dataDir(), "media/party.jpg").toPath()), shown.readAllBytes());
            }
        } finally {
            tv.stop();
        }
    }

    /** The row of the player's TV list that shows the name, or -1. */
    private static int row(ListView tvs, String name) {
        // Builds each row's view and compares its display name; the adapter may still be null,
        // which gives -1.
        for (int i = 0; tvs.getAdapter() != null && i < tvs.getAdapter().getCount(); i++) {
            View row = tvs.getAdapter().getView(i, null, tvs);
            if (name.equals(((TextView) row.findViewById(R.id.device_display_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }
}
