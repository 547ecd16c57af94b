/*
 * Wraps the Facebook SDK's login, sharing and app invite flows in static helpers, with all session
 * state held by the SDK's current AccessToken and Profile. Sharing chains several asynchronous
 * steps: share starts a read-permission login if needed, then asks for publish permissions, then
 * shortens the item's page URL with GetShortURLTask, and only in that task's callback builds a
 * ShareLinkContent and shows the share dialog. Login and share results arrive through the
 * CallbackManager objects the caller passes in, which the caller has to feed with its activity
 * results. Logins reached through share and logouts are also reported to the remote gateway and
 * mark the sharing service's content dirty.
 */
package com.telmezo.ams.facebook;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.device.DIDLUtil;
import com.telmezo.ams.ui.GetShortURLTask;
import com.telmezo.ams.ui.URLShortenerListener;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.GoogleAnalyticsUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.ShareUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Set;

public class FacebookFacade {

	/**
	 * Asked for on every login started by login(); the double-brace initializer makes an anonymous
	 * ArrayList subclass, and the list itself stays mutable although the field is final.
	 */
	public static final ArrayList<String> PERMISSIONS_READ =
		new ArrayList<String>(){{
		add("public_profile");
		add("email");
		add("user_friends");
		add("read_stream");
		add("user_birthday");
		add("user_likes");
		add("user_videos");
		add("user_actions.video");
		add("user_posts");
	}};

	/**
	 * Compared with the token's granted permissions in requestPublishPermissions; any missing
	 * entry starts a new publish request.
	 */
	public static final ArrayList<String> PERMISSIONS_PUBLISH =
		new ArrayList<String>(){{
		add("publish_actions");
	}};

	public static boolean login(Activity context, CallbackManager callbackManager, FacebookCallback<LoginResult> loginCallback) {
		return login(context, callbackManager, loginCallback, false);
	}

	/**
	 * Returns true only when a login flow was started, in which case the outcome arrives later
	 * through loginCallback; false means a valid token already existed and the caller can go on at
	 * once.
	 */
	public static boolean login(Activity context, CallbackManager callbackManager, FacebookCallback<LoginResult> loginCallback, boolean forceLogout) {

		// If forceLogout is true the user will be required to re-login in order to
		// authorize the requested permissions below.
		if (forceLogout){
			// Logging out first makes isLoggedIn false below, so a login is always started when
			// forceLogout is true.
			LoginManager.getInstance().logOut();
		}

		boolean loginRequested = false;
		if(!isLoggedIn()) {
			// Registered before starting the login so the result routed through callbackManager
			// reaches loginCallback.
			LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
			LoginManager.getInstance().logInWithReadPermissions(context, PERMISSIONS_READ);

			loginRequested = true;
		}

		return loginRequested;
	}

	/**
	 * Returns null when no token exists; expiry is not checked here, so an expired token still
	 * yields its string.
	 */
	public static String getAccessToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null) {
			return null;
		}

		return accessToken.getToken();
	}

	/**
	 * As with login, the return value tells whether a flow was started: true when logged in but
	 * the token lacks a publish permission, false when not logged in or when all are granted. A
	 * null permission set counts as missing.
	 */
	public static boolean requestPublishPermissions(Activity context, CallbackManager callbackManager, FacebookCallback<LoginResult> loginCallback) {
		boolean publishPermissionsRequested = false;
		if(isLoggedIn()) {
			Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
			if (permissions == null || !permissions.containsAll(PERMISSIONS_PUBLISH)) {
				LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
				LoginManager.getInstance().logInWithPublishPermissions(context, PERMISSIONS_PUBLISH);
				publishPermissionsRequested = true;
			}
		}
		return publishPermissionsRequested;
	}

	/**
	 * Tells whether there is a current Facebook access token that has not expired.
	 * @return true if logged in with a non-expired access token
	 */
	public static boolean isLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null && !accessToken.isExpired()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loads the current Facebook profile (person)
	 */
	public static void loadFacebookProfile() {
		// A fetch starts only when no profile is cached; the fetch is asynchronous, so
		// getFacebookProfile may still return null right after this call.
		if (Profile.getCurrentProfile() == null) {
			Profile.fetchProfileForCurrentAccessToken();
		}
	}

	/**
	 * Returns the current Facebook profile (person).
	 * @return the current profile or null if none is loaded
	 */
	public static Profile getFacebookProfile() {
		return Profile.getCurrentProfile();
	}

	/**
	 * Two paths reach doShare: if login() started a login, the callback below continues after
	 * success; otherwise the block at the end shortens the URL straight away.
	 */
	public static void share(final FeedItem item, final Activity context, CallbackManager callbackManager, final CallbackManager shareCallbackManager) {
		boolean waitingForLogin = login(context, callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// 1. shorten URL
				// 2. do share

				// Ask for publish permissions if they have not been granted yet.
				boolean waitingForPermissions = requestPublishPermissions(context, callbackManager, this);

				if (!waitingForPermissions) {
					// Shorten URL to have a nicer looking message
					GetShortURLTask shortenUrlTask =
						new GetShortURLTask(context,
							new URLShortenerListener() {
								public void setShortURL(String shortUrl) {
									doShare(item, context, shortUrl, shareCallbackManager);
								}
							}
						);

						// The task receives the page URL and "fb"; doShare runs from setShortURL
						// once shortening finishes.
						shortenUrlTask.execute(new String[] { item.getPageUrl(), "fb" });

						SharingService sharingService = AmsApplication.getApplication().getSharingService();
						if(sharingService != null) {
							sharingService.markDirtyContent();
						}

						// Send the access token to the gateway.
						notifyGateway(getAccessToken());

						GoogleAnalyticsUtil.logSignInWithFacebookEvent(context);
				}
			}

			@Override
			public void onCancel() {
				// No need
			}

			@Override
			public void onError(FacebookException exception) {
				// Authorization failures show a localized message and other errors the SDK's own
				// message; runOnUiThread keeps the toast on the UI thread whichever thread runs
				// the callback.
				if (exception != null) {
					final String text;
					if (exception instanceof FacebookAuthorizationException) {
						text = context.getString(R.string.lstr_facebook_session_error_message);
					} else {
						text = exception.getMessage();
					}
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							CommonUtil.showToast(context, text, Toast.LENGTH_SHORT);
						}
					});
				}
			}

		});

		// Reached when a valid token already existed; on this path publish permissions are not
		// requested and the gateway is not notified.
		if (!waitingForLogin) {
			GetShortURLTask shortenUrlTask =
				new GetShortURLTask(context,
						new URLShortenerListener() {
					public void setShortURL(String shortUrl) {
						doShare(item, context, shortUrl, shareCallbackManager);
					}
				}
					);

			shortenUrlTask.execute(new String[] {item.getPageUrl(), "fb"});
		}
	}

	/**
	 * @param shareCallbackManager is needed to handle the event when the share has been completed sucessfully or it was canceled or there was an error.
	 */
	private static void doShare(final FeedItem item, final Activity context, String shortUrl, CallbackManager shareCallbackManager) {

		// Checks the token again because shortening ran asynchronously after login; without one, a
		// login-failed toast is shown and nothing is shared.
		if (!isLoggedIn()) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CommonUtil.showToast(context, context.getString(R.string.lstr_login_failed_message), Toast.LENGTH_SHORT);
				}
			});
		} else {
			ShareDialog shareDialog = new ShareDialog(context);
			shareDialog.registerCallback(shareCallbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					GoogleAnalyticsUtil.logShareEvent(context, "Facebook");
					// Only a completed share is reported to analytics and the gateway; a cancel
					// does nothing.
					ShareUtils.notifyGateway(item, "fb");
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException error) {
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonUtil.showToast(context, error.getMessage(), Toast.LENGTH_SHORT);
						}
					});
				}
			});

			// When the device cannot show a link share dialog, nothing is shown and no message is
			// given.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				shareDialog.show(getParams(item, shortUrl));
			}
		}
	}

	/**
	 * Fills the content by content type: an item whose type starts with "image" gets its transport
	 * URI as the image, one starting with "video" gets the short URL, title and thumbnail. The
	 * description from getDefaultComment is set first and then replaced by the channel attribution
	 * when the original channel is known; other types keep only the default comment.
	 */
	private static ShareLinkContent getParams(final FeedItem item, String shortUrl) {
		ShareLinkContent.Builder params = new ShareLinkContent.Builder();

		String comment = getDefaultComment(item);
		if (comment != null) {
			params.setContentDescription(comment);
		}

		Channel originalChannel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);

		if (item.getContentType().startsWith("image")) {
			String uri = DIDLUtil.getAVTransportURI(item, originalChannel, null, false);
			// The gateway's local address and app server port are replaced by a fixed public host
			// name, so the shared image link does not point at the local gateway.
			uri = uri.replace(NetworkUtil.getGWIP() + ":"
					+ RemoteGateway.appServerPort, "content.viewly.example");

			params.setImageUrl(Uri.parse(uri));
			if (originalChannel != null) {
				params.setContentDescription("from " + originalChannel.getTitle() + " via Viewly");
			}
		} 
		if (item.getContentType().startsWith("video")) {
			params.setContentUrl(Uri.parse(shortUrl));
			params.setContentTitle(item.getTitle());
			if (originalChannel != null) {
				params.setContentDescription("from " + originalChannel.getTitle() + " via Viewly");
			}
			
			if (item.getThumbnailUrl() != null) {
				params.setImageUrl(Uri.parse(item.getThumbnailUrl()));
			}
		}

		return params.build();
	}

	/**
	 * Returns a fixed sentence containing the item title only for items of source type 1 whose
	 * original channel has id 16; every other item gets null, which leaves the description unset
	 * in getParams.
	 */
	private static String getDefaultComment(FeedItem item) {
		if (item.getSourceType() == 1) {
			Channel originalChannel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);
			if (originalChannel != null && originalChannel.getChannelId() == 16) {
				return "Watching " + item.getTitle() + " from France 24 via Viewly";
			}
		}

		return null;
	}

	/**
	 * Sends a property set from AmsProperties.getInstance("U") with "c" set to "fb" and "q" to the
	 * token; any exception is caught and ignored, so a failure never reaches the caller.
	 */
	public static void notifyGateway(final String accessToken) {
		try {
			AmsProperties params = AmsProperties.getInstance("U");
			params.setProperty("c", "fb");
			params.setProperty("q", accessToken);
			RemoteGateway.send(params);
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing without a valid token; otherwise logs out of the SDK, tells a FacebookActivity
	 * context the session is CLOSED, notifies the gateway and marks shared content dirty.
	 */
	public static void logout(Context context) {
		if (isLoggedIn()) {
			LoginManager.getInstance().logOut();

			if (context instanceof FacebookActivity)
				((FacebookActivity) context)
				.onFBSessionStateChanged(FacebookActivity.SessionState.CLOSED);

			RemoteGateway.sendLogout();

			SharingService sharingService = AmsApplication.getApplication().getSharingService();
			if(sharingService != null) {
				sharingService.markDirtyContent();
			}
		}
	}

	public static void invite(final Activity context, CallbackManager callbackManager) {
		AppInviteContent.Builder content = new AppInviteContent.Builder();
		content.setApplinkUrl("https://fb.me/YOUR_APP_LINK_ID");
		
		FacebookCallback<AppInviteDialog.Result> appInviteCallback = new FacebookCallback<AppInviteDialog.Result>() {

			@Override
			public void onSuccess(AppInviteDialog.Result result) {
				// Notify the GA and the gateway that a request has been made.
				GoogleAnalyticsUtil.logInviteAFriendEvent(context, "Facebook");
				// Analytics and the gateway are notified before the confirmation toast is posted.
				RemoteGateway.sendInviteAFriend("fb");

				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonUtil.showToast(context, context.getString(R.string.lstr_invite_sent_message), Toast.LENGTH_SHORT);
					}
				});
			}

			@Override
			public void onCancel() {
				// Do absolutely nothing.
			}

			@Override
			public void onError(FacebookException exception) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonUtil.showToast(context, exception.getMessage(), Toast.LENGTH_SHORT);
					}
				});
			}
		};

		AppInviteDialog appInviteDialog = new AppInviteDialog(context);
		appInviteDialog.registerCallback(callbackManager, appInviteCallback);
		// When the invite dialog cannot be shown, the method returns without showing anything.
		if (AppInviteDialog.canShow()) {
			appInviteDialog.show(content.build());
		}
	}

}
