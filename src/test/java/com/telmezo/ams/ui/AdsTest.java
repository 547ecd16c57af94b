/*
 * Robolectric tests of the ads around playback. setUp gives each media source a fake duration, 15
 * s for the ad file and 60 s for anything else, and records every MediaPlayer the app creates in
 * the static created list. The pre-roll test expects the ad as the first player and the item as
 * the second once the ad has run out. It then reads back from the gateway's request log which
 * channel the ad was asked for and which tracking events were sent. The banner test checks that an
 * empty ad view leaves the channel's list loading normally.
 */
package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.until;
import static com.telmezo.ams.ui.BrowseTest.text;
import static com.telmezo.ams.ui.PlayerTest.choose;
import static com.telmezo.ams.ui.PlayerTest.playerFor;
import static com.telmezo.ams.ui.PlayerTest.stream;
import static com.telmezo.ams.ui.PlayerTest.surfaceReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.stubs.GatewayStandIn;
import com.google.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Ads around playing: the gateway's VAST pre-roll before a channel's item, the AdMob banner.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Static so the create listener lambda can fill it; setUp clears it, so index 0 is always this
     * test's first player.
     */
    private static final List<MediaPlayer> created = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Must run before the lines below, which read the gateway's port to build the ad's URL.
        AppHost.configure();
        created.clear();
        // the phone's media framework: the ad runs 15 s, anything else a minute
        String ad = "http://127.0.0.1:" + AppHost.gateway().getPort() + "/static/ad-coffee.mp4";
        // MediaInfo takes the duration in ms and the prepare delay; a delay of 0 lets prepare
        // finish at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(ad)) ? 15000 : 60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
    }

    @Test
    public void theGatewaysPreRollPlaysBeforeTheItem() throws Exception {
        // The second argument is passed to PlayerTest.playerFor as it stands.
        PlayerActivity player = playerFor("News Now", 0);
        // Picks the phone as the playback device, so playback runs on MediaPlayer instances that
        // the create listener records.
        choose(player, player.getString(R.string.lstr_device_type_my_phone_title));
        surfaceReady(player);
        // The ad's player is created first, so the wait is on index 0.
        until(() -> !created.isEmpty() && created.get(0).isPlaying());
        // the ad of the wrapper's inline VAST, counted down in the title
        assertEquals(DataSource.toDataSource("http://127.0.0.1:" + AppHost.gateway().getPort() + "/static/ad-coffee.mp4"),
                shadowOf(created.get(0)).getDataSource());
        // At 5 s the 15 s ad is still running, so the title must start with the ad label, with the
        // countdown after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(text(player, R.id.thumbNailTitle), text(player, R.id.thumbNailTitle).startsWith(player.getString(R.string.lstr_ad_title)));

        // when it ends, the item plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // After 5 s + 11 s = 16 s the 15 s ad has ended, so a second player, for the item, must
        // exist and be playing.
        until(() -> created.size() == 2 && created.get(1).isPlaying());
        assertEquals(DataSource.toDataSource(stream("nn1")), shadowOf(created.get(1)).getDataSource());
        assertEquals("Harbour Storm Update", text(player, R.id.thumbNailTitle));
        // the ad was asked for the channel, and the VAST's tracking heard from start to end
        until(() -> asked().contains("complete"));
        // An exact match: "2" is the channel id of the GetAd request, and the rest are the
        // tracking events in the order sent; any extra or missing event fails.
        assertEquals("[2, fullscreen, start, firstQuartile, complete]", asked().toString());
    }

    @Test
    public void theBannerNeverFillsAndTheChannelStillBrowses() throws Exception {
        RemoteSelectorV2 channel = (RemoteSelectorV2) BrowseTest.openChannel("Tube Clips");
        ListView list = (ListView) channel.findViewById(R.id.video_items);
        // Seven items show that browsing was not held up by the ad view.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        AdView banner = (AdView) channel.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // No child views means no ad was filled into the banner, though it stays visible.
        assertEquals(0, banner.getChildCount());
    }

    /** The channels ads were asked for and the tracking events heard, in order. */
    private static List<String> asked() {
        // Keeps the gateway's request order, so ad requests and tracking events interleave as they
        // were sent.
        List<String> asked = new ArrayList<>();
        try {
            for (GatewayStandIn.Request r : AppHost.gateway().getRequests()) {
                if ("GetAd".equals(r.action)) {
                    asked.add(r.params.get("channelId"));
                } else if (r.path.equals("/vast/track")) {
                    asked.add(r.params.get("e"));
                }
            }
        } catch (java.io.IOException e) {
            // Wrapped so the callers' until lambdas need not handle the checked IOException.
            throw new AssertionError(e);
        }
        return asked;
    }
}
