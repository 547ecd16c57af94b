/*
 * Starts a RokuStandIn that answers SSDP and tests how the app finds and drives it. A gateway
 * video sent from the player can pause, sends nothing on a seek and stops when the player closes.
 * A phone song with no album cover is sent from the music selector; the Roku fetches the file and
 * the media server's default art. A Roku that stops answering is taken off the renderer list.
 */
package com.telmezo.ams.service.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;
import android.widget.AbsListView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.service.PhoneMedia;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.stubs.MediaStoreStandIn;
import com.telmezo.ams.stubs.RokuStandIn;
import com.telmezo.ams.ui.LocalMediaListsTest;
import com.telmezo.ams.ui.PlayerTest;
import com.telmezo.ams.ui.Selector;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.upnp.RokuDevice;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Roku found by SSDP plays what the app sends it. */
@RunWith(RobolectricTestRunner.class)
public class RokuAdapterTest {

    /**
     * Started fresh for every test and stopped in tearDown.
     */
    private RokuStandIn roku;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // another loopback address than the phone's (the app ignores SSDP from its own) and the TVs' of RendererTest
        roku = new RokuStandIn(InetAddress.getByAddress(new byte[] { 127, 0, 0, 4 }), "Living Room Roku");
        roku.start();
    }

    @After
    public void tearDown() {
        roku.stop();
    }

    @Test
    public void aRokuChosenInThePlayerPlaysPausesAndStopsTheItem() throws Exception {
        PlayerActivity player = PlayerTest.playerFor("Tube Clips", 0);
        Device listed = Tvs.renderer(AmsApplication.getApplication().getSharingService(), roku.getUdn());
        assertTrue(listed instanceof RokuDevice);
        assertEquals("Roku", listed.getShortName());
        PlayerTest.choose(player, "Living Room Roku");
        Tvs.await("playing", () -> "play".equals(roku.getState()));
        assertEquals(RokuStandIn.CHANNEL_ID, roku.getApp());
        // The gateway video is sent with media kind "v"; the phone song in the next test goes with
        // "a".
        assertEquals("v", roku.getMediaKind());
        // The parameters sent with the launch carry the item's title under videoName.
        assertEquals("Cat Meets Cucumber", roku.getParams().get("videoName"));
        assertEquals(PlayerTest.stream("tc1"), Tvs.itemUrlIn(roku.getMedia()));

        PlayerTest.tapPlayingItem(player);
        Tvs.await("paused", () -> "pause".equals(roku.getState()));

        // the Roku channel takes no position: a drag on the time line sends nothing
        int sent = roku.getRequests().size();
        assertFalse(listed.isSeekSupported());
        PlayerTest.seek(player, 20);
        Thread.sleep(500);
        assertEquals(sent, roku.getRequests().size());

        // closing the player with the item paused stops it
        player.findViewById(R.id.pc_close).performClick();
        Tvs.await("stopped", () -> "stop".equals(roku.getState()));
        assertNull(roku.getMedia());
    }

    @Test
    public void aPhoneSongWithoutCoverPlaysOnTheRokuWhichFetchesItAndItsArt() throws Exception {
        // Registered only in this test, the one here that reads phone media.
        MediaStoreStandIn.register();
        File song = PhoneMedia.file("Music/river.mp3");
        // the album has no cover in the media store
        PhoneMedia.addRow(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "title", "River Song", "artist", "Ana Brook", "album_id", 1);
        Selector music = LocalMediaListsTest.tab(LocalMediaListsTest.open("MusicSelector"), R.string.lstr_feed_audio_dir_all_music);
        assertEquals("[River Song]", LocalMediaListsTest.shown(music, R.id.selector_items).toString());
        ((AbsListView) music.findViewById(R.id.selector_items)).performItemClick(null, 0, 0);
        PlayerTest.choose((PlayerActivity) AppHost.next(music), "Living Room Roku");
        // getFetched stays null until the Roku has downloaded the song, so it marks that the fetch
        // happened.
        Tvs.await("song fetched", () -> roku.getFetched() != null);
        assertEquals("a", roku.getMediaKind());
        assertEquals("Ana Brook", roku.getParams().get("artistname"));
        assertArrayEquals(Files.readAllBytes(song.toPath()), roku.getFetched());
        // the album art is the media server's default art, which the Roku can fetch
        HttpURLConnection art = (HttpURLConnection) new URL(roku.getParams().get("albumarturl")).openConnection();
        assertEquals(200, art.getResponseCode());
        assertEquals("image/png", art.getContentType());
    }

    @Test
    public void aRokuThatLeavesIsTakenOffTheList() throws Exception {
        final SharingService service = Tvs.start();
        // Waiting until it is listed first means the check below sees a real removal; without it
        // the wait would pass at once.
        Tvs.renderer(service, roku.getUdn());
        roku.stop();
        Tvs.await("Roku gone", new Callable<Boolean>() {
            public Boolean call() {
                for (Device d : service.getRenderers()) {
                    if (d.getUDN().equals(roku.getUdn())) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
