/*
 * Launches the TV troubleshooting wizard under Robolectric and checks the first four analytics
 * hits in order: three screen views and one renderer-selected event. setUp makes the GAv4 tag
 * loggable, so each hit the tracker would send appears in ShadowLog. hits() pulls those hit
 * strings out of the log, and assertHit checks that every expected field is a whole entry of one
 * hit.
 */
package com.telmezo.ams.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.ViewFlipper;

import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.ui.TroubleShootActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsUtilTest {

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        // as "adb shell setprop log.tag.GAv4 DEBUG": the dry-run tracker logs each hit it would send
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
    }

    @Test
    public void theTvWizardsScreensAndItsNoTvFoundEventReachTheTracker() throws Exception {
        AppHost.launch();
        TroubleShootActivity wizard = Robolectric.buildActivity(TroubleShootActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TroubleShootActivity.class)).setup().get();
        // Advances the main looper by twelve seconds of fake time, so posted and delayed UI steps
        // run before the flipper's displayed child is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(1, ((ViewFlipper) wizard.findViewById(R.id.trouble_shoot_flipper)).getDisplayedChild());

        // The index reads below need at least four hits, so the test waits for that count first.
        UiSteps.until(() -> hits().size() >= 4);
        List<String> hits = hits();
        assertHit(hits.get(0), "cd=TV Connect: Checking WiFi", "t=screenview");
        assertHit(hits.get(1), "cd=TV Connect: Searching", "t=screenview");
        assertHit(hits.get(2), "cd=TV Connect: Searching", "t=event", "ec=playback", "ea=Renderer Selected",
                "el=Why my TV is not found?", "cd9=Why my TV is not found?");
        assertHit(hits.get(3), "cd=TV Connect: No TV Found", "t=screenview");
    }

    private static void assertHit(String hit, String... fields) {
        for (String field : fields) {
            // Padding both sides makes a field match only a whole comma-separated entry. For
            // example, ", ea=Renderer," is not found in "..., ea=Renderer Selected, ...,", and the
            // leading ", " lets the first entry of a hit match as well.
            if (!(", " + hit + ",").contains(", " + field + ",")) {
                throw new AssertionError(field + " not in " + hit);
            }
        }
    }

    /** The hits the dry-run tracker would have sent, oldest first. */
    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // The marker is searched for anywhere in the message, so a prefix before it does no
            // harm; log lines without it are skipped.
            int at = item.msg.indexOf("Would have sent hit: ");
            if (at >= 0) {
                hits.add(item.msg.substring(at + "Would have sent hit: ".length()));
            }
        }
        return hits;
    }
}
