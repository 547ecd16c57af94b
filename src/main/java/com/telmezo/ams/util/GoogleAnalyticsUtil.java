/*
 * Turns app actions such as sign-in, channel opening, renderer selection, playback start, search,
 * share and invites into Google Analytics event hits, plus screen-view hits through logAppView.
 * Each named event helper builds maps from custom dimension and metric indices to values, always
 * putting the Android ID in dimension 2, then hands category, action and label to logEvent.
 * logEvent copies everything into one EventBuilder and sends it through the application-wide
 * tracker from AmsApplication. Renderer and playback helpers resolve devices by UDN through the
 * sharing service to fill manufacturer (dimension 8) and model (dimension 9). When the tracker is
 * null, nothing is sent or logged.
 */
package com.telmezo.ams.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.ftug.SelectContentItem;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.service.data.AdItem;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.ui.DeviceListItem;
import com.telmezo.ams.upnp.Device;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Silences the lint hint to use SparseArray for the Integer-keyed HashMaps built throughout the
 * class.
 */
@SuppressLint("UseSparseArrays")
public class GoogleAnalyticsUtil {
    /**
     * A referrer URI carrying this query parameter makes logAppView parse campaign data from the
     * whole URL instead of recording a plain referral.
     */
    private final static String CAMPAIGN_SOURCE_PARAM = "utm_source";

    /**
     * GA Events
     */
    public static void logSignInWithFacebookEvent(Context context) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        // Sends no label, value or metrics; logEvent skips the null fields.
        logEvent(context, "user", "Sign In with Facebook", null, null, customDimentions, null);
    }

    public static void logWhereDoYouWantToStartEvent(Context context, SelectContentItem item) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));
        // Dimensions 3 and 4 take the chosen item's title and link; the title is also the event
        // label.
        customDimentions.put(3, item.getTitle());
        customDimentions.put(4, item.getLink());

        logEvent(context, "content", "Where Do You Want to Start?", item.getTitle(), null, customDimentions, null);
    }

    public static void logOpenChannelEvent(Context context, Channel ch) {
        // A null channel logs nothing; the channel's group, title and numeric id go to dimensions
        // 5 to 7, so channel id 42 is stored as the string "42".
        if (ch != null) {
            Map<Integer, String> customDimentions = new HashMap<>();
            String deviceId = getAndroidDeviceId(context);
            customDimentions.put(2, getAndroidDeviceId(context));
            customDimentions.put(5, ch.getGroupName());
            customDimentions.put(6, ch.getTitle());
            customDimentions.put(7, Integer.toString(ch.getChannelId()));

            logEvent(context, "content", "Open Channel", deviceId, null, customDimentions, null);
        }
    }

    public static void logTVFoundEvent(Context context, Device dev) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        // The hit goes out with the application context rather than the caller's. The label has no
        // space after the bracket: manufacturer M and model X give "[M]X", and a null model gives
        // "[M]".
        Context appContext = AmsApplication.getContext();
        logEvent(appContext, "system", "TV Found", "[" + dev.getManufacturer() + "]" + (dev.getModelName() == null ? "" : dev.getModelName()), null, customDimentions, null);
    }

    public static void logRendererSelectedEvent(Context context, DeviceListItem dev) {
        Map<Integer, String> customDimentions = new HashMap<>();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        customDimentions.put(2, deviceId);
        String label = null;
        String model = null;
        // Ids -3 and -4 use fixed text as both label and model; -5 leaves the label null, so the
        // final check sends nothing.
        if (dev.id == -3) {
            model = "Why my TV is not found?";
            label = model;

        } else if (dev.id == -4) {
            model = "My Device";
            label = model;

        } else if (dev.id == -5) {
            // Do nothing

        } else {
            // Any other id is resolved by UDN; if no device matches, the label stays null and no
            // event is sent.
            Device dev1 = AmsApplication.getApplication().getSharingService().getDeviceByUDN(dev.udn);
            if (dev1 != null) {
                // An AppleTV instance is reported as "AppleTV" even if it has a model name;
                // otherwise an empty model name leaves model null.
                if (dev1 instanceof AppleTV) {
                    model = "AppleTV";
                } else if (!TextUtils.isEmpty(dev1.getModelName())) {
                    model = dev1.getModelName();
                }
                // Manufacturer M with model X yields "[M] X"; without a model it is just "[M]".
                label = "[" + dev1.getManufacturer() + "]" + (model == null ? "" : " " + model);
                customDimentions.put(8, dev1.getManufacturer());
            }
        }

        // Dimension 9 is set only when a model is known, so dimension 8 can appear alone.
        if (label != null) {
            if (model != null) {
                customDimentions.put(9, model);
            }
            logEvent(context, "playback", "Renderer Selected", label, null, customDimentions, null);
        }
    }

    /**
     * Same event as the DeviceListItem overload, for a device already in hand; a null device is
     * logged like id -3, with the not-found text as label and model.
     */
    public static void logRendererSelectedEvent(Context context, Device dev) {
        Map<Integer, String> customDimentions = new HashMap<>();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        customDimentions.put(2, deviceId);
        String label = null;
        String model = null;
        if (dev != null) {
            if (dev instanceof AppleTV) {
                model = "AppleTV";
            } else if (!TextUtils.isEmpty(dev.getModelName())) {
                model = dev.getModelName();
            }
            label = "[" + dev.getManufacturer() + "]" + (model == null ? "" : " " + model);
            customDimentions.put(8, dev.getManufacturer());
        } else {
            model = "Why my TV is not found?";
            label = model;
        }

        if (label != null) {
            if (model != null) {
                customDimentions.put(9, model);
            }
            logEvent(context, "playback", "Renderer Selected", label, null, customDimentions, null);
        }
    }

    /**
     * Sends the same "Renderer Selected" event as a null-device selection, with the not-found text
     * as both label and dimension 9.
     */
    public static void logNoDeviceFoundEvent(Context context) {
        Map<Integer, String> customDimentions = new HashMap<>();
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        customDimentions.put(2, deviceId);
        customDimentions.put(9, "Why my TV is not found?");

        logEvent(context, "playback", "Renderer Selected", "Why my TV is not found?", null, customDimentions, null);
    }

    public static void logPlaybackEvent(Context context, DeviceListItem dev, FeedItem item, Channel ch) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        // Device dimensions are added only for renderer items. Here a non-empty model name wins
        // over the AppleTV fallback, the reverse of the renderer-selection events.
        if (dev.isRenderer()) {
            if (dev.id == -4) {
                customDimentions.put(9, "My Device");
            } else {
                Device dev1 = AmsApplication.getApplication().getSharingService().getDeviceByUDN(dev.udn);
                if (dev1 != null) {
                    customDimentions.put(8, dev1.getManufacturer());
                    if (!TextUtils.isEmpty(dev1.getModelName())) {
                        customDimentions.put(9, dev1.getModelName());
                    } else if (dev1 instanceof AppleTV) {
                        customDimentions.put(9, "AppleTV");
                    }
                }
            }
        }

        if (ch != null) {
            customDimentions.put(6, ch.getTitle());
            customDimentions.put(7, Integer.toString(ch.getChannelId()));
        }

        // For an ad, title, id and duration come from the non-ad item RemotePlayer reports as
        // currently playing; if that is null, dimensions 10 and 11 and metric 7 are left out.
        boolean isAd = item instanceof AdItem;
        if (isAd) {
            item = RemotePlayer.getCurrentPlayingNonAdMediaItem();
        }

        if (item != null) {
            customDimentions.put(10, item.getTitle());
            customDimentions.put(11, item.getId());
        }

        // Metric 1 counts one start, metric 2 carries the current Unix time in whole seconds as a
        // float, and metric 7 the item's duration as getDuration returns it.
        Map<Integer, Float> customMetrics = new HashMap<>();
        customMetrics.put(1, 1.0f);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        customMetrics.put(2, (float) seconds);
        if (item != null) {
            customMetrics.put(7, (float) item.getDuration());
        }

        // Ads add metric 3 and switch to the preroll category and action; both paths use the
        // channel title as label, or an empty string when there is no channel.
        if (isAd) {
            customMetrics.put(3, 1.0f);
            logEvent(context, "advertisement", "Preroll Started", ch == null ? "" : ch.getTitle(), null, customDimentions, customMetrics);
        } else {
            logEvent(context, "playback", "Video Started", ch == null ? "" : ch.getTitle(), null, customDimentions, customMetrics);
        }
    }

    /**
     * Unlike logPlaybackEvent, item must be non-null because its title, id and duration are read
     * unconditionally; a null device only drops dimensions 8 and 9. Id 17 titled T gives the label
     * "[17] T".
     */
    public static void logFirstVideoPlaybackEvent(Context context, Device dev, FeedItem item) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        if (dev != null) {
            customDimentions.put(8, dev.getManufacturer());
            if (!TextUtils.isEmpty(dev.getModelName())) {
                customDimentions.put(9, dev.getModelName());
            } else if (dev instanceof AppleTV) {
                customDimentions.put(9, "AppleTV");
            }
        }

        customDimentions.put(10, item.getTitle());
        customDimentions.put(11, item.getId());

        Map<Integer, Float> customMetrics = new HashMap<>();
        customMetrics.put(1, 1.0f);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        customMetrics.put(2, (float) seconds);
        customMetrics.put(7, (float) item.getDuration());

        logEvent(context, "playback", "TVConn: Play First Video", "[" + item.getId() + "] " + item.getTitle(), null, customDimentions, customMetrics);
    }

    public static void logSearchEvent(Context context, String searchString) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        Map<Integer, Float> customMetrics = new HashMap<>();
        // Metric 4 counts one search; the raw search text becomes the label.
        customMetrics.put(4, 1.0f);

        logEvent(context, "content", "Search", searchString, null, customDimentions, customMetrics);
    }

    public static void logShareEvent(Context context, String label) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        Map<Integer, Float> customMetrics = new HashMap<>();
        // Metric 5 counts one share.
        customMetrics.put(5, 1.0f);

        logEvent(context, "content", "Share", label, null, customDimentions, customMetrics);
    }

    public static void logInviteAFriendEvent(Context context, String label) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        Map<Integer, Float> customMetrics = new HashMap<>();
        // Metric 6 counts one invite.
        customMetrics.put(6, 1.0f);

        logEvent(context, "user", "Invite a Friend", label, null, customDimentions, customMetrics);
    }

    public static void logLogInWithEmailEvent(Context context) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        logEvent(context, "user", "Login with Email", null, null, customDimentions, null);
    }

    public static void logSignUpWithEmailEvent(Context context) {
        Map<Integer, String> customDimentions = new HashMap<>();
        customDimentions.put(2, getAndroidDeviceId(context));

        logEvent(context, "user", "Sign up with Email", null, null, customDimentions, null);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID; a few methods above make the same call inline.
     */
    private static String getAndroidDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Overload that leaves the tracker's screen name as it is.
     */
    public static void logEvent(Context context, String category, String action, String label, Long value, Map<Integer, String> customDimentions, Map<Integer, Float> customMetrics) {
        logEvent(context, category, action, label, value, customDimentions, customMetrics, null);
    }

    /**
     * Every event helper ends here. The tracker is fetched on each call; a custom screen name is
     * set on the tracker itself, so it also stays in effect for later hits on that tracker.
     */
    public static void logEvent(Context context, String category, String action, String label, Long value, Map<Integer, String> customDimentions, Map<Integer, Float> customMetrics, String customScreenName) {
        Tracker t = AmsApplication.getGATracker();
        if (t != null) {
            if (customScreenName != null) {
                t.setScreenName(customScreenName);
            }
            HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();
            if (category != null) {
                eb.setCategory(category);
            }
            if (action != null) {
                eb.setAction(action);
            }
            if (label != null) {
                eb.setLabel(label);
            }
            if (value != null) {
                eb.setValue(value);
            }
            // Each map entry becomes a custom dimension or metric under its integer index; a null
            // map adds none.
            if (customDimentions != null) {
                for (Integer dimentionId : customDimentions.keySet()) {
                    eb.setCustomDimension(dimentionId, customDimentions.get(dimentionId));
                }
            }
            if (customMetrics != null) {
                for (Integer metricId : customMetrics.keySet()) {
                    eb.setCustomMetric(metricId, customMetrics.get(metricId));
                }
            }
            t.send(eb.build());
            // The debug line shows only category, action, label and value, not dimensions or
            // metrics.
            Log.d("GoogleAnalytics", "Event [" + category + ", " + action + ", " + label + ", " + value + "]");
        }
    }

    public static void logAppView(Context context, String screenName, Map<Integer, String> customDimentions, Uri referrer) {
        Tracker t = AmsApplication.getGATracker();
        if (t != null) {
            // The screen name is set on the tracker, not the builder, so it applies to this hit
            // and to later ones.
            t.setScreenName(screenName);
            HitBuilders.AppViewBuilder eb = new HitBuilders.AppViewBuilder();
            if (customDimentions != null) {
                for (Integer dimentionId : customDimentions.keySet()) {
                    eb.setCustomDimension(dimentionId, customDimentions.get(dimentionId));
                }
            }
            // A referrer with utm_source is parsed into full campaign parameters; otherwise one
            // with an authority is recorded through the raw &cm and &cs fields as medium
            // "referral" with the authority as source; a referrer with neither adds nothing.
            if (referrer != null) {
                if (referrer.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
                    eb.setCampaignParamsFromUrl(referrer.toString());
                } else if (referrer.getAuthority() != null) {
                    eb.set("&cm", "referral");
                    eb.set("&cs", referrer.getAuthority());
                }
            }
            t.send(eb.build());
            Log.d("GoogleAnalytics", "AppView [" + screenName + "]");
        }
    }
}
