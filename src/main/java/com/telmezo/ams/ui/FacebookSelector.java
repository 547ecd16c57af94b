/*
 * Browses photo content behind a Facebook login, building on the RemoteSelector screen. onCreate
 * builds and opens a new publish session when no opened one exists. Its callback, like onResume,
 * goes through onSessionStateChange, which shows the logout button for an opened session and
 * finishes the screen when login failed or the session closed. When the login activity returns,
 * onActivityResult hands the result to the session. If the shared service has no children under
 * "19", it sends the token to the gateway and refreshes that service on a worker thread before
 * running the default filter. Scrolling to the end of the root list loads further pages while the
 * static totalFriends count says more remain.
 */
package com.telmezo.ams.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FacebookLoginUtil;
import com.telmezo.ams.facebook.FacebookUtil;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.StringUtil;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

public class FacebookSelector extends RemoteSelector {
	/**
	 * Request code set on the open request only when the static logout flag is set.
	 */
	public static int MANUAL_LOGOUT_ACTIVITY_CODE = 100;
	/**
	 * Set only by logout. Because it is static, it persists across later instances of this screen
	 * in the process, which then pass MANUAL_LOGOUT_ACTIVITY_CODE when opening a session.
	 */
	private static boolean logout = false;
	/**
	 * -1 means unknown: updateViews then reads it from the child count of the browser root, and
	 * onActivityResult resets it to -1. hasMore compares against it, so while it stays -1 no
	 * further page is loaded.
	 */
	public static int totalFriends = -1;

		@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session session = Session.getActiveSession();
        // A new session is built and opened only when none is opened; an already opened session
        // goes straight to showing the logout button below.
        if (session == null || !session.getState().isOpened()) {
        	if (findViewById(R.id.selector_no_items) != null) {
            findViewById(R.id.selector_no_items).setVisibility(View.GONE);
        	}
        	// Clearing the active session first lets the newly built one replace any closed or
        	// unopened session.
        	Session.setActiveSession(null);
        	session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
        	Session.setActiveSession(session);
        	Session.OpenRequest req = new Session.OpenRequest(this);
	    		req.setPermissions(FacebookLoginUtil.PERMISSIONS_NEW);
	    		req.setCallback(new Session.StatusCallback() {
	    			public void call(Session session, SessionState state, Exception exception) {
	    				onSessionStateChange(session, state, exception);
	    			}
				});
	    		// SSO_WITH_FALLBACK tries the installed app's login first and otherwise falls back
	    		// to a web dialog.
	    		req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
	    		if (logout) {
	    			req.setRequestCode(MANUAL_LOGOUT_ACTIVITY_CODE);
	    		}
	    		// Opening for publish starts the login activity, whose result comes back through
	    		// onActivityResult and must be forwarded to the session there.
	    		session.openForPublish(req);
        }
        // Re-read because the block above may have replaced the active session. The button shows
        // now only if the session is already opened; otherwise the state callback shows it later.
        session = Session.getActiveSession();
        if (session != null && session.getState().isOpened()) {
        	showLogoutButton();
        }
        // On screens that are not extra large, the search button and the bling image view are
        // hidden when the layout has them.
        if (!AmsApplication.isXLarge()) {
	        View v = findViewById(R.id.search_button);
	        if (v != null) {
	        	v.setVisibility(View.GONE);
	        }
	        v = findViewById(R.id.video_items_bling_iv);
	        if (v != null) {
	        	v.setVisibility(View.GONE);
	        }
        }
    }

		@Override
    protected void onResume() {
        super.onResume();
        // Re-applying the current state on resume covers changes made while paused: an opened
        // session shows the logout button, and a closed or failed one ends the screen.
        if (Session.getActiveSession() != null) {
            onSessionStateChange(Session.getActiveSession(), 
            		Session.getActiveSession().getState(), null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	@Override
	protected String getNoItemsText() {
		// Ids beginning with "FR_" get the no-albums message instead of the parent's text.
		if (browser.getCurrentId() != null && browser.getCurrentId().startsWith("FR_")) {
			return StringUtil.getString(R.string.lstr_facebook_no_albums_message);
		}
		return super.getNoItemsText();
	}

	/**
	 * Closes the session and clears its stored token, drops the cached user and clears the "19"
	 * remote service. A failure of the service call is logged, while an exception from the session
	 * step is swallowed.
	 */
	protected void logout() {
		try {
			if (Session.getActiveSession() != null) {
				Session.getActiveSession().closeAndClearTokenInformation();
			}
			FacebookLoginUtil.user = null;
			// Marks that the next session opened by this screen class uses
			// MANUAL_LOGOUT_ACTIVITY_CODE.
			logout = true;
			try {
				AmsApplication.getApplication().getSharingService()
					.clearRemoteService("19");
			} catch (Throwable ex) {
				Log.e("IMS:FacebookSelector", "error: " + ex.getMessage(), ex);
			}
		} catch (Exception ex) {}
	}

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                                                    Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Resetting the count and the server list makes updateViews re-read the friend count
            // after a new login.
            totalFriends = -1;
            if (serversListData != null) {
                    serversListData.clear();
            }
            final Session session = Session.getActiveSession();
            if (session != null) {
        		// The session needs this result to finish the login it started.
        		session.onActivityResult(this, requestCode, resultCode, data);
        	}
            boolean isFacebookDataLoaded = false;
            // The service counts as loaded only when its child count parses to a number above
            // zero; null, non-numeric text or a remote failure all count as not loaded. For
            // example, "0" gives false and "12" gives true.
            try {
                String childCount = AmsApplication.getApplication().getSharingService()
                        .getChildCount("19");
                if (childCount != null) {
                    isFacebookDataLoaded = (Integer.valueOf(childCount) > 0);                
                } else {
                    isFacebookDataLoaded = false;
                }
            } catch (NumberFormatException ex) {
                isFacebookDataLoaded = false;
            } catch (RemoteException ex) {
                isFacebookDataLoaded = false;
            }
            // Loading runs only for an opened session with nothing loaded yet, so returning with
            // data already present does not fetch again.
            if (session != null && session.getState().isOpened() && !isFacebookDataLoaded) {
            		if (findViewById(R.id.selector_no_items) != null) {
                    findViewById(R.id.selector_no_items).setVisibility(View.GONE);
            		}
                final ProgressDialog progressDialog = ProgressDialog.show(FacebookSelector.this, 
                        "", getText(R.string.lstr_please_wait_message),true, true);

                // The gateway notification and the service update block, so they run off the UI
                // thread. The filter, the dialog dismissal and the info dialog are then posted
                // back to the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        FacebookUtil.notifyGateway(session.getAccessToken());                                
                        try {
                            // A failure here is only logged, so a failed update still reaches the
                            // UI step below.
                            AmsApplication.getApplication().getSharingService()
                                    .updateRemoteService("19",
                                                    1, null);
                        } catch (Throwable ex) {
                            Log.e("IMS:RemoteContentFilter",
                                            "err: " + ex.getMessage(), ex);
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                executeDefaultFilter();
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception ex) {
                                	Log.w("IMS:FacebookSelector",
                                        "error: " + ex.getMessage(), ex);
                                }
                                FacebookUtil.showInfoDialog(FacebookSelector.this);
                            }                                
                        });
                    }
                }.start();
        }
    }

    @Override
    public void updateViews(boolean executeDefaultFilter) {
        super.updateViews(executeDefaultFilter);
        try {
        	// Read only while totalFriends is -1. A child count that is null or not a number
        	// throws from parseInt, leaves the value at -1 and is logged.
        	if (totalFriends == -1) {
	        	totalFriends = Integer.parseInt(AmsApplication.getApplication()
	                    .getSharingService().getChildCount(browser.getRootId()));                
        	}
        } catch (Exception ex) {
        	Log.w("IMS:FacebookSelector", "could not get child count", ex);
        }
    }

    @Override
    public void onClick(View v) {
    	// The logout button ends the session and finishes the screen; every other view goes to the
    	// parent handler.
    	if (v.getId() == R.id.button_fb_logout) {
			logout();
    		finish();
		} else {
    		super.onClick(v);
    	}
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
        if (view.getId() == R.id.selector_items) {
            // A next page is requested when the last row is visible, no load is running and
            // hasMore agrees. Setting loading before the call keeps repeated scroll events from
            // starting a second load.
            if (activeFilter != null && !activeFilter.isLoading() && 
                    firstVisibleItem + visibleItemCount >= totalItemCount 
                    && hasMore(totalItemCount)) {
                    activeFilter.setLoading(true);
                    loadNextPage(totalItemCount);
            }
        }
    }

    @Override
    protected boolean hasMore(int totalItemCount) {
            // More remain only while the filter is at its root and the friend count exceeds the
            // shown rows plus one. For example, totalFriends 50 with 20 rows gives 50 > 21, true;
            // with 49 rows, 50 > 50 is false.
            return (activeFilter != null &&
            		activeFilter.getCurrentId().equals(activeFilter.getRootId()) &&  
            		totalFriends > totalItemCount + 1);
    }

    /**
     * Asks the service to load the root starting at position startAt + 1, then fetches all root
     * items and appends only those from index startAt on, since earlier ones are already listed.
     * For example, startAt 20 with 35 returned items appends items 20 to 34.
     */
    protected void loadNextPage(final int startAt) {
            try {                    
                    final ProgressDialog pd =
                        ProgressDialog.show(this,
                                        StringUtil.getString(R.string.lstr_searching_message),
                                        StringUtil.getString(R.string.lstr_please_wait_message), true, true);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                AmsApplication.getApplication().getSharingService()
                                                .updateRemoteService(browser.getRootId(),
                                                                startAt + 1, null);
                                final ControllerItem[] items = AmsApplication.getApplication()
                                                .getSharingService().getItemsById(browser.getRootId(), false);
                                // data is changed on the UI thread, the same thread that then
                                // notifies the adapter.
                                runOnUiThread(new Runnable() {
                                        public void run() {
                                            for (int i = startAt; i < items.length; i++) {
                                                    data.add(items[i]);
                                            }
                                        }
                                });
                            } catch (Throwable ex) {
                                    Log.e("IMS:FacebookSelector", "err: " + ex.getMessage(), ex);
                            }
                            // Posted after the append, so the adapter refresh sees the new rows.
                            // It is also posted after a failure, so the dialog is dismissed.
                            runOnUiThread(new Runnable() {
                                    public void run() {
                                        ListView serversListView = (ListView)findViewById(R.id.selector_items);
                                        ((BaseAdapter)serversListView.getAdapter()).notifyDataSetChanged();
                                        try {
                                            pd.dismiss();
                                        } catch (Throwable ex) {
                                        }
                                    }
                            });
                            // Cleared on the worker thread even after a failure, so later
                            // scrolling can trigger another load.
                            activeFilter.setLoading(false);
                        }
                    }.start();
            } catch (Throwable t) {
            }
    }

    @Override
    protected String getContentType() {
        // Load only photos from Facebook
        return "image/jpeg";
    }

    @Override
    protected String getLabel() {
        return getString(R.string.lstr_facebook_friends);
    }

    @Override
    protected String getRootLevelInfo() {
    		return getString(R.string.lstr_facebook_choose_friend_message);
    }
    
    /**
     * Shared by the open-request callback and onResume. An opened state shows the logout button, a
     * failed login or a closed session finishes the screen, and other states change nothing.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (session != null && state.isOpened()) {
        		showLogoutButton();
        } else if (state.equals(SessionState.CLOSED_LOGIN_FAILED) || state.equals(SessionState.CLOSED)){
            finish();
        }
   }
    
    private void showLogoutButton() {
    	// Posted to the UI thread so callers on any thread can use it. The button also gets this
    	// activity as its click listener, and onClick then logs out.
    	runOnUiThread(new Runnable() {
            public void run() {
            	View fbLogoutButton = findViewById(R.id.button_fb_logout);
            	if (fbLogoutButton != null) {
    	    		fbLogoutButton.setVisibility(View.VISIBLE);
    	    		fbLogoutButton.setOnClickListener(FacebookSelector.this);
    	    		if (gothic != null) {
    	    			((Button)fbLogoutButton).setTypeface(gothic);
    	    		}
            	}
            }}
    	);
    }
}
