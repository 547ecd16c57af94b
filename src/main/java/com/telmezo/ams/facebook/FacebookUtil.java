/*
 * Facebook SDK helpers for a ControllerItem and the current Session: they load the profile name
 * and picture into views, share through the feed dialog, post a watch action, notify
 * RemoteGateway, and show a dialog after login. Sharing takes two steps. First a GetShortURLTask
 * shortens the item's page URL, then its callback builds dialog parameters from the item's source
 * and media types and opens the dialog. The profile load and the watch post need an open session,
 * while the feed dialog opens with or without one.
 */
package com.telmezo.ams.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.ui.FacebookSelector;
import com.telmezo.ams.ui.FacebookSettingsActivity;
import com.telmezo.ams.ui.GetShortURLTask;
import com.telmezo.ams.ui.URLShortenerListener;
import com.telmezo.ams.ui.xlarge.FacebookSettingsDialogActivity;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ShareUtils;
import com.facebook.GraphUser;
import com.facebook.ProfilePictureView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.URLEncoder;

public class FacebookUtil {

    private static final String SHARE_CHANNEL = "fb";

    /**
     * Does nothing unless the session is open. The me request runs asynchronously; when it returns
     * a user, the subtitle shows the name and the picture view gets the user id, and a null user
     * leaves both views unchanged.
     */
    public static void loadFacebookProfile(final TextView subtitle, final ProfilePictureView icon, final Activity context, Session session) {
        if (session != null && session.getState().isOpened()) {

            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        // Set connected user's username and profile picture
                        subtitle.setText(user.getName());
                        icon.setUserId(user.getId());
                    }
                }
            });
            Request.executeBatchAsync(request);
        }

    }

    /**
     * Shows the Facebook feed dialog for sharing the item
     * 
     * @param item
     */
    public static void facebookShareDialog(final ControllerItem item, final Activity context) {
        // Creates a new Facebook object for each share. The active session is attached only when
        // it is open; otherwise the dialog opens without one.
        final Facebook facebook = new Facebook(FacebookLoginUtil.APP_ID);

        final Session activeSession = Session.getActiveSession();
        if (activeSession != null && activeSession.isOpened()) {
            facebook.setSession(Session.getActiveSession());
        }

        // Get short URL for the item page
        final GetShortURLTask task = new GetShortURLTask(context, new URLShortenerListener() {

            @Override
            public void setShortURL(String url) {
                facebookShareDialog(facebook, item, context, url);
            }
        });

        // Shortening runs asynchronously, so the dialog opens only after the task calls
        // setShortURL with the result.
        task.execute(item.getPageUrl(), SHARE_CHANNEL);
    }

    private static void facebookShareDialog(final Facebook facebook, final ControllerItem item, final Activity context, final String shortUrl) {
        Bundle params = new Bundle();
        try {
            params = getParams(item, shortUrl);
        } catch (Exception e) {
            // Nothing to do. Just use an empty Bundle
        }

        facebook.dialog(context, "feed", params, new Facebook.DialogListener() {

            @Override
            public void onFacebookError(final FacebookError e) {
                // Both error callbacks post their toast through runOnUiThread, so the toast
                // appears on the UI thread whatever thread delivers the error.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

            }

            @Override
            public void onError(final DialogError e) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onComplete(Bundle values) {
                // Only a completed dialog reports the share; errors and cancels report nothing.
                ShareUtils.notifyGateway(item, SHARE_CHANNEL);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Adds message when getDefaultComment returns one. Only source type 2 adds more. An image
     * media type adds picture and caption, and a video media type adds the short URL as link plus
     * name, caption and the direct link as source. getMediaType must be non-null in that case, and
     * any other case yields at most the message.
     */
    private static Bundle getParams(final ControllerItem item, final String shortUrl) throws IOException {
        Bundle params = new Bundle();

        String defaultMessage = getDefaultComment(item);
        if (defaultMessage != null) {
            params.putString("message", defaultMessage);
        }

        if (item.getSourceType() == 2) {
            if (item.getMediaType().startsWith("image")) {

                // The gateway address and port 8080 in the resource are swapped for the content
                // host, so the picture URL is reachable from outside. For example,
                // "<gwip>:8080/a.jpg" becomes "content.telmezo.com/a.jpg".
                params.putString("picture", item.getResource().replace(NetworkUtil.getGWIP() + ":" + RemoteGateway.PORT, "content.telmezo.com"));
                params.putString("caption", "from " + item.getChannel().getTitle() + " via iMediaShare");

            }

            if (item.getMediaType().startsWith("video")) {

                params.putString("link", shortUrl);
                params.putString("name", item.getTitle());
                params.putString("caption", "from " + item.getChannel().getTitle() + " via iMediaShare");
                params.putString("source", item.getDirectLink());
            }
        }

        return params;
    }

    /**
     * Returns text in two cases only: source type 1 with an audio media type, and source type 2
     * from the channel whose code is f24. Every other case gives null.
     */
    private static String getDefaultComment(final ControllerItem item) {
        if (item.getSourceType() == 1) {
            if (item.getMediaType().startsWith("audio")) {
                // %1 becomes the description, or <Unknown Artist> when it is null, and %2 becomes
                // the title. With description A and title T the text reads Listening to A - T,
                // followed by the fixed suffix.
                return "Listening to %1 - %2 via iMediaShare".replace("%1", (item.getDescription() != null ? item.getDescription() : "<Unknown Artist>")).replace(
                        "%2", item.getTitle());
            }
        } else if (item.getSourceType() == 2) {
            // Try for France24
            if (item.getChannel().getCode().equals("f24")) {
                return "Watching " + item.getTitle() + " from France 24 via iMediaShare";
            }

        }
        return null;
    }

    public static void clear() {
        // Resets the friend count kept in FacebookSelector to -1 and clears nothing else.
        FacebookSelector.totalFriends = -1;
    }

    /**
     * @param ytId
     *            youtube video id
     * @param expiresIn
     *            expiry passed with the watch action
     */
    public static boolean publishOnTimeline(String ytId, int expiresIn) {
        // retrieve facebook shared pref
        SharedPreferences fbPrefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        // A missing preference counts as true, so posting stays on until the user turns it off.
        boolean isChecked = fbPrefs.getBoolean("fbPublishOnTimeline", true);
        // Returns false only when the preference is off. With no open session nothing is posted,
        // yet true is still returned.
        if (isChecked) {
            Session session = Session.getActiveSession();
            if (session != null && session.getState().isOpened()) {
                // ytId must be non-null. A trailing .mp4 is cut off, so abc.mp4 becomes abc before
                // it goes into the watch URL.
                if (ytId.endsWith(".mp4")) {
                    ytId = ytId.substring(0, ytId.length() - 4);
                }
                String imsMovie = "http://www.imediashare.tv/vid.php?url=" + URLEncoder.encode("http://www.youtube.com/watch?v=" + ytId);
                // The watch URL, the expiry and the access token all go into the query of the
                // Graph path; the post sends no parameter Bundle.
                String graphPath = "me/video.watches?video=" + imsMovie + "&expires_in=" + expiresIn + "&access_token=" + session.getAccessToken();

                Request request = Request.newPostRequest(session, graphPath, null, null);
                // Sent asynchronously with no callback, so a true return does not mean the post
                // succeeded.
                Request.executeBatchAsync(request);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Sets properties a, c and q to U, the channel tag fb and mv, then sends them through
     * RemoteGateway. Any exception from building or sending is swallowed, so callers get no sign
     * of failure.
     */
    public static void notifyGateway(String mv) {
        try {
            AmsProperties params = AmsProperties.getDefaultInstance();
            params.setProperty("a", "U");
            params.setProperty("c", SHARE_CHANNEL);
            params.setProperty("q", mv);
            RemoteGateway.send(params);
        } catch (Exception e) {
            // Nothing to do
        }
    }

    /**
     * Shows a dialog with information about Facebook integration of the app
     * 
     * @param context
     */
    public static void showInfoDialog(final Activity context) {
        // setCancelable(false) stops back and outside taps from closing the dialog, so one of its
        // two buttons must be used.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.lstr_facebook_login_success_title))
                .setMessage(context.getString(R.string.lstr_facebook_login_success_message))
                .setNegativeButton(context.getString(R.string.lstr_facebook_login_success_button1),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Show Facebook settings
                                Intent i;
                                // Extra-large screens get the dialog-styled settings activity, and
                                // other screens get FacebookSettingsActivity.
                                if (AmsApplication.isXLarge()) {
                                    i = new Intent(context, FacebookSettingsDialogActivity.class);
                                } else {
                                    i = new Intent(context, FacebookSettingsActivity.class);
                                }
                                context.startActivity(i);
                            }
                        })
                .setPositiveButton(context.getString(R.string.lstr_facebook_login_success_button2),
                        new DialogInterface.OnClickListener() {
                            /* Close the dialog */
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false).show();
    }
}
