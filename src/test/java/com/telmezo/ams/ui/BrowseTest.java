package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;


import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.picasa.PicasaLogin;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.stubs.GatewayStandIn;
import com.telmezo.ams.ui.expandlist.CustomExpandableListAdapter;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A channel of the home screen, browsed as a user does: its videos page by page from the
 * gateway stand-in, search, details, and playing an item.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void aChannelListsItsVideosInTwoPages() throws Exception {
        // Requests logged before this point are skipped, so only this channel's browsing is
        // examined.
        int before = AppHost.gateway().getRequests().size();
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel("Tube Clips");
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        // the first page leaves the list short of the screen's preload margin: the next one follows
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        assertEquals("Funny Clips", text(channel, R.id.program_title));
        assertEquals("Cat Meets Cucumber", ((ControllerItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Penguin Slide", ((ControllerItem) list.getAdapter().getItem(6)).getTitle());
        List<String> starts = new ArrayList<>();
        List<GatewayStandIn.Request> requests = AppHost.gateway().getRequests();
        for (GatewayStandIn.Request r : requests.subList(before, requests.size())) {
            // Keeps only browse requests ("R") for channel "tc" that name a container ("i"), and
            // records their start parameter z.
            if ("R".equals(r.action) && "tc".equals(r.params.get("c")) && r.params.containsKey("i")) {
                starts.add(r.params.get("z"));
            }
        }
        // Starts at 1 and 6 mean the first page held 5 items (1 to 5) and the second began at item
        // 6, giving the 7 listed.
        assertEquals("[1, 6]", starts.toString());
    }

    @Test
    public void aChannelOfTheOldRemoteSelectorOpensInItsSuccessorWithTheSignedInUsersAlbums() throws Exception {
        Activity refused = openChannel("Picasa");
        // The Picasa channel's selector must be RemoteSelectorV2.
        assertTrue(String.valueOf(refused), refused instanceof RemoteSelectorV2);
        // the gateway session is not signed in to Picasa: the albums are refused
        until(() -> !"-1".equals(UPnP.gwSessionId));
        String root = refused.getIntent().getStringExtra("com.telmezo.ams.rootId");
        // The albums request for the channel's root must fail, with a 401 in the message, while
        // Picasa is not signed in.
        RemoteException e = assertThrows(RemoteException.class,
                () -> AmsApplication.getApplication().getSharingService().updateRemoteService(root, 1, null));
        assertTrue(e.getMessage(), e.getMessage().contains("401"));

        // signed in to Picasa (as the settings do), the channel opened again lists the user's albums
        PicasaLogin.login("albums@mail.example", "snapshots1");
        // A new screen with the same intent, built after the sign-in, so it loads again from the
        // channel's root.
        Activity albums = Robolectric.buildActivity(RemoteSelectorV2.class, refused.getIntent()).setup().get();
        ListView photos = (ListView) albums.findViewById(R.id.video_items);
        // The signed-in user's catalogue holds two albums.
        until(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
        assertEquals("Summer Trip", text(albums, R.id.program_title));
        assertEquals("Beach", ((ControllerItem) photos.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void searchListsTheChannelsVideosThatMatch() throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel("Tube Clips");
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        // Search is only tried once the first 7 items are in, so the count change to 2 comes from
        // the search.
        search(channel, "cat");
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("Cat Meets Cucumber", ((ControllerItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Cat Plays Piano", ((ControllerItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals(channel.getString(R.string.lstr_search_results_title), text(channel, R.id.channel_title));
        // the channel's whole catalogue is searched, with its search filter
        GatewayStandIn.Request asked = lastBrowse();
        assertEquals("cat", asked.params.get("q"));
        assertEquals("1", asked.params.get("d"));
        assertFalse(asked.params.containsKey("i"));
    }

    @Test
    public void thePlatformsSearchIsSearchedAndOfferedAgainAmongTheRecentSearches() throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel("Tube Clips");
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        // the search key opens the platform's search dialog (none under Robolectric), which finds the
        // screen's configuration as the platform does: a SEARCH filter with the searchable meta-data
        SearchableInfo searchable = null;
        // Finds this package's ACTION_SEARCH activities with their meta-data, as the platform does
        // when it looks for a searchable screen.
        for (ResolveInfo r : channel.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_SEARCH).setPackage(channel.getPackageName()), PackageManager.GET_META_DATA)) {
            if (r.activityInfo.name.equals(RemoteSelectorV2.class.getName())) {
                // singleTop makes a search intent go to the running screen's onNewIntent instead
                // of a new instance, which is what the next steps depend on.
                assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, r.activityInfo.launchMode);
                searchable = SearchableInfo.getActivityMetaData(channel, r.activityInfo, 0);
            }
        }
        assertNotNull(searchable);
        // the query typed there comes back to the screen on top, which searches it
        channel.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat"));
        until(() -> list.getAdapter().getCount() == 2);
        // and the next search offers it among the recent searches
        Cursor offered = ((SearchManager) channel.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "c");
        assertTrue(offered.moveToFirst());
        assertEquals("cat", offered.getString(offered.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
    }

    @Test
    public void anEmptySearchIsSentAndShowsNoResults() throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel("Tube Clips");
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        // The empty string is still sent as a search rather than ignored.
        search(channel, "");
        View none = channel.findViewById(R.id.program_search_results);
        // The no-results view replaces the list; the list is GONE, not just empty.
        until(() -> none.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("", lastBrowse().params.get("q"));

        // back leaves the results for the channel's videos
        channel.onBackPressed();
        until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 7);
    }

    @Test
    public void aCategoryShownAgainFromWhatIsHeldPagesByItsOwnTotal() throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel("Tube Clips");
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        AbsListView categories = (AbsListView) channel.findViewById(R.id.video_items_programs_grid);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        // Position 1 of the categories grid is Music, which has two videos.
        categories.performItemClick(null, 1, 1); // Music, two videos
        until(() -> list.getAdapter().getCount() == 2);
        // A search matching 7 items sits between the two visits to Music.
        search(channel, "a");
        until(() -> list.getAdapter().getCount() == 7);

        // Music's two videos are held: the search's seven is no reason to ask for a third
        int before = AppHost.gateway().getRequests().size();
        categories.performItemClick(null, 1, 1);
        until(() -> list.getAdapter().getCount() == 2);
        // Gives any background browse request time to be sent before the log is checked.
        Thread.sleep(1000);
        // The screen's task must be finished, so a request still under way would be in the log by
        // now.
        until(() -> channel.task.getStatus() != android.os.AsyncTask.Status.RUNNING);
        List<GatewayStandIn.Request> requests = AppHost.gateway().getRequests();
        for (GatewayStandIn.Request r : requests.subList(before, requests.size())) {
            // Any browse request here fails the test: Music's held 2 of 2 videos mean nothing is
            // left to page, whatever the search's 7.
            assertFalse(r.params.toString(), "R".equals(r.action));
        }
    }

    @Test
    public void aMovieOpensItsDetailsWhichPlayIt() throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel("Movie Vault");
        AbsListView movies = (AbsListView) channel.findViewById(R.id.video_items);
        until(() -> movies.getAdapter() != null && movies.getAdapter().getCount() == 2);
        // Clicks with a real row view from the adapter, as a touch would.
        movies.performItemClick(movies.getAdapter().getView(0, null, movies), 0, 0);
        // The click must start the details screen, taken here as the next started activity.
        Activity details = AppHost.next(channel);
        assertTrue(String.valueOf(details), details instanceof VideoDetails);
        assertEquals("Movie Vault", text(details, R.id.video_details_screen_title));
        assertEquals("New Releases", text(details, R.id.video_details_title));
        assertEquals("A. Lind", text(details, R.id.video_details_directedby));
        assertEquals("2013", text(details, R.id.video_details_release));
        assertEquals("7.5 / 10", text(details, R.id.video_details_imdb_rating));
        assertEquals(View.VISIBLE, details.findViewById(R.id.video_details_imdb_rating_row).getVisibility());
        // The story row stays hidden while the rating row shows.
        assertEquals(View.GONE, details.findViewById(R.id.video_details_story_row).getVisibility());
        // the description page measures itself and calls the screen back, which then shows it
        WebView page = (WebView) details.findViewById(R.id.web_view_window);
        // (?s) lets . match newlines, so the check finds getContentHeight defined and
        // IMS.receiveContentHeight( called anywhere in the page's HTML.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.matches("(?s).*function getContentHeight\\(\\).*IMS\\.receiveContentHeight\\(.*"));
        // Only methods annotated @JavascriptInterface can be called from the page's script, so the
        // callback must carry it.
        assertTrue(shadowOf(page).getJavascriptInterface("IMS").getClass()
                .getMethod("receiveContentHeight", int.class, int.class).isAnnotationPresent(JavascriptInterface.class));

        // the picture plays the movie
        details.findViewById(R.id.video_details_thumb).performClick();
        Activity player = AppHost.next(details);
        assertTrue(String.valueOf(player), player instanceof PlayerActivity);
        assertEquals("The Quiet Harbour", text(player, R.id.thumbNailTitle));
    }

    // ---------------------------------------------------------------------------------------

    /** Types the query in the search box and presses Enter. */
    static void search(Activity channel, String query) {
        TextView box = (TextView) channel.findViewById(R.id.search_editbox);
        box.setText(query);
        // A full press, down then up, so a listener that reacts to either event sees Enter.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * The latest browse ("R") request in the whole log, or null if none was made.
     */
    static GatewayStandIn.Request lastBrowse() throws Exception {
        GatewayStandIn.Request last = null;
        for (GatewayStandIn.Request r : AppHost.gateway().getRequests()) {
            if ("R".equals(r.action)) {
                last = r;
            }
        }
        return last;
    }

    /** Starts the app, leaves the guide, taps the channel's icon on the home screen. */
    static Activity openChannel(String title) throws Exception {
        // The launched activity starts the guide, and skipping the login starts the home screen.
        Activity guide = AppHost.next(AppHost.launch());
        guide.findViewById(R.id.skip_login_btn).performClick();
        Activity home = AppHost.next(guide);
        ExpandableListView groups = (ExpandableListView) home.findViewById(R.id.gridview);
        CustomExpandableListAdapter adapter = (CustomExpandableListAdapter) groups.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Reads children until getChild returns null, so the loop depends on the adapter
            // returning null, not throwing, past a group's last child.
            for (int c = 0; adapter.getChild(g, c) != null; c++) {
                shown.add(((Channel) adapter.getChild(g, c)).getTitle());
                if (title.equals(((Channel) adapter.getChild(g, c)).getTitle())) {
                    // Each row view holds three icons: child c sits in row c / 3, column c % 3;
                    // for c = 4, row 1, column 1.
                    ViewGroup row = (ViewGroup) adapter.getChildView(g, c / 3, false, null, groups);
                    row.getChildAt(c % 3).performClick();
                    Activity selector = AppHost.next(home);
                    assertNotNull(selector);
                    return selector;
                }
            }
        }
        // The message lists every title seen, to show what the home screen offered instead.
        throw new AssertionError("no channel " + title + " in " + shown);
    }
    public static String text(Activity screen, int id) {
        // The view must be a TextView, or the cast fails.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
