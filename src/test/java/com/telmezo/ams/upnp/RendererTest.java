/*
 * Robolectric tests of finding TVs and playing on them. setUp starts two RendererStandIn TVs and
 * tearDown stops them. share writes a file under Movies/, sends it to MainActivity with
 * ACTION_SEND, starts the sharing service if the application has none, and returns the
 * PlayerActivity started next, choosing a TV by name if one is given. sharedVideoOn also waits
 * until the seek bar is enabled. Tests then compare the TVs' transport state, URI, position,
 * volume and received actions with the player's views, dialogs and toasts. waitFor idles the main
 * looper in 100 ms steps until a supplier returns something other than null.
 */
package com.telmezo.ams.upnp;

import static com.telmezo.ams.ui.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.MainActivity;
import com.telmezo.ams.R;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.stubs.RendererStandIn;
import com.telmezo.ams.ui.PlayerTest;
import com.telmezo.ams.ui.UserGuideActivity;
import com.telmezo.ams.util.Duration;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding TVs and playing on them (UPnP/DLNA renderers), through the program's device panel and
 * player: two stand-in TVs on 127.0.0.2 and 127.0.0.3, found by the app's SSDP search.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    /**
     * New TVs are made for each test. Their names are what the device lists show.
     */
    private RendererStandIn livingRoom;
    private RendererStandIn bedroom;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // Distinct loopback addresses keep the two TVs apart.
        livingRoom = new RendererStandIn("Living Room TV", "127.0.0.2");
        livingRoom.start();
        bedroom = new RendererStandIn("Bedroom TV", "127.0.0.3");
        bedroom.start();
    }

    @After
    public void tearDown() {
        livingRoom.stop();
        bedroom.stop();
    }

    @Test
    public void theGuideListsBothTvsByName() throws Exception {
        Activity guide = AppHost.next(AppHost.launch());
        assertTrue(guide instanceof UserGuideActivity);
        // Returns the shown names only when both TVs are present. null keeps waitFor polling.
        List<String> names = waitFor(() -> {
            List<String> shown = rows((ListView) guide.findViewById(R.id.renderers), R.id.device_listview_item);
            return shown.contains("Living Room TV") && shown.contains("Bedroom TV") ? shown : null;
        });
        // Exactly two rows, so neither TV is listed twice.
        assertEquals(2, names.size());
    }

    @Test
    public void aSharedVideoPlaysOnTheChosenTv() throws Exception {
        PlayerActivity player = sharedVideoOn("Living Room TV");
        String itemId = player.getIntent().getStringExtra("com.telmezo.ams.itemId");
        // The address the phone serves the shared item from, which must be loopback and end in
        // .mp4.
        String url = SharingService.getInstance().getItem(itemId).getResource();
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith(".mp4"));
        assertEquals(url, livingRoom.getUri());
        assertEquals("PLAYING", livingRoom.getTransportState());
        // the TV opened the video the phone serves: ten minutes
        assertEquals(600, livingRoom.getDuration());
        // An empty URI shows the other TV was sent nothing.
        assertEquals("", bedroom.getUri());
        assertEquals("holiday", text(player, R.id.thumbNailTitle));
    }

    @Test
    public void aTvThatRefusesTheVideosTypeIsNotStartedAndThePlayerSaysSo() throws Exception {
        // A 4096-byte file of zeros typed video/avi, which the Living Room TV is expected to
        // refuse.
        PlayerActivity player = share("party.avi", "video/avi", new byte[4096], "Living Room TV");
        assertErrorShown(player, 20);
        // The URI was offered to the TV, but Play was never sent after the refusal.
        assertTrue(livingRoom.getActions().contains("SetAVTransportURI"));
        assertFalse(livingRoom.getActions().contains("Play"));
        assertEquals("", livingRoom.getUri());
    }

    @Test
    public void aTvSwitchedOffOnceListedGivesThePlayersErrorWithinTheGiveUpTime() throws Exception {
        // No TV is chosen at first. The test waits until the TV is listed, then switches it off
        // before choosing it.
        PlayerActivity player = share("holiday.mp4", "video/mp4", mp4(600), null);
        waitFor(() -> rows((ListView) player.findViewById(R.id.renderers), R.id.device_display_name).contains("Living Room TV") ? true : null);
        livingRoom.stop();
        PlayerTest.choose(player, "Living Room TV");
        // the player polls the TV once a second, 60 times at most, before it gives up
        assertErrorShown(player, 120);
    }

    @Test
    public void tappingThePlayingVideoPausesAndResumesTheTv() throws Exception {
        PlayerActivity player = sharedVideoOn("Bedroom TV");
        PlayerTest.tapPlayingItem(player);
        // Tapping the playing item sends a pause, and the test waits for the TV to report it.
        waitFor(() -> "PAUSED_PLAYBACK".equals(bedroom.getTransportState()) ? true : null);
        shadowOf(Looper.getMainLooper()).idle();
        // The play/pause control is visible while paused and GONE while playing, as the second
        // half checks.
        assertEquals(View.VISIBLE, player.findViewById(R.id.pc_play_pause).getVisibility());

        PlayerTest.tapPlayingItem(player);
        waitFor(() -> "PLAYING".equals(bedroom.getTransportState()) ? true : null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, player.findViewById(R.id.pc_play_pause).getVisibility());
    }

    @Test
    public void draggingTheTimelineSeeksTheTv() throws Exception {
        PlayerActivity player = sharedVideoOn("Living Room TV");
        SeekBar timeline = (SeekBar) player.findViewById(R.id.pc_seek_bar);
        // A maximum of 600 comes from the ten-minute header built by mp4(600).
        waitFor(() -> timeline.getMax() == 600 ? true : null);
        PlayerTest.seek(player, 300);
        waitFor(() -> livingRoom.getPosition() >= 300 ? true : null);
        // Under 305 means the TV jumped to 300 and has not run far past it.
        assertTrue(livingRoom.getPosition() < 305);
        assertEquals("PLAYING", livingRoom.getTransportState());
    }

    @Test
    public void theVolumeKeyTurnsTheTvUp() throws Exception {
        PlayerActivity player = sharedVideoOn("Living Room TV");
        // 20 is the TV's starting volume, and one key press is expected to raise it by one, to 21.
        assertEquals(20, livingRoom.getVolume());
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitFor(() -> livingRoom.getVolume() == 21 ? true : null);
        // getTextOfLatestToast gives null until a toast shows, so waitFor keeps polling.
        String shown = waitFor(ShadowToast::getTextOfLatestToast);
        assertEquals(player.getString(R.string.lstr_player_rc_volume_title) + " 21", shown);
    }

    @Test
    public void closingThePausedPlayerStopsTheTv() throws Exception {
        PlayerActivity player = sharedVideoOn("Bedroom TV");
        PlayerTest.tapPlayingItem(player);
        waitFor(() -> "PAUSED_PLAYBACK".equals(bedroom.getTransportState()) ? true : null);
        player.findViewById(R.id.pc_close).performClick();
        assertTrue(player.isFinishing());
        waitFor(() -> "STOPPED".equals(bedroom.getTransportState()) ? true : null);
        // Stopping puts the TV back at position 0.
        assertEquals(0, bedroom.getPosition());
    }

    @Test
    public void closingThePlayerWhileTheTvPlaysLeavesItPlaying() throws Exception {
        PlayerActivity player = sharedVideoOn("Bedroom TV");
        player.findViewById(R.id.pc_close).performClick();
        assertTrue(player.isFinishing());
        // Waits 1.5 s of real time, with no idling, so that any Stop the player sends has time to
        // reach the TV.
        Thread.sleep(1500);
        assertEquals("PLAYING", bedroom.getTransportState());
        // Only actions from the first Play onward are checked, so a Stop sent before playback
        // began does not count.
        assertFalse(bedroom.getActions().subList(bedroom.getActions().indexOf("Play"), bedroom.getActions().size()).contains("Stop"));
    }

    @Test
    public void theTimeShownIsTheTvsPosition() throws Exception {
        PlayerActivity player = sharedVideoOn("Living Room TV");
        // the TV's clock: once it is two seconds in, the player shows what the TV tells
        String[] shown = waitFor(() -> {
            int position = livingRoom.getPosition();
            String start = text(player, R.id.timeline_start_time);
            String end = text(player, R.id.timeline_end_time);
            return position >= 2 && start.equals(Duration.format(position, false))
                    ? new String[] { start, end, String.valueOf(position) } : null;
        });
        int position = Integer.parseInt(shown[2]);
        // The end label counts down what is left. For example, at position 2 it is "-" plus
        // Duration.format(598, false).
        assertEquals("-" + Duration.format(600 - position, false), shown[1]);
    }

    @Test
    public void aTvThatStopsAnsweringLeavesTheList() throws Exception {
        Activity guide = AppHost.next(AppHost.launch());
        // Both TVs must be listed before one of them is stopped.
        waitFor(() -> rows((ListView) guide.findViewById(R.id.renderers), R.id.device_listview_item).size() == 2 ? true : null);
        bedroom.stop();
        // the control point's check of the TVs it knows
        SharingService.getInstance().getMediaController().pingRenderers();
        // Waits for the list to shrink to one row and returns it.
        List<String> names = waitFor(() -> {
            List<String> shown = rows((ListView) guide.findViewById(R.id.renderers), R.id.device_listview_item);
            return shown.size() == 1 ? shown : null;
        });
        assertEquals("Living Room TV", names.get(0));
    }

    /**
     * Shares a ten-minute video file with the app as another app does and chooses the TV in the
     * player's device panel; waits until the player shows it playing.
     */
    private static PlayerActivity sharedVideoOn(String tv) throws Exception {
        // mp4(600) gives a ten-minute header, which the duration checks of 600 rely on.
        PlayerActivity player = share("holiday.mp4", "video/mp4", mp4(600), tv);
        // the seek bar opens when the TV has started
        waitFor(() -> player.findViewById(R.id.pc_seek_bar).isEnabled() ? true : null);
        return player;
    }

    /**
     * Shares a file of Movies/ as another app does, and chooses the TV (unless null) in the
     * player's device panel (the first-use hint is dismissed).
     */
    private static PlayerActivity share(String name, String type, byte[] content, String tv) throws Exception {
        // The file goes in Movies/ under external storage, and mkdirs creates that folder if it is
        // not there yet.
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), content);
        // setClass sends the shared file straight to MainActivity.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // The service is started only when the application does not hold one yet.
        if (AmsApplication.getApplication().getSharingService() == null) {
            AppHost.startService();
        }
        Activity screen = AppHost.next(main);
        // If the started screen is not a player, the failure message names what it is.
        assertTrue(String.valueOf(screen), screen instanceof PlayerActivity);
        PlayerActivity player = (PlayerActivity) screen;
        if (tv != null) {
            PlayerTest.choose(player, tv);
        }
        return player;
    }

    /** A file with the movie header of an MP4 that lasts the seconds given. */
    private static byte[] mp4(int seconds) {
        // 24 bytes for ftyp plus 8 + 108 for moov and its mvhd, 140 bytes in all. allocate fills
        // with zeros, so any part of mvhd that is not written stays zero.
        ByteBuffer mp4 = ByteBuffer.allocate(24 + 8 + 108);
        mp4.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes());
        mp4.putInt(8 + 108).put("moov".getBytes());
        // After mvhd's size and type come version and flags, then creation and modification time
        // (all zeros), a timescale of 1000 units per second, and a duration of seconds*1000. For
        // mp4(600) that is 600000 units, or 600 s.
        mp4.putInt(108).put("mvhd".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000)
                .putInt(0x10000).putShort((short) 0x100);
        // array() returns the whole backing array, including the zero tail.
        return mp4.array();
    }

    private static List<String> rows(ListView list, int textId) {
        List<String> shown = new ArrayList<>();
        // Gives an empty list while the ListView or its adapter is not there yet, so waitFor keeps
        // going.
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each row is built with no recycled view, so rows that are not on screen are read
                // too. Each row must hold a TextView with textId.
                View row = list.getAdapter().getView(i, null, list);
                shown.add(((TextView) row.findViewById(textId)).getText().toString());
            }
        }
        return shown;
    }

    /** The player's error alert (not its waiting message) shows within that many seconds. */
    private static void assertErrorShown(PlayerActivity player, int seconds) throws InterruptedException {
        String error = player.getString(R.string.lstr_player_error_message);
        waitFor(() -> {
            // Only an AlertDialog that is showing with exactly the error text counts. Any other
            // latest dialog makes the check return null.
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && error.equals(shadowOf((AlertDialog) d).getMessage().toString()) ? true : null;
        }, seconds);
    }

    /** Lets the screens work until the condition gives a value; fails after 20 seconds. */
    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        // 20 s means 200 rounds of the loop below.
        return waitFor(condition, 20);
    }

    private static <T> T waitFor(Supplier<T> condition, int seconds) throws InterruptedException {
        // Each of seconds*10 rounds idles, checks and then sleeps 100 ms. Idling comes before the
        // check so that posted work is seen by it.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        // The sleep after the last round is followed by no further check before this failure.
        throw new AssertionError("not reached within " + seconds + " s");
    }
}
