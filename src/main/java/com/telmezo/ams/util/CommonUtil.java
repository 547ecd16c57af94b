package com.telmezo.ams.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telmezo.ams.service.RemoteGateway;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

/**
 * Small helpers shared by the screens.
 */
public class CommonUtil {

    private static final String TAG = "IMS:CommonUtil";
    private static final int SHORT_LINK_TIMEOUT = 10000;
    private static final Random RANDOM = new Random();

    /**
     * Density-independent pixels to pixels on this screen (1 dp is 1 px at 160 dpi).
     */
    public static float convertDpToPixel(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi / 160f;
        return dp * density;
    }

    /**
     * Shows a toast; from another thread it is posted to the main thread.
     */
    public static void showToast(final Context context, final String text, final int duration) {
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(show);
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * A random index from 0 to max (both included) that differs from current, for shuffle play.
     * A max of 0 or less gives 0; a current outside the range allows any index.
     */
    public static int nextRandom(int current, int max) {
        if (max <= 0) {
            return 0;
        }
        if (current < 0 || current > max) {
            return RANDOM.nextInt(max + 1);
        }
        // pick among the max other values, skipping current
        int pick = RANDOM.nextInt(max);
        return pick >= current ? pick + 1 : pick;
    }

    /**
     * What the activity's window shows now, as a bitmap, or null when the window has no size yet.
     */
    public static Bitmap takeScreenShot(Activity activity) {
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth();
        int height = root.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        return bitmap;
    }

    /**
     * A blurred copy of the bitmap: three passes of a horizontal and a vertical box blur of the
     * given radius, which come close to a Gaussian blur. The source is left as it is. A radius
     * below 1 gives null, as does a null source.
     */
    public static Bitmap fastblur(Bitmap source, int radius) {
        if (source == null || radius < 1) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from in to out. Each output pixel is
     * the mean of the pixels within radius on the line, the line's end pixels repeated outside.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius,
            boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[start + clamp(k, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                b += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    /**
     * Asks the gateway for a short link to the page (action O), to be shared on the given share
     * channel ("fb", "email"...). The answer body is the short link. When the gateway cannot be
     * reached or sends nothing, the page URL itself is returned. Makes a network request: call it
     * off the main thread.
     */
    public static String getShortLinkUrl(String url, String shareChannel) {
        if (url == null) {
            return null;
        }
        AmsProperties params = AmsProperties.getInstance(RemoteGateway.Action.GET_SHORT_LINK);
        params.setProperty(RemoteGateway.Parameter.URL, url);
        params.setProperty(RemoteGateway.Parameter.SHARE_CHANNEL, shareChannel);
        try {
            FlippsHttpResponse response = RemoteGateway.doGetRequest(RemoteGateway.appBase(), ".info", params, SHORT_LINK_TIMEOUT);
            if (response.getHttpCode() == HttpURLConnection.HTTP_OK && response.getBody() != null) {
                String shortUrl = new String(response.getBody(), "UTF-8").trim();
                if (shortUrl.length() > 0) {
                    return shortUrl;
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not get a short link for " + url, e);
        }
        return url;
    }

    /**
     * Sends a Google Analytics event (no custom dimensions or metrics).
     */
    public static void logGAEvent(Context context, String category, String action, String label,
            Long value) {
        GoogleAnalyticsUtil.logEvent(context, category, action, label, value, null, null);
    }

    /**
     * Whole hours from now until the given time (milliseconds since 1970), a started hour counting
     * as one: 90 minutes ahead gives 2. A time already past gives 0.
     */
    public static long calculateRemainingHoursTo(long timeMillis) {
        long remaining = timeMillis - System.currentTimeMillis();
        if (remaining <= 0) {
            return 0;
        }
        long hour = 60L * 60L * 1000L;
        return (remaining + hour - 1) / hour;
    }
}
