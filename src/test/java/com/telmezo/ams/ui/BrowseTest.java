package com.telmezo.ams.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.stubs.GatewayStandIn;
import com.telmezo.ams.ui.expandlist.CustomExpandableListAdapter;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        org.robolectric.shadows.ShadowLog.stream = System.out; // DEBUG
    }

    @Test
    public void aChannelListsItsVideosInTwoPages() throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel("Tube Clips");
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        // the first page leaves the list short of the screen's preload margin: the next one follows
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        assertEquals("Funny Clips", text(channel, R.id.program_title));
        assertEquals("Cat Meets Cucumber", ((ControllerItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Penguin Slide", ((ControllerItem) list.getAdapter().getItem(6)).getTitle());
        List<String> starts = new ArrayList<>();
        for (GatewayStandIn.Request r : AppHost.gateway().getRequests()) {
            if ("R".equals(r.action) && "tc".equals(r.params.get("c")) && r.params.containsKey("i")) {
                starts.add(r.params.get("z"));
            }
        }
        assertEquals("[1, 6]", starts.toString());
    }

    // ---------------------------------------------------------------------------------------

    /** Starts the app, leaves the guide, taps the channel's icon on the home screen. */
    static Activity openChannel(String title) throws Exception {
        Activity guide = AppHost.next(AppHost.launch());
        guide.findViewById(R.id.skip_login_btn).performClick();
        Activity home = AppHost.next(guide);
        ExpandableListView groups = (ExpandableListView) home.findViewById(R.id.gridview);
        CustomExpandableListAdapter adapter = (CustomExpandableListAdapter) groups.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; adapter.getChild(g, c) != null; c++) {
                if (title.equals(((Channel) adapter.getChild(g, c)).getTitle())) {
                    ViewGroup row = (ViewGroup) adapter.getChildView(g, c / 3, false, null, groups);
                    row.getChildAt(c % 3).performClick();
                    Activity selector = AppHost.next(home);
                    assertNotNull(selector);
                    return selector;
                }
            }
        }
        throw new AssertionError("no channel " + title);
    }

    /** Lets the screens work until the condition holds (ten seconds at most). */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        System.out.println("DEBUG requests " + AppHost.gateway().getRequests()); // DEBUG
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static String text(Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }
}
