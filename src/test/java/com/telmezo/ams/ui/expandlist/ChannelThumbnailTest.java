/*
 * Tests that the channel icon on the home screen is fetched once and then read back from disk.
 * setUp marks the user guide as seen and builds the icon URL from the gateway's port. The test
 * launches the app, follows the guide's next intent into HomeActivity, and waits until the grid
 * shows the very bitmap BitmapHelper holds for that URL. Once home is stopped, the bitmap must be
 * gone from memory. After a restart the icon must show again with the gateway still having served
 * it only once, so the second showing comes from the wasp cache directory.
 */
package com.telmezo.ams.ui.expandlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.peltadex.wasp.BitmapHelper;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.UiSteps;
import com.telmezo.ams.stubs.GatewayStandIn;
import com.telmezo.ams.ui.HomeActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChannelThumbnailTest {

    private String iconUrl;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserGuideUsed", true).commit();
        iconUrl = "http://127.0.0.1:" + AppHost.gateway().getPort() + "/static/icon.png";
    }

    @Test
    public void aChannelIconIsFetchedOnceKeptOnDiskAndReadBackAfterHomeLeftMemory() throws Exception {
        // The count is taken before launch so that earlier requests are subtracted out below.
        int fetched = iconRequests();
        Activity guide = AppHost.next(AppHost.launch());
        Intent toHome = shadowOf(guide).getNextStartedActivity();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, toHome).setup();
        UiSteps.until(() -> showsCachedIcon(home.get()));
        assertEquals(1, iconRequests() - fetched);
        File cached = new File(home.get().getCacheDir(), "wasp");
        // The wasp folder under the cache directory must hold at least one file once the icon has
        // been shown.
        assertTrue(cached.list().length > 0);

        home.pause().stop();
        // Stopping home must drop the bitmap from BitmapHelper's memory, so the later showing
        // cannot come from memory.
        assertNull(BitmapHelper.getInstance().getBitmap(iconUrl));
        home.restart().resume();
        UiSteps.until(() -> showsCachedIcon(home.get()));
        // Still one fetch in all: the restarted screen got the icon without a new request.
        assertEquals(1, iconRequests() - fetched);
    }

    /** A channel slot of the list shows the bitmap the cache holds for the icon url. */
    private boolean showsCachedIcon(Activity home) {
        Bitmap cached = BitmapHelper.getInstance().getBitmap(iconUrl);
        return cached != null && shows(home.findViewById(R.id.gridview), cached);
    }

    private static boolean shows(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable();
            // Identity is compared with ==, not equals, so the view must show the exact bitmap the
            // cache returns.
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == bitmap;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), bitmap)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int iconRequests() throws Exception {
        int n = 0;
        for (GatewayStandIn.Request r : AppHost.gateway().getRequests()) {
            // Counts requests whose path is exactly the icon path. The constant is put first, so a
            // request with a null path counts as zero.
            n += "/static/icon.png".equals(r.path) ? 1 : 0;
        }
        return n;
    }
}
