/*
 * Drives the app's list of network media servers under Robolectric, against a MediaServerStandIn
 * that serves a temporary folder and a RendererStandIn. Each test reaches the list through
 * openMyNetwork, which waits until the server's title is shown. The tests then move through
 * server, folder and item by polling titles with until and tapping rows with open. setUp creates
 * the files and starts both devices, and tearDown stops them.
 */
package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.until;
import static com.telmezo.ams.ui.BrowseTest.openChannel;
import static com.telmezo.ams.ui.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.stubs.MediaServerStandIn;
import com.telmezo.ams.stubs.RendererStandIn;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "My network" channel: the media servers on the network (a stand-in server on 127.0.0.10
 * sharing a folder), their folders and items, an item played on a TV.
 */
@RunWith(RobolectricTestRunner.class)
public class MyNetworkTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so the shared files
     * never outlive a test.
     */
    @Rule
    public TemporaryFolder shared = new TemporaryFolder();

    private MediaServerStandIn server;
    private RendererStandIn tv;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // Each file gets 2000 zero bytes. notes.txt sits at the root beside the two folders, yet
        // the first listing below expects only Movies and Music.
        for (String path : new String[] { "Movies/Holiday.mp4", "Movies/Beach Day.mp4", "Movies/Birthday.mp4", "Music/Song.mp3", "notes.txt" }) {
            File file = new File(shared.getRoot(), path);
            // For notes.txt the parent is the root itself, which already exists, so mkdirs changes
            // nothing there.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[2000]);
        }
        server = new MediaServerStandIn("Home Media", "127.0.0.10", shared.getRoot());
        server.start();
        tv = new RendererStandIn("Attic TV", "127.0.0.9");
        tv.start();
    }

    @After
    public void tearDown() {
        server.stop();
        tv.stop();
    }

    @Test
    public void aVideoOfAServersFolderPlaysOnTheTvFromTheServer() throws Exception {
        Selector network = openMyNetwork();
        open(network, "Home Media");
        until(() -> titles(network).equals(List.of("Movies", "Music")));
        open(network, "Movies");
        // three videos, in two pages of the server's answers
        until(() -> titles(network).equals(List.of("Beach Day", "Birthday", "Holiday")));

        open(network, "Holiday");
        Activity player = AppHost.next(network);
        assertTrue(String.valueOf(player), player instanceof PlayerActivity);
        PlayerTest.choose((PlayerActivity) player, "Attic TV");
        until(() -> "PLAYING".equals(tv.getTransportState()));
        // The expected URI keeps the location up to, but not including, its last slash and appends
        // the media path. A location ending in /desc.xml would keep everything before that
        // segment, followed by /media/Movies/Holiday.mp4.
        String location = server.getLocation();
        assertEquals(location.substring(0, location.lastIndexOf('/')) + "/media/Movies/Holiday.mp4", tv.getUri());
    }

    @Test
    public void aServerSwitchedOffLeavesTheList() throws Exception {
        Selector network = openMyNetwork();
        server.stop();
        // Only the server is stopped here. titles returns nothing while the list view is hidden,
        // so a hidden list also satisfies this wait.
        until(() -> titles(network).isEmpty());
        assertEquals(network.getString(R.string.lstr_no_media_servers_message), text(network, R.id.selector_no_items));
    }

    // ---------------------------------------------------------------------------------------

    /** From the app's start, the home screen's "My network"; it lists the servers found. */
    private static Selector openMyNetwork() throws Exception {
        Selector network = (Selector) openChannel(AmsApplication.getApplication().getString(R.string.lstr_my_network_title));
        assertEquals(NetworkSelector.class, network.getClass());
        until(() -> titles(network).contains("Home Media"));
        return network;
    }

    /** The titles the list shows. */
    private static List<String> titles(Selector network) {
        AbsListView list = network.findViewById(R.id.selector_items);
        List<String> titles = new ArrayList<>();
        // The visibility test sits in the loop condition, so a list that is not visible yields an
        // empty result without the adapter being read.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            titles.add(((ControllerItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Taps the row of that title. */
    private static void open(Selector network, String title) {
        AbsListView list = network.findViewById(R.id.selector_items);
        // indexOf gives -1 for a title that is not shown, so every caller first waits until the
        // title appears.
        int row = titles(network).indexOf(title);
        // The row index serves as both the position and the id of the simulated click.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }
}
