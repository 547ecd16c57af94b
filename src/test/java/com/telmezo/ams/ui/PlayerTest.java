/*
 * Plays channel items through PlayerActivity under Robolectric, either on the phone, where
 * ShadowMediaPlayer replaces the platform player, or on a RendererStandIn whose transport state,
 * URI and position the tests poll. Items reach the player from a channel list (playerFor), from a
 * link opened with MainActivity, or from shared text. choose then picks the output device, and
 * phone playback also needs surfaceReady before the created MediaPlayer plays. created records the
 * player the framework builds, and stream gives the address each item is expected to play from.
 * The helpers are public or package-level so that MyNetworkTest can reuse choose.
 */
package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.until;
import static com.telmezo.ams.ui.BrowseTest.openChannel;
import static com.telmezo.ams.ui.BrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.MainActivity;
import com.telmezo.ams.R;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.stubs.RendererStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * An item of a channel played from the player screen: on the phone, on a TV.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * A one-slot array lets the create listener's lambda record the most recently created
     * MediaPlayer, which the phone tests then poll and inspect.
     */
    private static final MediaPlayer[] created = new MediaPlayer[1];
    /**
     * Started by the first setUp that finds it null; no tearDown stops it.
     */
    private static RendererStandIn tv;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        if (tv == null) {
            tv = new RendererStandIn("Study TV", "127.0.0.6");
            tv.start();
        }
        // the phone's media framework opens any stream: one minute long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
    }

    @Test
    public void anItemPlaysOnThePhone() throws Exception {
        PlayerActivity player = playerFor("Tube Clips", 1);
        choose(player, player.getString(R.string.lstr_device_type_my_phone_title));
        surfaceReady(player);
        // Waits for a player to exist and also be playing, because creation alone does not show
        // that the stream started.
        until(() -> created[0] != null && created[0].isPlaying());
        assertEquals("Dog Learns to Skate", text(player, R.id.thumbNailTitle));
        // Position 1 of Tube Clips is item tc2, titled Dog Learns to Skate; the TV tests show that
        // position 0 is tc1.
        assertEquals(DataSource.toDataSource(stream("tc2")), shadowOf(created[0]).getDataSource());
    }

    @Test
    public void onTheTvTheItemPlaysPausesSeeksAndStopsFromThePlayer() throws Exception {
        PlayerActivity player = playerFor("Tube Clips", 0);
        choose(player, "Study TV");
        until(() -> "PLAYING".equals(tv.getTransportState()));
        assertEquals(stream("tc1"), tv.getUri());

        seek(player, 20);
        until(() -> tv.getPosition() >= 20);

        tapPlayingItem(player);
        until(() -> "PAUSED_PLAYBACK".equals(tv.getTransportState()));
        // After the seek to second 20, the pause must land before second 25, so playback may not
        // run on far past the seek.
        assertTrue(tv.getPosition() < 25);

        // Closing the player must also stop the TV, not just finish the screen.
        player.findViewById(R.id.pc_close).performClick();
        until(() -> "STOPPED".equals(tv.getTransportState()));
        assertTrue(player.isFinishing());
    }

    @Test
    public void anotherItemTappedInThePlayerPlaysOnTheTv() throws Exception {
        PlayerActivity player = playerFor("Tube Clips", 0);
        choose(player, "Study TV");
        String first = stream("tc1");
        // Waiting for both the first URI and PLAYING keeps the later switch to the second item
        // apart from the first item still starting.
        until(() -> first.equals(tv.getUri()) && "PLAYING".equals(tv.getTransportState()));

        String second = stream("tc2");
        Gallery items = (Gallery) player.findViewById(R.id.thumbNailImage);
        // Taps row 1 of the player's own gallery, not of the channel list.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        until(() -> second.equals(tv.getUri()) && "PLAYING".equals(tv.getTransportState()));
        assertEquals("Dog Learns to Skate", text(player, R.id.thumbNailTitle));

        // once the player has heard it play, tapped again it pauses, and closing the player then
        // stops the TV
        until(() -> RemotePlayer.getInstance().isPlaying());
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        until(() -> "PAUSED_PLAYBACK".equals(tv.getTransportState()));
        player.findViewById(R.id.pc_close).performClick();
        until(() -> "STOPPED".equals(tv.getTransportState()));
    }

    @Test
    public void aLinkOpenedWithTheAppPlaysInThePlayer() throws Exception {
        String link = stream("tc3");
        // The link is URL-encoded into the url parameter so that its colon, slashes and port
        // survive as one value; the content type goes in ct.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("ims://play?url=" + Uri.encode(link) + "&ct=video/mp4"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // The service is started before the next screen is looked for.
        AppHost.startService();
        Activity screen = AppHost.next(main);
        assertTrue(String.valueOf(screen), screen instanceof PlayerActivity);
        PlayerActivity player = (PlayerActivity) screen;
        // The expected title is tc3, the link's file name without its .mp4 ending.
        assertEquals("tc3", text(player, R.id.thumbNailTitle));

        choose(player, player.getString(R.string.lstr_device_type_my_phone_title));
        surfaceReady(player);
        until(() -> created[0] != null && created[0].isPlaying());
        assertEquals(DataSource.toDataSource(link), shadowOf(created[0]).getDataSource());
    }

    @Test
    public void aYouTubeLinkSharedAsTextPlaysThatVideo() throws Exception {
        // The watch link carries the id ytClip01, and the expected stream below uses that same id
        // as its item.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=ytClip01")
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        AppHost.startService();
        PlayerActivity player = (PlayerActivity) AppHost.next(main);
        choose(player, player.getString(R.string.lstr_device_type_my_phone_title));
        surfaceReady(player);
        until(() -> created[0] != null && created[0].isPlaying());
        // the video's direct address, from the gateway's formulas
        assertEquals(DataSource.toDataSource(stream("ytClip01")), shadowOf(created[0]).getDataSource());
    }

    // ---------------------------------------------------------------------------------------

    /** Where the gateway stand-in serves the item's stream. */
    public static String stream(String itemId) throws Exception {
        // For item tc1 the result is the loopback host on the gateway's port, followed by
        // /static/tc1.mp4. The port is read on every call rather than kept.
        return "http://127.0.0.1:" + AppHost.gateway().getPort() + "/static/" + itemId + ".mp4";
    }

    /** The user drags the time line to that second, once the player allows it. */
    public static void seek(PlayerActivity player, int second) throws Exception {
        SeekBar timeline = (SeekBar) player.findViewById(R.id.pc_seek_bar);
        // The drag is made only once the seek bar is enabled.
        until(timeline::isEnabled);
        // setProgress alone reports no user drag, so the start and stop tracking callbacks are
        // called by hand around it, in the order a real drag produces them.
        player.onStartTrackingTouch(timeline);
        timeline.setProgress(second);
        player.onStopTrackingTouch(timeline);
    }

    /** The user taps the playing item: it pauses, or plays on when paused. */
    public static void tapPlayingItem(PlayerActivity player) {
        Gallery items = (Gallery) player.findViewById(R.id.thumbNailImage);
        // The gallery's selected view and position stand for the playing item; the id argument is
        // 0.
        items.performItemClick(items.getSelectedView(), items.getSelectedItemPosition(), 0);
    }

    /** Opens the channel and taps its item at that position; the player opens. */
    public static PlayerActivity playerFor(String channelTitle, int position) throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) openChannel(channelTitle);
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        // Waits for at least position + 1 rows, so position 1 needs two items loaded.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return (PlayerActivity) AppHost.next(channel);
    }

    /** Chooses the device of that name in the player's device panel and dismisses the first-use hint. */
    public static void choose(PlayerActivity player, String name) throws Exception {
        ListView devices = (ListView) player.findViewById(R.id.renderers);
        // A one-slot holder lets the polling lambda report the row, with -1 meaning not found yet.
        // The loop does not stop at a match, so with duplicate names the last row wins.
        int[] row = { -1 };
        until(() -> {
            for (int i = 0; devices.getAdapter() != null && i < devices.getAdapter().getCount(); i++) {
                if (name.equals(((IconedListItem) devices.getAdapter().getItem(i)).text)) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        devices.performItemClick(devices.getAdapter().getView(row[0], null, devices), row[0], row[0]);
        // Running the main looper lets the work posted by the selection show the first-use hint
        // before it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog hint = ShadowDialog.getLatestDialog();
        // getLatestDialog can return an older or closed dialog, so the hint is dismissed only when
        // it is showing and has a dismiss_text view.
        if (hint != null && hint.isShowing() && hint.findViewById(R.id.dismiss_text) != null) {
            hint.findViewById(R.id.dismiss_text).performClick();
        }
    }

    /** The platform creates the video surface once it is shown. */
    static void surfaceReady(PlayerActivity player) {
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface1);
        // Robolectric's fake surface holder never creates the surface by itself, so each
        // registered callback is told that it was created. The phone tests call this before
        // waiting for playback.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }
}
