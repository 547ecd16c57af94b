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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;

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
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { VideoListActivityTest.PlatformTabHost.class, VideoListActivityTest.PlatformTabSpec.class })
public class VideoListActivityTest {

    /** Lets TabHost work as on a phone (Robolectric's own TabHost shadow keeps tabs out of the TabWidget). */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void aChannelShowsItsFeed() throws Exception {
        VideoListActivity screen = open("101");
        assertEquals("Top Stories", ((TextView) screen.findViewById(R.id.channel_title)).getText().toString());
        List<String> titles = titles(screen);
        assertTrue(titles.toString(), titles.contains("Harbour Storm Update") && titles.contains("Market Morning Brief"));
    }

    @Test
    public void choosingAnotherCategoryShowsItsItems() throws Exception {
        VideoListActivity screen = open("101");
        screen.findViewById(R.id.video_items_bling_iv).performClick();
        ListView categories = (ListView) screen.findViewById(R.id.video_items_programs_grid);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.video_items_programs_main).getVisibility());
        categories.performItemClick(null, 1, 1);
        idleUntil(() -> titles(screen).contains("Summit Talks Continue"));
        assertEquals("World", ((TextView) screen.findViewById(R.id.program_title)).getText().toString());
        assertFalse(titles(screen).contains("Harbour Storm Update"));
        assertEquals("World", PreferenceManager.getDefaultSharedPreferences(screen).getString("def_cat_101", null));
    }

    @Test
    public void searchSuggestsTitlesAndListsWhatItFinds() throws Exception {
        VideoListActivity screen = open("101");
        screen.findViewById(R.id.search_button).performClick();
        AutoCompleteTextView box = (AutoCompleteTextView) screen.findViewById(R.id.search_editbox);
        box.setText("harbour");
        idleUntil(() -> box.getAdapter().getCount() > 0);
        List<String> suggested = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            suggested.add(box.getAdapter().getItem(i).toString());
        }
        assertEquals(List.of("Harbour Storm Update", "Harbour Bridge Reopens", "The Quiet Harbour", "Harbour Lights"), suggested);
        // the user picks the second suggestion: it is searched for
        assertTrue(box.isPopupShowing());
        box.setListSelection(1);
        box.performCompletion();
        idleUntil(() -> titles(screen).equals(List.of("Harbour Bridge Reopens")));
        assertEquals(List.of("Harbour Bridge Reopens"), titles(screen));
        assertEquals("Search: Harbour Bridge Reopens", ((TextView) screen.findViewById(R.id.channel_title)).getText().toString());
    }

    /** The app starts (its catalogue loads with it); then the host starts the channel screen. */
    private static VideoListActivity open(String channelId) throws Exception {
        AppHost.next(AppHost.launch());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("com.telmezo.ams.channel", channelId);
        VideoListActivity screen = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        idleUntil(() -> !titles(screen).isEmpty());
        return screen;
    }

    /** Titles of the items the lists on screen hold. */
    private static List<String> titles(VideoListActivity screen) {
        List<String> titles = new ArrayList<>();
        collect(screen.findViewById(R.id.home_data_wrapper), titles);
        return titles;
    }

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

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
