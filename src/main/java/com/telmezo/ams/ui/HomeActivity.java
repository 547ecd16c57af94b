/*
 * Runs the home screen and keeps its Facebook login state in step with the UI. Extra-large screens
 * get a sectioned grid and a slide-in settings list; other screens get an expandable channel list
 * whose expanded groups are saved on pause and restored on resume. onCreate restores, builds or
 * opens the active session, and onResume and onPause attach and detach one shared status callback
 * that feeds onSessionStateChange. Login results come back through onActivityResult, where the
 * request code picks the follow-up. Settings items are dispatched by position, and the positions
 * shift when a Wibi user is logged in.
 */
package com.telmezo.ams.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.action.CheckForUpdateAction;
import com.telmezo.ams.action.CheckRateItAction;
import com.telmezo.ams.action.ShowWhatsNewAction;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.facebook.FacebookLoginUtil;
import com.telmezo.ams.facebook.FacebookUtil;
import com.telmezo.ams.ui.expandlist.CustomExpandableListAdapter;
import com.telmezo.ams.ui.view.NonScrollableListView;
import com.telmezo.ams.ui.view.SectionedGridViewAdapter;
import com.telmezo.ams.ui.view.SettingsListAdapter;
import com.telmezo.ams.ui.xlarge.FacebookSettingsDialogActivity;
import com.telmezo.ams.ui.xlarge.UserGuideActivityXLarge;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.wibi.WibiSessionManager;
import com.facebook.GraphUser;
import com.facebook.ProfilePictureView;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapUtils;
import com.peltadex.wasp.CallbackBitmapObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class HomeActivity extends AmsActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Created anew in init() on every onResume, so it is null until the first resume;
     * ShowWhatsNewAction runs are posted to it.
     */
    private Handler mHandler;
    /**
     * Set only on non-extra-large screens and stays null otherwise, which is why
     * setListViewGroupIndicatorPosition checks it.
     */
    private ExpandableListView mListView;
    /**
     * Holds the last About dialog so onPause can dismiss it.
     */
    private Dialog dialog;
    /**
     * One callback instance is given to every open request and added and removed in onResume and
     * onPause, so removal matches the same object that was added.
     */
    private Session.StatusCallback sessionStatusCallback;

    static final String TAG = "HomeActivity";

    public static final int SETTINGS_ACTIVITY_REQUEST_CODE = 100;
    /**
     * Both login codes go to OpenRequest.setRequestCode and come back in onActivityResult, where
     * they decide what happens after a successful login.
     */
    public static final int LOGIN_REQUEST_FROM_SETTINS_ITEM = 1;
    public static final int LOGIN_REQUEST_FROM_FIRST_RUN = 2;
    /**
     * Boolean Intent extra read in onCreate; when true and no session is open, a login starts at
     * once with the first-run request code.
     */
    public static final String AUTO_LAUNCH_FACEBOOK_LOGIN = "autoLaunchFacebookLogin";
    public static final String LAUNCH_USERGUIDE = "launchUserGuide";
    /**
     * Used as both the preferences file name and the key inside it for the comma-separated
     * expanded group ids.
     */
    public static final String KEY_EXPANDABLE_SAVED_STATE = "KEY_EXPANDABLE_SAVED_STATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.main);
		// The permit-all thread policy, applied only above API level 9, lifts StrictMode checks
		// for work done on the main thread.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

        if (AmsApplication.isXLarge()) {
            getWindow().getAttributes().windowAnimations = R.style.AnimationSlideLeft;
        }

        FlurryAgent.setReportLocation(false);

        initNowPlayingButton();

        sessionStatusCallback = new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                onSessionStateChange(session, state, exception);
            }
        };

        // Session setup runs only when no session is active yet; an existing active session is
        // kept as it is.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                // Rebuilds the session from the bundle that onSaveInstanceState filled with
                // Session.saveSession.
                session =  Session.restoreSession(this, null, sessionStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
            }
            Session.setActiveSession(session);
            // A cached token (CREATED_TOKEN_LOADED) is opened for publish straight away, with SSO
            // and fallback, without a request code.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                Session.OpenRequest req = new Session.OpenRequest(this);
                req.setPermissions(FacebookLoginUtil.PERMISSIONS_NEW);
                req.setCallback(sessionStatusCallback);
                req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                session.openForPublish(req);
            }
            else if (getIntent().getBooleanExtra(HomeActivity.AUTO_LAUNCH_FACEBOOK_LOGIN, false) &&
                    !Session.getActiveSession().getState().isOpened()) {
                // Reached only when no cached token was loaded: the active session is dropped and
                // a fresh one opened with LOGIN_REQUEST_FROM_FIRST_RUN, so onActivityResult shows
                // the info dialog after login.
                Session.setActiveSession(null);                
                session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();                
                Session.setActiveSession(session);
                Session.OpenRequest req = new Session.OpenRequest(this);
                req.setPermissions(FacebookLoginUtil.PERMISSIONS_NEW);
                req.setCallback(sessionStatusCallback);
                req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                req.setRequestCode(HomeActivity.LOGIN_REQUEST_FROM_FIRST_RUN);
                session.openForPublish(req);
            }
        }

        // The same gridview id is a plain ListView with a sectioned adapter on extra-large layouts
        // and an ExpandableListView on the others.
        if (AmsApplication.isXLarge()) {
	        ListView gridview = (ListView) findViewById(R.id.gridview);
	        gridview.setAdapter(
	                new SectionedGridViewAdapter(
	                this,
	                getLayoutInflater(),
	                R.layout.grid_row,
	                R.id.grid_row_header,
	                R.id.grid_row_item_holder));
        }
        else {
            mListView = (ExpandableListView) findViewById(R.id.gridview);
            mListView.setAdapter(new CustomExpandableListAdapter(this));
        }

        if (AmsApplication.isXLarge()) {
	        // Setup the settings menu
	        ListView settings = (ListView) findViewById(R.id.settings_list);
	        settings.setAdapter(new SettingsListAdapter(this));
        }

        if (!AmsApplication.isXLarge()) {
            // Starts thumbnail precaching from channel index 0; only non-extra-large screens do
            // this.
            precacheChannelThumbnails(0);
        }
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The list's width and right edge are only known after layout, so indicator bounds are set
        // again here as well as in onResume.
        setListViewGroupIndicatorPosition();
    }

    /**
     * Puts the group indicator in the rightmost 35dp of the list. For example, a list 720px wide
     * at density 2 gives left = 720 - 70 = 650 and right = 720. API 18 and later use the relative
     * variant. The adapter is then refreshed so the rows are redrawn with the new bounds.
     */
    private void setListViewGroupIndicatorPosition() {        
        if (mListView != null) {
            if (android.os.Build.VERSION.SDK_INT < 18) {
                mListView.setIndicatorBounds(mListView.getRight() - (int)CommonUtil.convertDpToPixel(35, this),
                        mListView.getWidth());
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
            }
            else {
                mListView.setIndicatorBoundsRelative(mListView.getRight() - (int)CommonUtil.convertDpToPixel(35, this),
                        mListView.getWidth());
                ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts an analytics session with the application's key on each start and counts one page
        // view.
        FlurryAgent.onStartSession(this, AmsApplication.getFlurryKey());
        FlurryAgent.onPageView();
    }

    @Override
	protected void onStop() {
		super.onStop();
		// Empties the shared bitmap cache whenever the screen stops, so thumbnails load again on
		// return.
		BitmapHelper.getInstance().clearCache();
	}

    /**
     * Stores the ids of expanded groups as a comma-separated string, e.g. groups 0 and 3 expanded
     * gives "0,3" and none expanded gives "". With zero or one group nothing is written, and the
     * previous value stays.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveExpandedState() {
        // get group ids and state: whether the group is expanded        
        StringBuilder expandedIds = new StringBuilder();
        ExpandableListView list = (ExpandableListView)findViewById(R.id.gridview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        if (null != adapter) {
            int length = adapter.getGroupCount();
            if (0 == length) {
                return;
            }
            if (1 == length) {
                return;
            }
            for (int i = 0; i < length; i++) {
                if (list.isGroupExpanded(i)) {
                    expandedIds.append(Long.toString(adapter.getGroupId(i))).append(",");
                }
            }
            // Each id is appended with a trailing comma, so the last character is removed: "0,3,"
            // becomes "0,3".
            if (expandedIds.length() > 0) {
                int lastCharPos = expandedIds.length() - 1;
                if (expandedIds.length() > 0 && expandedIds.charAt(lastCharPos) == ',' ) {
                    expandedIds.deleteCharAt(lastCharPos);
                }
            }
            // Mode 0 is MODE_PRIVATE; commit writes synchronously before onPause returns.
            SharedPreferences prefs = getSharedPreferences(HomeActivity.KEY_EXPANDABLE_SAVED_STATE, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(HomeActivity.KEY_EXPANDABLE_SAVED_STATE, expandedIds.toString());
            editor.commit();
        }
    }

    /**
     * Three cases apply. If no string was saved, each group follows the adapter's server-side
     * expanded state, looked up by group name. A saved non-empty string expands exactly those ids
     * and collapses the rest, and a saved empty string collapses every group. Afterwards, if ids 0
     * and 1 were both saved and no other id was expanded, server state is applied again. So "0,1"
     * falls back to server state, while "0,1,4" is kept.
     */
    private void restoreExpandedState() {
        // get the group ids saved     
        List<String> expandedIds = null;
        String expandedIdsString = getSharedPreferences(HomeActivity.KEY_EXPANDABLE_SAVED_STATE, 0).getString(HomeActivity.KEY_EXPANDABLE_SAVED_STATE, null);
        if (expandedIdsString != null) {
            // split the saved ids if not empty                        
            if (expandedIdsString.length() > 0 ) {
                // The pattern lets spaces around commas pass, so "0, 1" splits into "0" and "1".
                expandedIds = Arrays.asList(expandedIdsString.split("\\s*,\\s*"));
            }
            else {
                expandedIds = new ArrayList<String>();
            }                         
        }
        // for each group in listview           
        ExpandableListView list = (ExpandableListView)findViewById(R.id.gridview);
        // Called only on non-extra-large screens, where the adapter set in onCreate is a
        // CustomExpandableListAdapter.
        CustomExpandableListAdapter adapter = (CustomExpandableListAdapter)list.getExpandableListAdapter();
        if (null != adapter) {
            boolean onlyTheFirstTwoGroupsAreExpanded = true; 
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                long id = adapter.getGroupId(i);
                // if saved ids are present
                if (expandedIds != null) {
                    // expand the group if its id was saved, otherwise collapse it
                    if (expandedIds.contains(Long.toString(id))) {
                        list.expandGroup(i);
                        // Any expanded group with an id other than 0 or 1 shows the saved state is
                        // a real choice, which cancels the fallback below.
                        if (id != 0 && id != 1) {
                            onlyTheFirstTwoGroupsAreExpanded = false;
                        }
                    }
                    else {
                        list.collapseGroup(i);
                    }
                }
                else {
                    Map<String, Boolean> groupsExpandedState = adapter.getGroupsExpandedServerState();
                    String groupName = adapter.getGroupName(i);
                    if (groupsExpandedState.get(groupName)) {
                        list.expandGroup(i);
                    }
                    else {
                        list.collapseGroup(i);
                    }
                }
            }
            if (onlyTheFirstTwoGroupsAreExpanded && expandedIds != null && expandedIds.contains("0") && expandedIds.contains("1")) {
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    Map<String, Boolean> groupsExpandedState = adapter.getGroupsExpandedServerState();
                    String groupName = adapter.getGroupName(i);
                    if (groupsExpandedState.get(groupName)) {
                        list.expandGroup(i);
                    }
                    else {
                        list.collapseGroup(i);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Changes made while paused were not delivered because the callback was removed, so the UI
        // is synced with the current state right after it is re-added.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().addCallback(sessionStatusCallback);
            onSessionStateChange(Session.getActiveSession(), Session.getActiveSession().getState(), null);
        }

        // Runs on every resume, so the update and rate checks start again each time on new
        // threads.
        init();

        ListView gridview = (ListView) findViewById(R.id.gridview);
        if (gridview != null)
            gridview.setOnItemClickListener(this);
        if (AmsApplication.isXLarge()) {
	        ListView settings = (ListView) findViewById(R.id.settings_list);
	        settings.setOnItemClickListener(this);
        }

        // The warning is only hidden here, never shown, so it stays visible only when the
        // connection is not WiFi.
        if (NetworkUtil.ConnectionType.WIFI.equals(NetworkUtil.getConnectionType())) {
            findViewById(R.id.nowifi_warning).setVisibility(View.GONE);
        }
        if (!AmsApplication.isXLarge()) {
            // The saved expansion is applied before the indicator bounds are refreshed.
            restoreExpandedState();
            setListViewGroupIndicatorPosition();            
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Pairs with Session.restoreSession in onCreate, which rebuilds the session after the
        // activity is recreated.
        Session.saveSession(session, outState);
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause stops the About dialog outliving the window it was attached to.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().removeCallback(sessionStatusCallback);
        }
        if (!AmsApplication.isXLarge()) {
            // Every pause writes the expansion state that the next onResume reads back.
            saveExpandedState();
        }
    }

	/**
	 * Each of the two check actions runs on its own thread. Click listeners are set only for the
	 * views this layout contains.
	 */
	private void init() {
		mHandler = new Handler();

		CheckForUpdateAction checker = new CheckForUpdateAction(this);
		new Thread(checker).start();

		CheckRateItAction checkRate = new CheckRateItAction(this);
		new Thread(checkRate).start();

        if (findViewById(R.id.ims_logo) != null) {
            findViewById(R.id.ims_logo).setOnClickListener(this);
        }
		if (findViewById(R.id.settings_button) != null) {
			findViewById(R.id.settings_button).setOnClickListener(this);
		}
	}

	/**
	 * A successful return from SettingsActivity that carries the handleFacebook extra goes to
	 * handleFBProfile. Every other result refreshes the grid, resets the friend count and is
	 * forwarded to the session so a pending login can finish. After that, an opened session's
	 * token is sent to the gateway and the request code picks the next step.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK &&
                data != null &&
                data.getStringExtra("handleFacebook").equals("handleFacebook")) {
            handleFBProfile();
        }
        else {
            ListView gridview = (ListView) this.findViewById(R.id.gridview);
            ((BaseAdapter)gridview.getAdapter()).notifyDataSetChanged();
            FacebookSelector.totalFriends = -1;
            Session session = Session.getActiveSession();
            if (session != null) {
                // Forwarding the result lets the Facebook session finish the login it started with
                // this request code.
                session.onActivityResult(this, requestCode, resultCode, data);
            }
            if (session != null && session.isOpened()) {                
                FacebookUtil.notifyGateway(session.getAccessToken());
                switch (requestCode) {
                    // A login started from the settings item continues to the Facebook settings
                    // screen, the dialog form on extra-large screens.
                    case LOGIN_REQUEST_FROM_SETTINS_ITEM:
                        Intent i = null;
                        if (AmsApplication.isXLarge()) {
                            i = new Intent(this, FacebookSettingsDialogActivity.class);
                        }
                        else {
                            i = new Intent(this, FacebookSettingsActivity.class);
                        }
                        // Open settings window
                        startActivity(i);
                        break;
                    // A first-run login shows the info dialog and refreshes the settings list so
                    // its Facebook row shows the new login.
                    case LOGIN_REQUEST_FROM_FIRST_RUN:
                        FacebookUtil.showInfoDialog(this);                                            
                        if (AmsApplication.isXLarge()) {
                            ListView settings = (ListView) findViewById(R.id.settings_list);
                            SettingsListAdapter listAdapter = (SettingsListAdapter)settings.getAdapter();
                            
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                }
            }                        
        }
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long arg3) {
		View settingsMenu;
		if (adapterView.getId() == R.id.settings_list) {
			switch (position) {
                case 0:
                    toggleSettingsMenu();
                    handleFBProfile();
                    break;
                case 1:
                    if (WibiSessionManager.isUserLoggenIn()) {
                        toggleSettingsMenu();
                        // The logout runs in the background: it closes the Wibi session and logs
                        // out the "wibisd" channel, ignoring a RemoteException. It then refreshes
                        // the settings list on the UI thread so the row set shrinks.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                WibiSessionManager.close(true);
                                try {
                                    AmsApplication.getApplication().getSharingService().logoutChannel("wibisd");
                                }
                                catch (RemoteException e) {}
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void param) {
                                ListView settings = (ListView) findViewById(R.id.settings_list);
                                SettingsListAdapter listAdapter = (SettingsListAdapter)settings.getAdapter();
                                if (listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }.execute();
                    }
                    else {
                        toggleSettingsMenu();
                        ShowWhatsNewAction action = new ShowWhatsNewAction(this);
                        // Posted through getHandler(), which init() has set by the time the screen
                        // is resumed and clickable.
                        getHandler().post(action);
                    }
                    break;

                case 2:
                    if (WibiSessionManager.isUserLoggenIn()) {
                        toggleSettingsMenu();
                        ShowWhatsNewAction action = new ShowWhatsNewAction(this);
                        getHandler().post(action);
                    }
                    else {
                        toggleSettingsMenu();                    
                        // Tooltips are re-enabled before the guide opens, so the overlays appear
                        // again.
                        enableTooltips();
                        showUserGuide();
                    }
                    break;
                case 3:
                    if (WibiSessionManager.isUserLoggenIn()) {                                                                                        
                        toggleSettingsMenu();
                        enableTooltips();
                        showUserGuide();
                    }
                    else {
                        toggleSettingsMenu();
                        showAbout();
                    }
                    break;
                case 4:
                    if (WibiSessionManager.isUserLoggenIn()) {
                        toggleSettingsMenu();
                        showAbout();
                    }
                    break;
            }
		} else if (adapterView.getId() == R.id.gridview) {
			settingsMenu = findViewById(R.id.settings_layout);
			if (settingsMenu != null && settingsMenu.getVisibility() == View.VISIBLE) {
				toggleSettingsMenu();
			}
		}		
	}

	private void showAbout() {
		LinearLayout layout = new LinearLayout(HomeActivity.this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView textView = new TextView(HomeActivity.this);
		textView.setPadding(15, 0, 15, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(params);
        if (AmsApplication.isPremium()) {
            textView.setText(Html.fromHtml(getString(R.string.lstr_settings_about_premium_text)));
        }
        else {
            textView.setText(Html.fromHtml(getString(R.string.lstr_settings_about_lite_text)));
        }

		TextView links = new TextView(HomeActivity.this);
		links.setLayoutParams(params);
		links.setPadding(0, 20, 0, 0);
		links.setGravity(Gravity.CENTER);
		links.setText(Html.fromHtml(getString(R.string.lstr_about_links)));

		TextView textView2 = new TextView(HomeActivity.this);
		textView2.setPadding(15, 25, 15, 0);
		textView2.setLayoutParams(params);
		textView2.setGravity(Gravity.CENTER);
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		StringBuilder str = new StringBuilder();
		str.append("Copyright &copy; 2010-").append(year).append(", Example Media Co");
		textView2.setText(Html.fromHtml(str.toString()));

		layout.addView(textView);
		layout.addView(links);
		layout.addView(textView2);

		dialog = new AlertDialog.Builder(HomeActivity.this).setTitle(
				getString(R.string.lstr_settings_about_title)).setView(layout).setCancelable(true)
				.show();
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		links.setMovementMethod(LinkMovementMethod.getInstance());
	}

    /**
     * With no connection it shows a toast and stops. With an opened session it goes straight to
     * the Facebook settings screen. Otherwise it replaces the active session with a fresh one and
     * opens it for publish with LOGIN_REQUEST_FROM_SETTINS_ITEM, so onActivityResult opens the
     * settings screen once login succeeds.
     */
    private void handleFBProfile() {
        if (!NetworkUtil.isOnlineNow()) {
            Toast.makeText(this, getString(R.string.lstr_no_internet_connection), Toast.LENGTH_LONG).show();            
            return;
        }
        Session session = Session.getActiveSession();
        Intent i;
        if (session != null && session.getState().isOpened()) {
            if (AmsApplication.isXLarge()) {
                i = new Intent(this, FacebookSettingsDialogActivity.class);
            }
            else {
                i = new Intent(this, FacebookSettingsActivity.class);
            }
            startActivity(i);
        }
        else {
            Session.setActiveSession(null);
            session = new Session.Builder(this).setApplicationId("YOUR_FACEBOOK_APP_ID").build();
            Session.setActiveSession(session);
            Session.OpenRequest req = new Session.OpenRequest(this);
            req.setPermissions(FacebookLoginUtil.PERMISSIONS_NEW);
            req.setCallback(sessionStatusCallback);
            req.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
            req.setRequestCode(HomeActivity.LOGIN_REQUEST_FROM_SETTINS_ITEM);
            session.openForPublish(req);
        }
    }

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.settings_button:
			if (AmsApplication.isXLarge()) {
				toggleSettingsMenu();
			}
            else {
				startSettingsActivity();
            }
			break;
		case R.id.ims_logo:
			if (AmsApplication.isXLarge()) {
				toggleSettingsMenu();
			}
			break;
		}
	}

	private void startSettingsActivity() {
		Intent intent = new Intent(this, SettingsActivity.class);
		// Started for a result so onActivityResult can spot the handleFacebook extra under
		// SETTINGS_ACTIVITY_REQUEST_CODE.
		startActivityForResult(intent, SETTINGS_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Flips the settings layout between GONE and VISIBLE, and any state other than GONE counts as
	 * shown. While the menu is visible, grid scrolling is off and the logo uses its active
	 * drawable. It does nothing when the layout has no settings layout.
	 */
	public void toggleSettingsMenu() {
		View layoutRoot = findViewById(R.id.settings_layout);

		if (layoutRoot != null) {
			if (layoutRoot.getVisibility() == View.GONE) {
				NonScrollableListView gridview = (NonScrollableListView) findViewById(R.id.gridview);				
				if (gridview != null) {
					gridview.setIsScrollEnabled(false);
                }
                layoutRoot.setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.ims_logo)).setImageResource(R.drawable.ims_logo_active);
			} else {
				NonScrollableListView gridview = (NonScrollableListView) findViewById(R.id.gridview);
				if (gridview != null) {
                    gridview.setIsScrollEnabled(true);
                }
                layoutRoot.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.ims_logo)).setImageResource(R.drawable.ims_logo);
			}
		}
	}

    /**
     * The views are looked up before the request and captured as finals, then null-checked because
     * a layout may lack them. An opened state sends an asynchronous me request; its callback shows
     * the user's name and picture and stores the user (null if none came back) in
     * FacebookLoginUtil.user. Any other state shows the login prompt, clears the picture and sets
     * the user to null.
     */
    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        final TextView subtitle = (TextView) findViewById(R.id.menu_subtitle);
        final ProfilePictureView profilePicture = (ProfilePictureView) findViewById(R.id.settings_icon);        
        if (state.isOpened()) {

            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (subtitle != null && user != null) {
                        subtitle.setText(user.getName());
                    }                    
                    if (profilePicture != null && user != null) {
                        profilePicture.setUserId(user.getId());
                    }
                    FacebookLoginUtil.user = user;                    
                }
            });            
            Request.executeBatchAsync(request);
        }
        else {
            if (subtitle != null) {
                subtitle.setText(getString(R.string.lstr_facebook_login));
            }
            if (profilePicture != null) {                
                profilePicture.setUserId(null);
            }            
            FacebookLoginUtil.user = null;
        }

    }

    /**
     * Opens the user guide variant for the screen size and marks the launch with the
     * LAUNCH_USERGUIDE extra set to true.
     */
    private void showUserGuide() {
        Intent intent;
        if (AmsApplication.isXLarge()) {
            intent = new Intent(this, UserGuideActivityXLarge.class);
        }
        else {
            intent = new Intent(this, UserGuideActivity.class);
        }
        intent.putExtra(HomeActivity.LAUNCH_USERGUIDE, true);
        startActivity(intent);
    }

    /**
     * Removing the three consumed flags from the default preferences makes the photo, music and
     * remote-video overlays count as not yet seen.
     */
    private void enableTooltips() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("IS_OVERLAY_PHOTOS_CONSUMED");
        editor.remove("IS_OVERLAY_MUSIC_CONSUMED");
        editor.remove("IS_OVERLAY_REMOTE_VIDEO_CONSUMED");
        editor.commit();
    }

    /**
     * Gets the channels from the sharing service and visits indices from startVideoIndex. With 0,
     * as onCreate passes, each index from 0 to length-1 is handled, and the final pass at i ==
     * length fails the bounds check. It stops at the first null channel. For each icon URL with no
     * valid cached bitmap it registers an observer with BitmapHelper so the image loads. Any
     * exception ends the whole pass silently.
     */
    private void precacheChannelThumbnails(int startVideoIndex) {
        try {
            Channel[] list = AmsApplication.getApplication().getSharingService().getChannels();            
            for (int i = startVideoIndex; i <= list.length; i++) {
                int videoIndex = startVideoIndex + i;
                if (videoIndex < list.length && videoIndex >= 0) {
                    final Channel channel = list[i];
                    if (channel == null) {
                        return;
                    }
                    String imageUrl = channel.getIconUrl();
                    if (imageUrl != null) {
                        BitmapHelper bh = BitmapHelper.getInstance();
                        Bitmap bitmap = bh.getBitmap(imageUrl);
                        if (!BitmapUtils.isBitmapValid(bitmap)) {
                            CallbackBitmapObserver observer = new CallbackBitmapObserver(new CallbackBitmapObserver.BitmapCallback() {

                                @Override
                                public boolean stillNeedsUrl(String uri) {
                                    // The callback keeps nothing; only the registration with
                                    // BitmapHelper matters here.
                                    return false;
                                }

                                @Override
                                public void receiveBitmap(String uri, Bitmap bitmap) {
                                    // do nothing
                                }
                            }, channel.getIconUrl(), new Handler());
                            bh.registerBitmapObserver(this, channel.getIconUrl(), observer, null);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // ignore, failed to load
        }
    }
}
