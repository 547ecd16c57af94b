/*
 * Robolectric tests that drive VideoListActivity the way a user would, by clicking, typing and
 * scrolling, then checking what the lists, labels and preferences hold. open() marks the user
 * guide as seen, lets AppHost launch the app and take the screen it starts, then builds the
 * channel screen for a channel id and waits until its lists show items. idleUntil runs the main
 * looper in 100 ms steps until a condition holds. titles and texts walk the view tree under
 * home_data_wrapper to read what is shown, and pageRequests counts gateway requests for the next
 * shelf page. Tests that need a TV start a RendererStandIn on a loopback address and stop it in a
 * finally block.
 */
package com.telmezo.ams.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.stubs.RendererStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * The Config puts the two empty shadow classes below in place of Robolectric's stock TabHost and
 * TabSpec shadows. Since they declare no methods, they replace nothing of the framework classes'
 * own behaviour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { VideoListActivityTest.PlatformTabHost.class, VideoListActivityTest.PlatformTabSpec.class })
public class VideoListActivityTest {

    /** Lets TabHost work as on a phone (Robolectric's own TabHost shadow keeps tabs out of the TabWidget). */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    // Paired with PlatformTabHost, this keeps the stock TabSpec shadow from being used as well.
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    // Runs before each test, so the AppHost.launch, next and gateway calls made by the tests and
    // helpers always follow a configure call.
    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void aChannelShowsItsFeed() throws Exception {
        // Channel 101 is expected to open with the Top Stories category, which the next assertion
        // checks by title.
        VideoListActivity screen = open("101");
        assertEquals("Top Stories", ((TextView) screen.findViewById(R.id.channel_title)).getText().toString());
        List<String> titles = titles(screen);
        // contains is used rather than equality, so extra items in the feed do not fail the test.
        // The list is passed as the message so a failure shows what was found.
        assertTrue(titles.toString(), titles.contains("Harbour Storm Update") && titles.contains("Market Morning Brief"));
    }

    @Test
    public void choosingAnotherCategoryShowsItsItems() throws Exception {
        VideoListActivity screen = open("101");
        assertEquals("Top Stories", ((TextView) screen.findViewById(R.id.program_title)).getText().toString());
        // The bling image must be visible before it is clicked, because it is the way into the
        // category panel.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_items_bling_iv).getVisibility());
        screen.findViewById(R.id.video_items_bling_iv).performClick();
        ListView categories = (ListView) screen.findViewById(R.id.video_items_programs_grid);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_items_programs_main).getVisibility());
        // Position 1 with id 1 picks the second category. The assertions below expect it to be
        // World.
        categories.performItemClick(null, 1, 1);
        // The new category's items arrive only after idling, so the test waits for one of them
        // rather than asserting at once.
        idleUntil(() -> titles(screen).contains("Summit Talks Continue"));
        assertEquals("World", ((TextView) screen.findViewById(R.id.program_title)).getText().toString());
        assertFalse(titles(screen).contains("Harbour Storm Update"));
        // The chosen category is stored per channel under def_cat_ plus the channel id, here
        // def_cat_101.
        assertEquals("World", PreferenceManager.getDefaultSharedPreferences(screen).getString("def_cat_101", null));
    }

    @Test
    public void searchSuggestsTitlesAndListsWhatItFinds() throws Exception {
        VideoListActivity screen = open("101");
        // the screen's window is shown and has the focus, as on a phone
        screen.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(screen.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // The search box is opened by the search button before any text is typed into it.
        screen.findViewById(R.id.search_button).performClick();
        AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.search_editbox);
        box.setText("harbour");
        // Suggestions appear only after the text change has been processed, so the test waits
        // until the adapter holds any.
        idleUntil(() -> box.getAdapter().getCount() > 0);
        List<String> suggested = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            suggested.add(box.getAdapter().getItem(i).toString());
        }
        // The order is checked exactly. The query is lower case while every suggestion has Harbour
        // capitalised, and "The Quiet Harbour" matches mid-title, so matching here ignores case
        // and is not limited to the start of a title.
        assertEquals(List.of("Harbour Storm Update", "Harbour Bridge Reopens", "The Quiet Harbour", "Harbour Lights"), suggested);
        // the user picks the second suggestion: it is searched for
        assertTrue(box.isPopupShowing());
        // Index 1 selects "Harbour Bridge Reopens" from the list above, and performCompletion
        // commits it as a tap on the suggestion would.
        box.setListSelection(1);
        box.performCompletion();
        // equals demands that the search result be the only title left in the lists.
        idleUntil(() -> titles(screen).equals(List.of("Harbour Bridge Reopens")));
        assertEquals(List.of("Harbour Bridge Reopens"), titles(screen));
        assertEquals("Search: Harbour Bridge Reopens", ((TextView) screen.findViewById(R.id.channel_title)).getText().toString());
    }

    @Test
    public void scrollingNearTheEndOfAListLoadsItsNextPage() throws Exception {
        VideoListActivity screen = open("105");
        // find returns the first AbsListView in depth-first order under the wrapper.
        AbsListView grid = (AbsListView) find(screen.findViewById(R.id.home_data_wrapper), AbsListView.class);
        // Channel 105's first page holds 20 items, and nothing has asked for another page yet.
        assertEquals(20, grid.getAdapter().getCount());
        assertEquals(0, pageRequests());
        // the user drags the list up to its end
        for (int i = 0; i < 20 && grid.getLastVisiblePosition() < grid.getAdapter().getCount() - 1; i++) {
            grid.scrollListBy(grid.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 24 is the first 20 items plus 4 from the next page, so index 23 below is the 24th item,
        // "Short 24".
        idleUntil(() -> grid.getAdapter().getCount() == 24);
        assertEquals("Short 24", titles(screen).get(23));
        assertEquals(1, pageRequests());
        // that was the last page: no link to more, no further request
        grid.scrollListBy(grid.getHeight());
        // With a condition that is already true, the loop never runs. idleUntil then idles the
        // looper once and passes, which gives a further request the chance to show up in the
        // count.
        idleUntil(() -> true);
        assertEquals(1, pageRequests());
    }

    @Test
    public void anItemsDetailsPlayItOnTheTvChosenOnTheScreen() throws Exception {
        RendererStandIn tv = new RendererStandIn("Hall TV", "127.0.0.7");
        tv.start();
        try {
            VideoListActivity screen = open("101");
            TextView banner = (TextView) screen.findViewById(R.id.connect_to_tv_text);
            // The banner changes only once the app has found the TV, whose name comes from the
            // RendererStandIn constructor above.
            idleUntil(() -> banner.getText().toString().equals("Ready to play on Hall TV"));
            // the user chooses the TV: it shows the welcome picture
            screen.findViewById(R.id.connect_to_tv_banner).performClick();
            idleUntil(() -> "PLAYING".equals(tv.getTransportState()));
            // Choosing the TV starts a welcome picture on it, which shows in the TV's metadata.
            // The metadata doubles as the failure message.
            assertTrue(tv.getMetadata(), tv.getMetadata().contains("Welcome"));

            // a long tap on an item opens its details
            AdapterView<?> row = (AdapterView<?>) find(screen.findViewById(R.id.home_data_wrapper), AdapterView.class);
            // getView builds a fresh row for position 1 (City Marathon Highlights) with no
            // recycled view. Its long-click handler is what opens the details.
            row.getAdapter().getView(1, null, row).performLongClick();
            // The cast checks that the screen started next is the details screen.
            VideoDetails details = (VideoDetails) AppHost.next(screen);
            assertEquals("City Marathon Highlights", ((TextView) details.findViewById(R.id.video_details_video_title)).getText().toString());
            assertEquals("The best moments of the race.", ((TextView) details.findViewById(R.id.video_details_description)).getText().toString());

            // play: the item goes to the chosen TV
            details.findViewById(R.id.video_details_thumb).performClick();
            idleUntil(() -> tv.getMetadata().contains("City Marathon Highlights") && "PLAYING".equals(tv.getTransportState()));
            assertEquals("PLAYING", tv.getTransportState());
            // 180 is the item's length in seconds as the TV reports it.
            assertEquals(180, tv.getDuration());
        } finally {
            // Runs even when an assertion fails, so the TV is always stopped at the end of the
            // test.
            tv.stop();
        }
    }

    @Test
    public void aTappedItemOpensThePlayerOnItsListAndPlaysOnTheTvChosenThere() throws Exception {
        RendererStandIn tv = new RendererStandIn("Den TV", "127.0.0.8");
        tv.start();
        try {
            VideoListActivity screen = open("101");
            AdapterView<?> row = (AdapterView<?>) find(screen.findViewById(R.id.home_data_wrapper), AdapterView.class);
            // A plain click on the same row opens the player, where a long click opened the
            // details.
            row.getAdapter().getView(1, null, row).performClick();
            PlayerActivity player = (PlayerActivity) AppHost.next(screen);
            assertEquals("City Marathon Highlights", ((TextView) player.findViewById(R.id.thumbNailTitle)).getText().toString());
            // the four items of the list's first page (the list shows a "more" cell after them)
            assertEquals(4, ((AdapterView<?>) player.findViewById(R.id.thumbNailImage)).getCount());

            // Chooses the TV by name in the player's device panel. The item being shown is then
            // expected to play there.
            PlayerTest.choose(player, "Den TV");
            idleUntil(() -> tv.getMetadata().contains("City Marathon Highlights") && "PLAYING".equals(tv.getTransportState()));
            assertEquals(180, tv.getDuration());
        } finally {
            tv.stop();
        }
    }

    @Test
    public void aSearchWithoutResultsSaysSo() throws Exception {
        VideoListActivity screen = open("101");
        screen.findViewById(R.id.search_button).performClick();
        AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.search_editbox);
        box.setText("zeppelin");
        // Submits the query as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // All text views are read, because the no-results message is not an item in any adapter.
        idleUntil(() -> texts(screen.findViewById(R.id.home_data_wrapper)).contains("No videos found."));
        assertTrue(titles(screen).isEmpty());
    }

    @Test
    public void playingFromTheDetailsWithoutAChosenTvOffersTheDevices() throws Exception {
        VideoListActivity screen = open("101");
        AdapterView<?> row = (AdapterView<?>) find(screen.findViewById(R.id.home_data_wrapper), AdapterView.class);
        // Position 0 is long-tapped with no TV chosen in this test.
        row.getAdapter().getView(0, null, row).performLongClick();
        VideoDetails details = (VideoDetails) AppHost.next(screen);
        details.findViewById(R.id.video_details_thumb).performClick();
        // With no TV chosen, playing shows the renderer list instead, and no remote playback
        // starts.
        assertEquals(View.VISIBLE, details.findViewById(R.id.vd_renderers).getVisibility());
        assertFalse(RemotePlayer.isActive());
    }

    /** The requests for further pages of the shelf so far. */
    private static long pageRequests() throws Exception {
        // A page request is one with action "m" whose "i" parameter is "shelf-all". Putting the
        // constant first makes requests without an "i" parameter simply not count.
        return AppHost.gateway().getRequests().stream()
                .filter(r -> r.action.equals("m") && "shelf-all".equals(r.params.get("i"))).count();
    }

    // Depth-first pre-order search. It returns the view itself if it matches, otherwise the first
    // match among the children in order, or null. For a view that is not a group the loop does not
    // run.
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The app starts (its catalogue loads with it); then the host starts the channel screen. */
    private static VideoListActivity open(String channelId) throws Exception {
        // a later run: the user guide was seen
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserGuideUsed", true).commit();
        // The preference write comes first so the launch takes the path of a returning user. next
        // then takes the screen that launch started.
        AppHost.next(AppHost.launch());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("com.telmezo.ams.channel", channelId);
        // setup() runs the screen through create, start and resume before the test sees it, with
        // the channel id taken from the intent extra.
        VideoListActivity screen = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        // open returns only once the channel's lists hold an item. A feed that never loads fails
        // after about 30 s.
        idleUntil(() -> !titles(screen).isEmpty());
        return screen;
    }

    /** The texts shown in a view and its children. */
    private static List<String> texts(View view) {
        // Pre-order collection: a view's own text comes before its children's, and children are
        // read left to right.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Titles of the items the lists on screen hold. */
    private static List<String> titles(VideoListActivity screen) {
        // Only FeedItem entries count, so cells such as the "more" cell in an adapter are left
        // out.
        List<String> titles = new ArrayList<>();
        collect(screen.findViewById(R.id.home_data_wrapper), titles);
        return titles;
    }

    // An AdapterView is read through its adapter, not its child views, so items scrolled off
    // screen still count and its children are not visited. A null adapter adds nothing. Other
    // groups are searched recursively, and plain views add nothing.
    private static void collect(View view, List<String> titles) {
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof com.telmezo.ams.service.data.FeedItem) {
                    titles.add(((com.telmezo.ams.service.data.FeedItem) item).getTitle());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    /** Lets the screens work until the condition holds; fails after 30 s. */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of idling the main looper and sleeping 100 ms, about 30 s in all. The
        // sleep gives background work time to post results. A final idle and check always follow,
        // so a condition that holds passes and one that never does fails with "timed out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
