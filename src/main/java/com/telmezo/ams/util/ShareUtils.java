package com.telmezo.ams.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FacebookUtil;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.ui.GetShortURLTask;
import com.telmezo.ams.ui.URLShortenerListener;
import com.telmezo.ams.ui.view.ShareOptionsAdapter;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sharing an item on Twitter, Facebook or by e-mail, and telling the gateway about a share.
 */
public class ShareUtils {
    private static final String TAG = "ShareUtils";

    /** Share channel codes sent to the gateway. */
    private static final String SHARE_CHANNEL_TWITTER = "tw";
    private static final String SHARE_CHANNEL_EMAIL = "email";

    private static final String TWEET_URL = "https://twitter.com/intent/tweet?text=";

    /** Rows of ShareOptionsAdapter. */
    private static final int OPTION_TWITTER = 0;
    private static final int OPTION_FACEBOOK = 1;
    private static final int OPTION_EMAIL = 2;

    /**
     * Links (YouTube ids) already posted on the user's timeline in this process, so each is posted
     * once.
     */
    public static final Set<String> sharedUrls = Collections.synchronizedSet(new HashSet<String>());

    private ShareUtils() {
    }

    /**
     * Asks where to share the item (Twitter, Facebook, e-mail) and shares it there. A null item
     * does nothing.
     */
    public static void openShareDialog(final Activity activity, final ControllerItem item) {
        if (activity == null || item == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.lstr_share_title))
                .setAdapter(new ShareOptionsAdapter(activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                        case OPTION_TWITTER:
                            shareWithShortLink(activity, item, SHARE_CHANNEL_TWITTER);
                            break;
                        case OPTION_FACEBOOK:
                            // Reports to the gateway itself once the post is made.
                            FacebookUtil.facebookShareDialog(item, activity);
                            break;
                        case OPTION_EMAIL:
                            shareWithShortLink(activity, item, SHARE_CHANNEL_EMAIL);
                            break;
                        default:
                            break;
                        }
                    }
                })
                .show();
    }

    /**
     * Gets a short link of the item's page from the gateway, then hands the share to the app that
     * takes it (browser for Twitter, mail app for e-mail) and reports the share.
     */
    private static void shareWithShortLink(final Activity activity, final ControllerItem item,
            final String shareChannel) {
        String link = getLink(item);
        if (link == null) {
            startShare(activity, item, shareChannel, null);
            return;
        }
        new GetShortURLTask(activity, new URLShortenerListener() {
            @Override
            public void setShortURL(String url) {
                startShare(activity, item, shareChannel, url);
            }
        }).execute(link, shareChannel);
    }

    private static void startShare(Activity activity, ControllerItem item, String shareChannel, String link) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String title = item.getTitle() == null ? "" : item.getTitle();
        Intent intent;
        if (SHARE_CHANNEL_TWITTER.equals(shareChannel)) {
            String text = link == null ? title : (title + " " + link).trim();
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TWEET_URL + StringUtil.urlEncode(text)));
        } else {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.lstr_share_email_subject, title));
            send.putExtra(Intent.EXTRA_TEXT,
                    activity.getString(R.string.lstr_share_email_text, title, link == null ? "" : link));
            intent = Intent.createChooser(send, activity.getString(R.string.lstr_share_title));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + intent, e);
            Toast.makeText(activity, activity.getString(R.string.lstr_share_no_app_message), Toast.LENGTH_SHORT).show();
            return;
        }
        notifyGateway(item, shareChannel);
    }

    /**
     * The link to share: the item's web page, else its original URL; null if it has neither.
     */
    private static String getLink(ControllerItem item) {
        if (item.getPageUrl() != null && item.getPageUrl().length() > 0) {
            return item.getPageUrl();
        }
        if (item.getOriginalUrl() != null && item.getOriginalUrl().length() > 0) {
            return item.getOriginalUrl();
        }
        return null;
    }

    /**
     * Tells the gateway, in the background, that the item was shared on the share channel
     * ("fb", "tw", "email"): action SHARE_CONTENT with the item's channel code and link.
     */
    public static void notifyGateway(ControllerItem item, String shareChannel) {
        if (item == null) {
            return;
        }
        AmsProperties params = AmsProperties.getInstance(RemoteGateway.Action.SHARE_CONTENT);
        params.setProperty(RemoteGateway.Parameter.SHARE_CHANNEL, shareChannel);
        if (item.getChannel() != null && item.getChannel().getCode() != null) {
            params.setProperty(RemoteGateway.Parameter.CHANNEL, item.getChannel().getCode());
        }
        String link = getLink(item);
        if (link != null) {
            params.setProperty(RemoteGateway.Parameter.URL, link);
        }
        send(params);
    }

    /**
     * Tells the gateway, in the background, that the item was shared on the share channel: action
     * SHARE_CONTENT with the item's channel id and link.
     */
    public static void notifyGateway(FeedItem item, String shareChannel) {
        if (item == null) {
            return;
        }
        AmsProperties params = AmsProperties.getInstance(RemoteGateway.Action.SHARE_CONTENT);
        params.setProperty(RemoteGateway.Parameter.SHARE_CHANNEL, shareChannel);
        params.setProperty(RemoteGateway.Parameter.CHANNEL_ID, String.valueOf(item.getChannelId()));
        String link = item.getPageUrl() != null ? item.getPageUrl() : item.getUrl();
        if (link != null) {
            params.setProperty(RemoteGateway.Parameter.URL, link);
        }
        send(params);
    }

    private static void send(final AmsProperties params) {
        new Thread("ShareUtils.notifyGateway") {
            @Override
            public void run() {
                try {
                    RemoteGateway.send(params);
                } catch (Exception e) {
                    Log.w(TAG, "Could not report the share", e);
                }
            }
        }.start();
    }
}
