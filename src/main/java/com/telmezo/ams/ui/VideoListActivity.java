/*
 * Drives the main browsing screen: a row of tabs, a side drawer of channels, a drop-down category
 * picker and a content area that is rebuilt from mVideoList each time a list finishes loading. Tab
 * taps, drawer picks, item links, searches and back presses all end in onNewIntent, whose
 * handleIntent first pushes the screen being left onto openedLists and then starts a
 * LoadVideosTask for a link or search, or a LoadCategoriesTask for a channel. When categories
 * arrive, onCategoriesLoaded picks one and calls loadVideos. onVideosLoaded then lays out
 * horizontal rows, staggered grids or a no-results view and starts thumbnail prefetching.
 * onBackPressed pops openedLists and replays the entry without pushing it again, and
 * onActivityResult dispatches results of child screens by request code. A SharingService listener
 * and a background connectivity check enable or disable the tabs and search box on the UI thread.
 */
package com.telmezo.ams.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.channelauth.Authorizable;
import com.telmezo.ams.channelauth.ChannelLoginActivity;
import com.telmezo.ams.channelauth.ChannelLoginActivityXLarge;
import com.telmezo.ams.channelauth.ChannelSessionManager;
import com.telmezo.ams.channelauth.GetAccountsListener;
import com.telmezo.ams.facebook.FacebookFacade;
import com.telmezo.ams.ftug.FirstTimeUserGuide;
import com.telmezo.ams.ftug.FirstTimeUserGuideXLarge;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.SharingServiceListener;
import com.telmezo.ams.service.data.AutoCompleteItem;
import com.telmezo.ams.service.data.Category;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.ChannelGroup;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Layout;
import com.telmezo.ams.service.data.Tab;
import com.telmezo.ams.service.data.VideoList;
import com.telmezo.ams.ui.expandlist.ChannelListListener;
import com.telmezo.ams.ui.tasks.LoadMoreTask;
import com.telmezo.ams.ui.tasks.LoadVideosTask;
import com.telmezo.ams.ui.utils.DummyTabContentFactory;
import com.telmezo.ams.ui.view.ConnectToTVController;
import com.telmezo.ams.ui.view.CustomSearchBox;
import com.telmezo.ams.ui.view.CustomSectionedGridAdapter;
import com.telmezo.ams.ui.view.CustomStaggeredGridView;
import com.telmezo.ams.ui.xlarge.SettingsActivityXLarge;
import com.telmezo.ams.ui.xlarge.VideoDetailsDialog;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.GoogleAnalyticsUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.StringUtil;
import com.telmezo.ams.util.VolleySingleton;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

/**
 * Serves as its own click, pull-to-refresh and tab-change listener, so onClick, onRefresh and
 * onTabChanged receive events from the views wired up in initUI, onVideosLoaded and initTabHost,
 * while channel and item callbacks arrive through the ChannelListListener and the inherited
 * adapter-listener methods.
 */
public class VideoListActivity extends VideoItemsAdapterListener implements
		ChannelListListener, View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, TabHost.OnTabChangeListener {
	public static final String LAUNCH_USERGUIDE = "launchUserGuide";
	/**
	 * Preference key holding the id of the last opened channel; written by saveLastChannelNodeId,
	 * removed by clearLastSavedChannelId, and read when a request-1010 result returns with an
	 * empty history stack.
	 */
	private static final String LAST_CHANNEL_NODE_ID = "LAST_CHANNEL_NODE_ID";
	private static final String TAG = "VideoListActivity";
	/**
	 * Thumbnails prefetched past the visible edge when a staggered grid stops scrolling: 10 on
	 * phones and 20 on tablets. The on-load count of 50 is the one run that
	 * precacheVideoThumbnails keeps in the prefetcher field, so cancelPrefetching can stop it.
	 */
	private static final int PRECACHE_NUM_IMAGES_PHONE_ON_SCROLL = 10;
	private static final int PRECACHE_NUM_IMAGES_TABLET_ON_SCROLL = 20;
	private static final int PRECACHE_NUM_IMAGES_ON_LOAD = 50;
	/**
	 * Bounds horizontal-row prefetching: a row first fetches from its preload offset up to offset
	 * plus 15, and a row with more than 15 items fetches everything from index 15 on once it comes
	 * to rest scrolled past position 5.
	 */
	private static final int PRECACHE_NUM_IMAGES_HORIZONTAL_SCROLL = 15;
	/**
	 * Static so that the static restoreUserSelection can read it; it is assigned in onCreate, so
	 * nothing may read it before an instance has been created.
	 */
	private static SharedPreferences prefs;
	/**
	 * Static for the whole process: channel icons are prefetched only on the first onVideosLoaded
	 * that reaches the rendering branch.
	 */
	private static boolean isFirstTimeOpen = true;
	private static final int VIDEOS_PER_ROW = 1;
	private static final int MOVIES_PER_ROW = 2;
	/**
	 * True from onResume until onDestroy; public and static so that other classes can read it.
	 */
	public static boolean isStarted = false;

	/**
	 * Id of the category whose videos were last requested. The category grid click handler
	 * compares against it to detect a re-selection, getSelectedProgram looks it up, and
	 * handleIntent stores it in channel history entries and passes it to searches.
	 */
	private String mCategoryId;
	/**
	 * Final and reused: LoadCategoriesTask.onPostExecute replaces its contents, and the category
	 * grid's click positions index straight into it, so it must stay in the same order as the
	 * adapter built from it.
	 */
	private final List<Category> mCategories = new ArrayList<Category>();
	/**
	 * Null before the first load and after onDestroy. onVideosLoaded, updateSearchUI, logScreen
	 * and the grid scroll listener return early on null, but saveUserSelection and onRefresh
	 * dereference it directly.
	 */
	private VideoList mVideoList;
	protected int total = 0;
	public View progressView = null;
	/**
	 * True while search results are showing. It stops handleIntent from pushing a history entry,
	 * keeps the category title hidden in toggleCategory, and makes refreshCategory run the search
	 * again instead of reloading categories.
	 */
	protected boolean isSearchResult = false;
	protected TranslateAnimation expandAnim;
	protected TranslateAnimation collapseAnim;
	private int mLastFirstVisibleItem = 0;
	/**
	 * Only one LoadVideosTask is tracked: loadVideos, handleIntent and the explore-more button
	 * cancel a running one before a new one is started or the drawer opens.
	 */
	protected LoadVideosTask task = null;
	/**
	 * Paging task for the current grid; the grid's onScroll starts a new one only when this is
	 * null or no longer running, so at most one page request is in flight from that listener.
	 */
	protected LoadMoreTask loadMoretask = null;
	protected AsyncTask<String, Integer, Void> categoriesTask = null;
	/**
	 * Back stack of screens. Each entry is either a link or a channel with an optional category.
	 * handleIntent pushes the screen being left, onBackPressed and the 1009/1010 results pop it,
	 * and resetNavigationHistory empties it.
	 */
	private Stack<HistoryStackEntry> openedLists = new Stack<HistoryStackEntry>();
	/**
	 * Non-null only while the content is a single vertical layout; every onVideosLoaded render
	 * removes and drops the previous one before deciding whether to build a new one.
	 */
	private SwipeRefreshLayout swipeLayout = null;
	/**
	 * Two managers because onActivityResult routes the Facebook login request code and the
	 * app-invite request code to separate managers.
	 */
	private CallbackManager fbLoginCallbackManager;
	private CallbackManager fbInviteCallbackManager;
	/**
	 * Link of the list on screen, set from outside through setCurrentLink. It is not changed when
	 * a channel opens, which is why handleIntent compares it with the incoming link before pushing
	 * it.
	 */
	private String mLink;
	/**
	 * Every PrefetcherThread run holds this lock for its whole loop, so runs execute one after
	 * another. cancelPrefetching takes it too, so its Volley cancel happens only after any run in
	 * progress has left its loop.
	 */
	private Object prefetcherLock = new Object();
	private PrefetcherThread prefetcher;
	/**
	 * Sharing-service callbacks can arrive off the UI thread, so both hop to it before touching
	 * views: starting hides the no-internet error and enables the tabs, stopping shows the error
	 * and disables them.
	 */
	private final SharingServiceListener listener = new SharingServiceListenerAdapter() {
		@Override
		public void onSharingStarted() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toggleNoInternetError(false);
					tabHost.getTabWidget().setEnabled(true);
				}
			});
		}

		@Override
		public void onSharingStopped() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					toggleNoInternetError(true);
					tabHost.getTabWidget().setEnabled(false);
				}
			});
		}
	};
	/**
	 * Where the next staggered grid should scroll after it is built. scrollList prefers
	 * scrollToItemId when that id is found among the grid's items and otherwise uses this
	 * position; -1 is the value set when nothing is requested.
	 */
	private int scrollToItemPosition = -1;
	private String scrollToItemId;
	private View mDrawerContainer;
	private ListView mDrawerList;
	private DrawerLayout mDrawerLayout;
	private TabHost tabHost;
	private int previousScrollY = 0;
	/**
	 * Positions below hiddenTabPosition are config tabs; hiddenTabPosition equals the number of
	 * config tabs and is the invisible tab used for every screen that is not a tab's own link.
	 */
	private int lastSelectedTabPosition = -1;
	private int hiddenTabPosition = -1;
	/**
	 * Text of the last search, null whenever a non-search intent is handled; exposed through
	 * getQuery.
	 */
	protected String query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainvideolist);

		FirstTimeUserGuide.markTVConnectPassed();

		// Must be assigned before setup runs below, because opening a channel can write the
		// last-channel preference.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		progressView = findViewById(R.id.progress_view);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return false;
			}
		});
		mDrawerContainer = findViewById(R.id.drawer_container);

		mDrawerList = (ListView) findViewById(R.id.channels_list);
		// The channels drawer lists the service's channels through this adapter; reloadContent
		// installs a fresh one when the content is reloaded.
		mDrawerList.setAdapter(new CustomSectionedGridAdapter(this));

		// Closing the drawer reports the current list screen again, opening it hides the keyboard
		// and reports the channels grid, and sliding drops focus from the search box.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerClosed(View view) {
				logScreen();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				closeSoftKeyboard();
				GoogleAnalyticsUtil.logAppView(VideoListActivity.this,
						"Channels Grid", null, null);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				EditText searchBox = (EditText) findViewById(R.id.search_editbox);
				searchBox.clearFocus();
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		// The banner height comes in dp from calculateConnectToTVBannerHeight and is converted to
		// pixels; for example a phone with a German locale gets 140 dp.
		connectToTVController = new ConnectToTVController(this);
		connectToTVController
				.initConnectToTVBanner((int) CommonUtil
						.convertDpToPixel(calculateConnectToTVBannerHeight(),
								this));
		connectToTVController.attachSharingServiceListener();
		// initUI and initTabHost must run before setup, since setup goes through openLink, which
		// reads tabHost and hiddenTabPosition.
		initUI();
		initTabHost();
		// When the service already reports dirty content, loading is left to onResume, whose
		// reloadContent reloads the service data and then calls setup itself.
		if (!AmsApplication.getApplication().getSharingService()
				.isDirtyContent()) {
			setup(getIntent());
		}
		fbLoginCallbackManager = CallbackManager.Factory.create();
		fbInviteCallbackManager = CallbackManager.Factory.create();

		// For a user already logged in to Facebook, a background thread marks the content dirty
		// and reports the access token, so the next reloadContent fetches content again.
		if (FacebookFacade.isLoggedIn()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					SharingService service = AmsApplication.getApplication()
							.getSharingService();
					if (service != null) {
						service.markDirtyContent();
					}
					FacebookFacade.notifyGateway(FacebookFacade
							.getAccessToken());
					GoogleAnalyticsUtil.logSignInWithFacebookEvent(VideoListActivity.this);
				}
			}).start();
		}

		initNowPlayingButton();

		SharingService service = AmsApplication.getApplication()
				.getSharingService();
		// Paired with unregisterSharingListener in onDestroy.
		if (service != null) {
			service.registerSharingListener(listener);
		}
	}

	/**
	 * A link extra wins; otherwise a channel extra is used only if its value is an integer string,
	 * with CATEGORY_ID taken when present; anything else opens the configured home link.
	 */
	private void setup(Intent intent) {
		if (intent.getExtras() != null
				&& intent.getExtras().containsKey("com.telmezo.ams.link")) {
			openLink(intent.getStringExtra("com.telmezo.ams.link"),
					null, -1);
		} else if (intent.getExtras() != null
				&& intent.getExtras().containsKey("com.telmezo.ams.channel")
				&& StringUtil.isInteger(getIntent().getStringExtra(
						"com.telmezo.ams.channel"))) {
			if (intent.getExtras() != null
					&& intent.getExtras().containsKey("CATEGORY_ID")) {
				mCategoryId = getIntent().getStringExtra("CATEGORY_ID");
			} else {
				mCategoryId = null;
			}
			openChannel(
					getIntent().getStringExtra("com.telmezo.ams.channel"),
					mCategoryId, true);
		} else {
			openLink(RemoteGateway.Config.homeLink, null, -1);
		}
	}

	private void initTabHost() {
		// setup tab host
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setDividerDrawable(null);

		DummyTabContentFactory dummyTabContentFactory = new DummyTabContentFactory(
				this);

		// One tab is added per config entry in order, so tab positions match indexes into the
		// service's tab list, which onTabChanged and openLink rely on.
		List<Tab> tabs = AmsApplication.getApplication().getSharingService()
				.getTabs();

		/* add tabs corresponding to tabs from config data */
		for (int i = 0; i < tabs.size(); i++) {
			Tab tab = tabs.get(i);
			addTabToHost(tab, dummyTabContentFactory);
			if (tab.isSelected()) {
				lastSelectedTabPosition = i;
			}
		}
		/*
		 * add hidden tab (it is visible when it's selected and presents the
		 * content of currently opened video list)
		 */
		hiddenTabPosition = tabs.size();
		/*
		 * this tab has empty (invisible) indicator and it's last tab in the
		 * tabs collection (so it has position that is after all visible tabs)
		 */
		tabHost.addTab(tabHost.newTabSpec("hiddenTab").setIndicator("")
				.setContent(dummyTabContentFactory));
		// The hidden tab's indicator is GONE, so it takes no room in the tab bar. It is made
		// current before the change listener is attached, so this initial selection does not fire
		// onTabChanged or open any tab's link.
		tabHost.getTabWidget().getChildTabViewAt(hiddenTabPosition)
				.setVisibility(View.GONE);
		tabHost.setCurrentTab(hiddenTabPosition);
		lastSelectedTabPosition = hiddenTabPosition;

		tabHost.setOnTabChangedListener(this);
	}

	private void addTabToHost(Tab tab, TabHost.TabContentFactory tabContentFactory) {
		// The tab's title becomes its tag, and every tab shares the same content factory; the
		// visible content is built in the main layout instead.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tab.getTitle());
		View tabView = createTabView(tabHost.getContext(), tab);

		tabSpec.setIndicator(tabView);
		tabSpec.setContent(tabContentFactory);

		tabHost.addTab(tabSpec);
	}

	private View createTabView(Context context, Tab tab) {
		View view = LayoutInflater.from(context)
				.inflate(R.layout.tab, null);

		updateTabView(tab, view, tab.isSelected());
		return view;
	}

	@Override
	public void onTabChanged(String tabId) {
		boolean fallback = false;
		List<Tab> tabs = AmsApplication.getApplication().getSharingService()
				.getTabs();

		/* Deselect previously selected tab */
		if (lastSelectedTabPosition < hiddenTabPosition) {
			Tab lastSelectedTab = tabs.get(lastSelectedTabPosition);
			View lastSelectedTabView = tabHost.getTabWidget().getChildTabViewAt(
					lastSelectedTabPosition);
			updateTabView(lastSelectedTab, lastSelectedTabView, false);
		}

		View currentTabView = tabHost.getCurrentTabView();
		int currentPosition = tabHost.getCurrentTab();

		lastSelectedTabPosition = currentPosition;
		if (currentPosition != hiddenTabPosition) {
			Tab currentTab = tabs.get(currentPosition);
			/* mark current tab as selected */
			updateTabView(currentTab, currentTabView, true);
			onTabClick(currentTab, tabHost.getTag() == null
					|| tabHost.getTag().toString().equalsIgnoreCase("true") ? true
					: fallback);
			tabHost.setTag(null);
		}
	}

	private void onTabClick(Tab tab, boolean addToHistory) {
		// Opens the tab's link through onNewIntent, which may push the screen being left, and then
		// empties the history, so a tab always becomes the new root with the menu icon shown.
		Intent intent = new Intent();
		intent.putExtra("com.telmezo.ams.link", tab.getLink());
		intent.putExtra("ADD_TO_HISTORY", addToHistory);
		onNewIntent(intent);
		/* cleanup history */
		resetNavigationHistory();
	}

	private void updateTabView(Tab tab, View tabView, boolean selected) {
		
		TextView titleTextView = (TextView) tabView.findViewById(R.id.tabText);
		titleTextView.setText(tab.getTitle().toUpperCase());
		titleTextView.setTypeface(AmsApplication.fontRegular);
		titleTextView.getPaint().setSubpixelText(true);

		// Color.parseColor throws IllegalArgumentException for a colour string it cannot parse, so
		// every tab entry needs a valid active text colour.
		int color = Color.parseColor(tab.getActiveTextColor());
		titleTextView.setTextColor(color);

		View tabUnderline = tabView.findViewById(R.id.tabUnderline);
		tabUnderline.setBackgroundColor(color);
		
		
        // INVISIBLE rather than GONE keeps the underline's space, so selected and unselected tabs
        // keep the same height.
        if (selected) {
        	tabUnderline.setVisibility(View.VISIBLE);
        } else {
			tabUnderline.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			View searchBoxContainer = findViewById(R.id.search_box_holder);
			if (searchBoxContainer != null
					&& searchBoxContainer.getVisibility() == View.VISIBLE) {
				toggleSearchBox();
				return result;
			}
		}

		result = super.onKeyUp(keyCode, event);

		return result;
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Coming back from the stopped state resets the connect-to-TV controller and shows its
		// banner again.
		if (connectToTVController != null) {
			connectToTVController.clear();
			connectToTVController.toggleConnectToTVBanner(true);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		EditText searchBox = (EditText) findViewById(R.id.search_editbox);
		searchBox.clearFocus();
		checkInternetStatus();

		// Reloads only when the service reports dirty content, for example after a settings change
		// or the Facebook sign-in in onCreate.
		reloadContent();

		// The config flag is cleared before the drawer opens 800 ms later, so the drawer opens on
		// one resume only.
		if (RemoteGateway.Config.openChannelsListOnStart) {
			RemoteGateway.Config.openChannelsListOnStart = false;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					toggleChannelList(true);
				}
			}, 800);
		}

		isStarted = true;
	}

	@Override
	protected void onStart() {

		super.onStart();

		if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
			GoogleAnalyticsUtil.logAppView(this, "Channels Grid", null, null);
		} else {
			logScreen();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops thumbnail prefetching while the screen is not in the foreground.
		cancelPrefetching();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Facebook results are passed to their managers before anything else, whatever the rest of
		// this method decides.
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
			fbLoginCallbackManager.onActivityResult(requestCode, resultCode,
					data);
		}
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.AppInvite
				.toRequestCode()) {
			fbInviteCallbackManager.onActivityResult(requestCode, resultCode,
					data);
		}

		// A SHUTDOWN extra exits the app. Otherwise handleServiceRestartRequest gets the first
		// chance, and only when it returns false are the request codes below examined.
		if (data != null && data.hasExtra("SHUTDOWN")) {
			exit();
		} else if (!handleServiceRestartRequest(data)) {
			// Result of showVideoDetails: the details screen may ask to open a link or a channel.
			// On phones an auto-opened details screen returns to the channel on top of the
			// history, or to the home link when the history is empty.
			if (requestCode == 1009) {
				if (data != null
						&& data.hasExtra("com.telmezo.ams.link")) {
					openLink(data
							.getStringExtra("com.telmezo.ams.link"), null, -1);
					return;
				} else if (data != null
						&& data.hasExtra("com.telmezo.ams.channel")) {
					String channelId = data
							.getStringExtra("com.telmezo.ams.channel");
					String categoryId = data
							.getStringExtra("CATEGORY_ID");
					openChannel(channelId, categoryId, true);
					return;
				} else if (data != null
						&& data.hasExtra("com.telmezo.ams.autoDetailsItem")
						&& !AmsApplication.isXLarge()) {
					String channelId = null;
					if (!openedLists.empty()) {
						channelId = String.valueOf(openedLists.pop()
								.getChannelId());
					}
					if (channelId == null) {
						openLink(RemoteGateway.Config.homeLink, null, -1);
					} else {
						openChannel(channelId, null, true);
					}
					return;
				}
			}
			// For request 1010 the channel comes from the popped history entry, or else from the
			// last saved channel id; with neither, the home link opens.
			if (requestCode == 1010 && data != null
					&& data.hasExtra("com.telmezo.ams.autoPlayItem")) {
				String channelId;
				if (!openedLists.empty()) {
					channelId = String
							.valueOf(openedLists.pop().getChannelId());
				} else {
					channelId = getLastChannelNodeId();
				}
				if (channelId == null) {
					openLink(RemoteGateway.Config.homeLink, null, -1);
				} else {
					openChannel(channelId, null, true);
				}
			} else if (requestCode == 1012) {
				if (data != null
						&& data.hasExtra("com.telmezo.ams.link")) {
					openLink(data
							.getStringExtra("com.telmezo.ams.link"), null, -1);
					resetNavigationHistory();
					return;
				}
				AmsApplication.isFirstAppLaunch = false;
				super.onBackPressed();
			}
			if (requestCode == 1008) {
				GoogleAnalyticsUtil.logInviteAFriendEvent(this, "Email");
				RemoteGateway.sendInviteAFriend("email");
			} else if (requestCode == 1014) {
				if (getService().isDirtyContent()) {

					// Switch to default, not opened list
					if (getIntent().getExtras() != null
							&& getIntent().getExtras().containsKey(
									"com.telmezo.ams.link")) {
						getIntent().removeExtra("com.telmezo.ams.link");
					} else if (getIntent().getExtras() != null
							&& getIntent().getExtras().containsKey(
									"com.telmezo.ams.channel")) {
						getIntent().removeExtra("com.telmezo.ams.channel");
					}
					reloadContent();
					resetNavigationHistory();
				}
			} else if (requestCode == 1002) {
				if (data != null
						&& data.hasExtra("com.telmezo.ams.itemId")
						&& data.hasExtra("com.telmezo.ams.itemPosition")) {

					String itemId = data
							.getStringExtra("com.telmezo.ams.itemId");
					int itemIndex = data
							.getIntExtra("com.telmezo.ams.itemPosition", 0);

					FeedItem item = AmsApplication.getApplication()
							.getSharingService().getItemById(itemId);
					boolean hasPermission = ChannelSessionManager
							.hasPermission(item);

					if ((resultCode == -15100 ||
					     resultCode == -15101) &&
					    hasPermission) {
						proceedToController(item, itemIndex);
					}
				}
			}
		}
	}

	/**
	 * Runs only when the service reports dirty content: it reloads the service data, rebuilds the
	 * drawer adapter and calls setup again with the current intent's extras.
	 */
	private void reloadContent() {
		SharingService service = AmsApplication.getApplication()
				.getSharingService();
		if (service != null && service.isDirtyContent()) {
			service.reloadContent();
			mDrawerList = (ListView) findViewById(R.id.channels_list);
			mDrawerList.setAdapter(new CustomSectionedGridAdapter(this));
			setup(getIntent());
		}
	}

	private void resetNavigationHistory() {
		// Clears the in-memory stack, the saved last-channel preference and the gateway's saved
		// channel, and shows the menu icon again.
		openedLists.clear();
		clearLastSavedChannelId();
		setNavigationState(NavigationState.MENU_BUTTON);
	}

	/**
	 * Called from handleIntent after setIntent, because LoadCategoriesTask reads the channel id
	 * from the activity's current intent. A running categories task is cancelled first so an older
	 * channel's categories cannot overwrite the new ones, and the title is blanked until
	 * loadVideos sets it.
	 */
	private void openCurrentChannel(boolean animateConnectToTVBanner,
			String categoryId) {
		cancelPrefetching();
		/*
		 * Make sure that categories menu is closed before we launch the new
		 * channel
		 */
		if (isCategoriesMenuOpened()) {
			toggleCategories();
		}
		TextView categoryTitle = (TextView) findViewById(R.id.program_title);
		categoryTitle.setText("");
		categoryTitle.setVisibility(View.VISIBLE);
		if (categoriesTask != null
				&& categoriesTask.getStatus()
						.equals(AsyncTask.Status.RUNNING)) {
			categoriesTask.cancel(true);
		}
		categoriesTask = new LoadCategoriesTask(true, animateConnectToTVBanner,
				categoryId, false).execute();
		toggleChannelList(false);
	}

	@Override
	public void setNavigationState(NavigationState state) {
		// The state is stored as the back button's tag; onBackButtonClicked reads it to choose
		// between going back and opening the drawer.
		findViewById(R.id.back_button).setTag(state);
		if (state == NavigationState.BACK_BUTTON) {
			((ImageView) findViewById(R.id.back_button))
					.setImageResource(R.drawable.icon_back_state_list);
		} else {
			((ImageView) findViewById(R.id.back_button))
					.setImageResource(R.drawable.icon_menu_state_list);
		}

	}

	private void openChannel(String channelId, String categoryId,
			boolean saveAsLastChannel) {
		openChannel(channelId, categoryId, saveAsLastChannel, true);
	}

	/**
	 * Shows the hidden tab, since a channel never belongs to a config tab. The channel is
	 * remembered as the last one only when requested and its type is not 3, and
	 * saveLastChannelNodeId filters further. The load itself runs through onNewIntent.
	 */
	private void openChannel(String channelId, String categoryId,
			boolean saveAsLastChannel, boolean addToHistory) {
		prepare();
		if (tabHost != null) {
			tabHost.setCurrentTab(hiddenTabPosition);
		}

		/* save last channel */
		Channel channel = AmsApplication.getApplication().getSharingService()
				.getChannelById(channelId);
		GoogleAnalyticsUtil.logOpenChannelEvent(this, channel);

		if (saveAsLastChannel && channel != null
				&& channel.getChannelType() != 3) {
			saveLastChannelNodeId(channel);
		}

		Intent intent = new Intent();
		intent.putExtra("com.telmezo.ams.channel", channelId);
		intent.putExtra("ADD_TO_HISTORY", addToHistory);
		if (categoryId != null) {
			intent.putExtra("CATEGORY_ID", categoryId);
		}
		onNewIntent(intent);
	}

	/**
	 * Shared by every navigation path: stops prefetching for the old list and closes the category
	 * menu before anything new opens.
	 */
	private void prepare() {
		cancelPrefetching();
		/* Make sure that categories menu is closed */
		if (isCategoriesMenuOpened()) {
			toggleCategories();
		}
	}

	private void initUI() {
		// On phones the drawer takes 88% of the screen width; for example 1080 px wide gives 1080
		// * 88 / 100 = 950 px.
		if (!AmsApplication.isXLarge()) {
			int width = (int) AmsApplication.getApplication().getResources()
					.getDisplayMetrics().widthPixels;
			width = width * 88 / 100;
			mDrawerContainer.getLayoutParams().width = width;
		}

		TextView channelTitle = (TextView) findViewById(R.id.channel_title);
		if (channelTitle != null) {
			channelTitle.setTypeface(AmsApplication.fontBold);
			channelTitle.getPaint().setSubpixelText(true);
		}

		View homeContainer = findViewById(R.id.home_container);
		if (homeContainer != null) {
			homeContainer.setVisibility(View.VISIBLE);
		}

		AbsListView programsListView = (AbsListView) findViewById(R.id.video_items_programs_grid);
		programsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> grid, View view,
					int position, long arg3) {
				// Clicking the category already shown only closes the menu. Another category loads
				// its videos with a progress view, clears the search text and redraws the grid's
				// rows before the menu closes. Either way the title is saved as the channel's
				// preferred category.
				Category category = mCategories.get(position);
				if (category != null && category.getId().equals(mCategoryId)) {
					toggleCategories();
					saveUserSelection(category.getTitle(),
							VideoListActivity.this);
				} else {
					loadVideos(category.getId(), category.getTitle(), true,
							true);
					saveUserSelection(category.getTitle(),
							VideoListActivity.this);

					EditText searchBox = (EditText) findViewById(R.id.search_editbox);
					if (searchBox != null) {
						searchBox.setText("");
					}

					AbsListView programsListView = (AbsListView) findViewById(R.id.video_items_programs_grid);
					if (programsListView != null) {
						BaseAdapter adapter = ((BaseAdapter) programsListView
								.getAdapter());
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}

					toggleCategories();
				}
			}
		});

		if (findViewById(R.id.drawer_title) != null) {
			((TextView) findViewById(R.id.drawer_title))
					.setTypeface(AmsApplication.fontRegular);
			((TextView) findViewById(R.id.drawer_title)).getPaint()
					.setSubpixelText(true);
		}

		findViewById(R.id.video_items_bling_iv).setOnClickListener(this);

		if (!AmsApplication.isXLarge()) {
			findViewById(R.id.program_title_holder).setOnClickListener(this);
		}

		EditText searchBox = (EditText) findViewById(R.id.search_editbox);
		if (searchBox != null) {
			searchBox.setTypeface(AmsApplication.fontRegular);
			searchBox.getPaint().setSubpixelText(true);
			searchBox
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// IME_NULL comes from a hardware Enter key and carries an event;
							// searching only on ACTION_DOWN means one press runs one search rather
							// than one on down and one on up. Returning true consumes the action.
							boolean displayIme = false;
							if (actionId == EditorInfo.IME_NULL
									|| actionId == EditorInfo.IME_ACTION_SEARCH) {
								if (event == null
										|| event.getAction() == KeyEvent.ACTION_DOWN) {
									search(searchBox);
								}
								displayIme = true;
							}

							return displayIme;
						}
					});
		}

		// The search box doubles as the autocomplete view: choosing the add-text action copies a
		// suggestion into the box, while choosing a suggestion runs the search at once.
		CustomSearchBox autoCompView = (CustomSearchBox) searchBox;
		ArrayAdapter<String> adapter = new SearchAutoCompleteAdapter(
				this, R.layout.autocomplete_item, R.id.grid_text);
		autoCompView.setAdapter(adapter);
		autoCompView
				.setOnAddItemTextListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> list, View view,
							int position, long id) {
						EditText searchBox = (EditText) findViewById(R.id.search_editbox);
						if (searchBox != null) {
							TextView selectedTextView = (TextView) view;
							searchBox.setText(selectedTextView.getText());
						}
					}
				});
		autoCompView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> list, View view,
							int position, long id) {
						EditText searchBox = (EditText) findViewById(R.id.search_editbox);
						if (searchBox != null) {
							search(searchBox);
						}
					}
				});

		if (!AmsApplication.isXLarge()) {
			autoCompView.setOnKeyUpActivity(this);
		}

		View share = findViewById(R.id.video_details_share);
		if (share != null) {
			share.setOnClickListener(this);
		}

		if (findViewById(R.id.video_items_programs_main) != null) {
			findViewById(R.id.video_items_programs_main)
					.setOnClickListener(this);
		}

		TextView programTitle = (TextView) findViewById(R.id.program_title);
		programTitle.setTypeface(AmsApplication.isXLarge() ? AmsApplication.fontRegular : AmsApplication.fontBold);
		programTitle.getPaint().setSubpixelText(true);

		if (findViewById(R.id.back_button) != null) {
			findViewById(R.id.back_button).setOnClickListener(this);
		}

		// init dimming view in categories window
		if (findViewById(R.id.dimmed_background) != null) {
			findViewById(R.id.dimmed_background).setOnClickListener(this);
		}

		if (findViewById(R.id.search_box_holder) != null) {
			findViewById(R.id.search_box_holder).setOnClickListener(this);
		}

		View settingsButton = findViewById(R.id.settings_button);
		if (settingsButton != null) {
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					if (AmsApplication.isXLarge()) {
						intent = new Intent(VideoListActivity.this,
								SettingsActivityXLarge.class);
					} else {
						intent = new Intent(VideoListActivity.this,
								SettingsActivity.class);
					}
					// Settings return under request code 1014, where onActivityResult reloads
					// dirty content.
					startActivityForResult(intent, 1014);
				}
			});
		}

		View goHomeContainer = findViewById(R.id.home_container);
		if (goHomeContainer != null) {
			goHomeContainer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Like other clicks, going home is blocked while the no-internet error is
					// visible; it closes the drawer, opens the home link and empties the history.
					if (isClickAllowed(R.id.home_container)) {
						mDrawerLayout.closeDrawers();
						openLink(RemoteGateway.Config.homeLink, null, -1);
						resetNavigationHistory();
					}
				}
			});
		}

		if (findViewById(R.id.refresh_label) != null) {
			((TextView) findViewById(R.id.refresh_label))
					.setTypeface(AmsApplication.fontBold);
			((TextView) findViewById(R.id.refresh_label)).getPaint()
					.setSubpixelText(true);
		}

		if (findViewById(R.id.home_title) != null) {
			((TextView) findViewById(R.id.home_title))
					.setTypeface(AmsApplication.fontBold);
			((TextView) findViewById(R.id.home_title)).getPaint()
					.setSubpixelText(true);
		}
		if (findViewById(R.id.home_title2) != null) {
			((TextView) findViewById(R.id.home_title2))
					.setTypeface(AmsApplication.fontRegular);
			((TextView) findViewById(R.id.home_title2)).getPaint()
					.setSubpixelText(true);
		}
	}

	/**
	 * The category icon is shown only when there are at least two categories. The category to load
	 * is the one whose title matches the saved selection for the channel, else the first marked
	 * default, else index 0. For example, with News, Sports (default) and Kids, a saved "Kids"
	 * loads index 2, no saved title loads Sports. An empty list just hides the progress view.
	 */
	private void onCategoriesLoaded(boolean showProgress,
			boolean animateConnectToTVBanner) {
		if (mCategories != null) {

			if (mCategories.size() > 1) {
				toggleCategoriesIcon(true);

			} else {
				toggleCategoriesIcon(false);
				toggleCategory(false);
			}

			ListView categories = (ListView) findViewById(R.id.video_items_programs_grid);
			CategoriesAdapter categoriesAdapter = new CategoriesAdapter(
					mCategories, this);
			categories.setAdapter(categoriesAdapter);
			if (mCategories.size() < 2) {
				toggleCategoriesIcon(false);
				if (!AmsApplication.isXLarge())
					toggleCategory(false);
			}

			String categoryTitle;
			if (mCategories.size() > 0) {
				categoryTitle = restoreUserSelection(mCategories.get(0)
						.getChannel().getChannelId(), this);
			} else {
				categoryTitle = null;
			}
			boolean found = false;
			int index = 0;
			if (categoryTitle != null) {
				for (int i = 0; i < mCategories.size(); i++) {
					Category item = mCategories.get(i);
					if (isCategoryMatching(item, categoryTitle, mCategoryId)) {
						index = i;
						found = true;
						if (categories != null) {
							categories.setSelection(i);
						}
						break;
					}
				}
			}
			if (!found && mCategories.size() > 0) {
				for (int i = 0; i < mCategories.size(); i++) {
					Category item = mCategories.get(i);
					if (item.isDefault()) {
						index = i;
						break;
					}
				}
			}
			if (mCategories.size() > 0) {
				loadVideos(mCategories.get(index).getId(), mCategories.get(
						index).getTitle(), showProgress,
						animateConnectToTVBanner);
			} else {
				hideProgressDialog();
			}
		}
	}

	private boolean isCategoryMatching(Category category, String categoryTitle,
			String categoryId) {
		return category.getTitle().equals(categoryTitle);
	}

	protected void loadVideos(String categoryId, String title,
			boolean showProgress, boolean animateConnectToTVBanner) {
		// Entering a category always leaves search mode, which lets toggleCategory(true) show the
		// title holder whenever there are at least two categories.
		mCategoryId = categoryId;
		isSearchResult = false;
		TextView programTitle = (TextView) findViewById(R.id.program_title);
		programTitle.setText(title);
		programTitle.setVisibility(View.VISIBLE);
		toggleCategory(true);
		if (task != null
				&& task.getStatus().equals(AsyncTask.Status.RUNNING)) {
			task.cancel(true);
		}
		// A running load is cancelled so its result cannot replace this one; parameters are the
		// category id, page "1" and the title.
		task = (LoadVideosTask) new LoadVideosTask(1, showProgress,
				animateConnectToTVBanner, this).execute(categoryId, "1", title);
	}

	@Override
	public void openLink(String link, String lastCarouselItemId,
            int lastCarouselItemPosition) {
		openLink(link, lastCarouselItemId, lastCarouselItemPosition, true);
	}

	/**
	 * When the link belongs to a config tab, the tab is switched with addToHistory stored in the
	 * tabHost tag, and onTabChanged performs the load; the carousel position is not recorded on
	 * that path. Other links go to the hidden tab, record which carousel item to scroll back to
	 * and load through onNewIntent.
	 */
	public void openLink(String link, String lastCarouselItemId,
			int lastCarouselItemPosition, boolean addToHistory) {

		if (addToHistory) {
			if (holder != null && holder.getParent() instanceof ScrollView) {
				previousScrollY = ((ScrollView) holder.getParent())
						.getScrollY();
			}
		}

		prepare();
		toggleCategory(false);
		List<Tab> tabs = AmsApplication.getApplication().getSharingService()
				.getTabs();
		for (int i = 0; i < tabs.size(); i++) {
			if (link.equals(tabs.get(i).getLink())) {
				tabHost.setTag(String.valueOf(addToHistory));
				tabHost.setCurrentTab(i);
				return;
			}
		}
		tabHost.setCurrentTab(hiddenTabPosition);

		scrollToItemId = lastCarouselItemId;
		scrollToItemPosition = lastCarouselItemPosition;

		Intent intent = new Intent();
		intent.putExtra("com.telmezo.ams.link", link);
		intent.putExtra("ADD_TO_HISTORY", addToHistory);
		onNewIntent(intent);
	}

	/**
	 * Container that onVideosLoaded fills. It starts as home_data_wrapper but is redirected to an
	 * inner LinearLayout or SwipeRefreshLayout, and showExploreMore and hideExploreMore look for
	 * their button inside it.
	 */
	private ViewGroup holder;

	/**
	 * Before rendering: an autoplay channel plays its first item and shows no list. A type-3
	 * channel whose first layout has one item opens its details on the first page, and phones stop
	 * there. A channel with one category whose only layout holds a single linked item follows that
	 * link without adding history.
	 */
	public void onVideosLoaded(int startIndex, boolean showProgress) {
		if (swipeLayout != null) {
			swipeLayout.setRefreshing(false);
		}
		findViewById(R.id.refresh_label).setVisibility(View.GONE);
		
		// Refresh indicators are reset before this check, so a failed load still stops the
		// pull-to-refresh spinner.
		if (mVideoList == null) {
			return;
		}
		
		if (mVideoList.getCategory() != null && mVideoList.getCategory().getChannel().isAutoPlay()) {
			autoPlayFirstItem();
			return;
		}

		if (mVideoList.getCategory() != null && mVideoList.getLayouts().size() > 0
				&& mVideoList.getCategory().getChannel().getChannelType() == 3) {
			List<FeedItem> videos = mVideoList.getLayouts().get(0).getItems();
			if (videos.size() == 1) {
				if (startIndex == 1) {
					showVideoDetails(videos.get(0), 0, true);
				}
				if (!AmsApplication.isXLarge()) {
					return;
				}
			}
		}
		
		if (mVideoList.getCategory() != null &&
				mVideoList.getCategory().getChannel().getCategories().size() == 1 &&
				mVideoList.getLayouts().size() == 1 && mVideoList.getLayouts().get(0).getItems().size() == 1 && mVideoList.getLayouts().get(0).getItems().get(0).getLink() != null) {
			openLink(mVideoList.getLayouts().get(0).getItems().get(0).getLink(), null, -1, false);
		} else {
			if (findViewById(R.id.video_items) != null) {
				findViewById(R.id.video_items).setVisibility(View.VISIBLE);
			}
			if (findViewById(R.id.program_search_results) != null) {
				findViewById(R.id.program_search_results).setVisibility(View.GONE);
			}
			
			hideProgressDialog();
			updateSearchUI();
	
			TextView channelTitle = (TextView) findViewById(R.id.channel_title);
			if (channelTitle != null) {
				channelTitle.setText(mVideoList.getTitle());
			}
			RemoteGateway.reportScreen("Video List: " + mVideoList.getTitle(), mLink);
	
			// Any pull-to-refresh wrapper from the previous render is discarded; a new one is made
			// below only for a single vertical layout.
			if (swipeLayout != null) {
				swipeLayout.removeAllViews();
				swipeLayout.setVisibility(View.GONE);
				swipeLayout = null;
			}
	
			holder = (ViewGroup) findViewById(R.id.home_data_wrapper);
			holder.removeAllViews();
			if (!mVideoList.isEmpty()) {
	
				// A ScrollView with a vertical LinearLayout is built only when every layout is
				// horizontal, so stacked rows can scroll. A single vertical layout gets a
				// SwipeRefreshLayout. Any other mix is added straight to home_data_wrapper.
				boolean createScrollView = true;
				Iterator<Layout> iter = mVideoList.getLayouts().iterator();
				while (iter.hasNext()) {
					Layout layoutItem = iter.next();
					if (!layoutItem.isHorizontal()) {
						createScrollView = false;
						break;
					}
				}
	
				if (createScrollView) {
					ScrollView scrollView = new ScrollView(this);
					scrollView.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					holder.addView(scrollView);
					LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
	
					linearLayout.setOrientation(LinearLayout.VERTICAL);
	
					scrollView.addView(linearLayout);
					holder = linearLayout;
				} else if (mVideoList.getLayouts().size() == 1
						&& mVideoList.getLayouts().get(0).isVertical()) {
					// a single vertical layout gets pull-to-refresh
					swipeLayout = new SwipeRefreshLayout(this);
					swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					holder.addView(swipeLayout);
					swipeLayout.setOnRefreshListener(this);
					holder = swipeLayout;
				}
				for (int j = 0; j < mVideoList.getLayouts().size(); j++) {
					Layout layoutItem = mVideoList.getLayouts().get(j);
					if (layoutItem.isHorizontal()) {
						TextView textView = (TextView) getLayoutInflater()
								.inflate(R.layout.home_channel_title, null);
						textView.setText(layoutItem.getTitle());
						textView.setTypeface(AmsApplication.fontRegular);
						textView.getPaint().setSubpixelText(true);
	
						holder.addView(textView);
	
						TwoWayView listView = new TwoWayView(this);
	
						// Row heights in dp are chosen by screen class and by whether the row
						// shows movies; for example a phone movie row is 191 dp before conversion
						// to pixels.
						int height;
						if (AmsApplication.isXLarge()) {
							if (layoutItem.isMovie()) {
								height = 288;
							} else {
								height = 220;
							}
						} else {
							if (layoutItem.isMovie()) {
								height = 191;
							} else {
								height = 142;
							}
						}
	
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								(int) CommonUtil.convertDpToPixel(height,
										VideoListActivity.this));
						// Side margins of 10 px on every row, with a 10 px bottom margin only on
						// the last layout.
						layoutParams.setMargins(
								10,
								0,
								10,
								j == mVideoList.getLayouts().size() - 1 ? 10 : 0);
						listView.setLayoutParams(layoutParams);
	
						listView.setDrawSelectorOnTop(false);
	
						final List<FeedItem> items = layoutItem.getItems();
						listView.setAdapter(new VideoItemsAdapter(items, this,
								layoutItem.isMovie(), true, layoutItem
										.getShowMoreLink()));
						listView.setOrientation(TwoWayView.Orientation.HORIZONTAL);
						holder.addView(listView);
	
						// The preload offset skips the items expected on screen first. For
						// example, a 30-item movie row on a phone fetches indexes 4 to 18 at low
						// priority.
						int preloadOffset;
						if (AmsApplication.isXLarge()) {
							if (layoutItem.isMovie()) {
								preloadOffset = 7;
							} else {
								preloadOffset = 3;
							}
						} else {
							if (layoutItem.isMovie()) {
								preloadOffset = 4;
							} else {
								preloadOffset = 2;
							}
						}
	
						if (items.size() > preloadOffset) {
							for (int i = preloadOffset; i < Math.min(
									items.size(), preloadOffset
											+ PRECACHE_NUM_IMAGES_HORIZONTAL_SCROLL); i++) {
								FeedItem vItem = items.get(i);
								VolleySingleton.getInstance(VideoListActivity.this).loadImage(vItem.getThumbnailUrl(), Request.Priority.LOW, false, false); 
							}
						}
	
						// Only rows longer than 15 items get this listener; each time such a row
						// comes to rest with its first visible position past 5, it fetches from
						// index 15 to the end, so a 30-item row requests 15 to 29.
						if (items.size() > PRECACHE_NUM_IMAGES_HORIZONTAL_SCROLL) {
							listView.setOnScrollListener(new TwoWayView.OnScrollListener() {
								@Override
								public void onScrollStateChanged(
										TwoWayView view, int scrollState) {
	
									if (scrollState == TwoWayView.OnScrollListener.SCROLL_STATE_IDLE) {
										if (view.getFirstVisiblePosition() > 5) {
											for (int i = PRECACHE_NUM_IMAGES_HORIZONTAL_SCROLL; i < items
                                                    .size(); i++) {
												FeedItem vItem = items.get(i);
												VolleySingleton.getInstance(VideoListActivity.this).loadImage(vItem.getThumbnailUrl(), Request.Priority.LOW, false, false);	
											}
										}
									}
								}
	
								@Override
								public void onScroll(TwoWayView view,
										int firstVisibleItem,
										int visibleItemCount, int totalItemCount) {
								}
							});
						}
	
					} else if (layoutItem.isVertical()) {
						CustomStaggeredGridView listView = (CustomStaggeredGridView) LayoutInflater
								.from(this).inflate(R.layout.staggered_list_view,
										null);
						ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT);
						listView.setLayoutParams(params);
						// Column count comes from getColumnsCount; the last-watched position is
						// computed before scrollList, which reads it.
						int nColumns = getColumnsCount(layoutItem);
						listView.setColumnCount(nColumns);
						listView.setAdapter(new VideoItemsAdapter(layoutItem
								.getItems(), this, layoutItem.isMovie(), false,
								null));
						listView.resetToTop();
	
						holder.addView(listView);
	
						listView.setColumnCount(nColumns);
						setScrollToLastWatchedItemPosition(listView,
								layoutItem.getItems());
						scrollList(listView);
						listView.setOnScrollListener(new AbsListView.OnScrollListener() {
							@Override
							public void onScrollStateChanged(AbsListView view,
									int scrollState) {
	
								// Direction is found by comparing the first visible position with
								// mLastFirstVisibleItem, which every grid shares; an unchanged
								// position counts as scrolling down. When scrolling stops,
								// prefetching runs upward from the first visible item or downward
								// from the last.
								boolean mIsScrollingUp = false;
								int currentFirstVisibleItem = view
										.getFirstVisiblePosition();
								if (currentFirstVisibleItem > mLastFirstVisibleItem) {
									mIsScrollingUp = false;
								} else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
									mIsScrollingUp = true;
								}
								mLastFirstVisibleItem = currentFirstVisibleItem;
	
								if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	
									int startVideoIndex;
	
									if (mIsScrollingUp) {
										startVideoIndex = view
												.getFirstVisiblePosition();
									} else {
										startVideoIndex = view
												.getLastVisiblePosition();
									}
	
									precacheVideoThumbnails(
											startVideoIndex,
											mIsScrollingUp,
											AmsApplication.isXLarge() ? PRECACHE_NUM_IMAGES_TABLET_ON_SCROLL
													: PRECACHE_NUM_IMAGES_PHONE_ON_SCROLL,
											layoutItem.getItems());
								}
							}
	
							@Override
							public void onScroll(AbsListView view,
									int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
								if (mVideoList == null) return;
	
								// Pull-to-refresh is enabled only while the grid is at its very
								// top, with the first row's top at or below zero offset, so
								// scrolling up inside the list does not trigger a refresh.
								if (!isCategoriesMenuOpened() && swipeLayout != null) {
									int topRowVerticalPosition = (view == null || view
											.getChildCount() == 0) ? 0 : view
											.getChildAt(0).getTop();
									swipeLayout
											.setEnabled((topRowVerticalPosition >= 0 && firstVisibleItem == 0));
								}
	
								// The next page is requested once the visible window reaches the
								// last 13 items. For example, with 40 items, first visible 20 and
								// 8 visible, 28 > 27 starts a LoadMoreTask. This happens only when
								// the layout has a show-more link and no paging task is running.
								int videoPreloadOffset = 13;
								int size = view.getCount();
								if ((loadMoretask == null || loadMoretask
										.getStatus() != AsyncTask.Status.RUNNING)
										&& layoutItem.getShowMoreLink() != null
										&& size > 0
										&& (firstVisibleItem + visibleItemCount > (size - videoPreloadOffset))) {
									loadMoretask = new LoadMoreTask(layoutItem
											.getShowMoreLink(), layoutItem, view, VideoListActivity.this);
									loadMoretask.execute();
	
								}
							}
						});
	
						// A start of -1 going down makes the prefetcher fetch indexes 0 to 49, and
						// this run is the one kept for cancelPrefetching.
						precacheVideoThumbnails(-1, false,
								PRECACHE_NUM_IMAGES_ON_LOAD, layoutItem.getItems());
					}
				}
			} else {
				// A list with no content shows the no-results view in place of layouts.
				TextView textView = (TextView) getLayoutInflater().inflate(
						R.layout.no_results, null);
				textView.setTypeface(AmsApplication.fontRegular);
				textView.getPaint().setSubpixelText(true);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				textView.setLayoutParams(params);
				holder.addView(textView);
			}
	
			if (isFirstTimeOpen) {
				isFirstTimeOpen = false;
	
				Channel[] list = AmsApplication.getApplication()
						.getSharingService().getContentManager().getChannels();
				precacheChannelThumbnails(list);
			}
		}
	}

	/**
	 * Runs only when every item is a series item. The target is the item after the last-watched
	 * one, clamped to the last index: with 10 items, last watched at 4 gives 5, and at 9 gives 10,
	 * clamped to 9. With no last-watched item the position stays -1.
	 */
	private void setScrollToLastWatchedItemPosition(AdapterView<?> list,
			List<FeedItem> items) {

		// only lists made up entirely of series items scroll to the last watched one
		for (FeedItem item : items) {
			if (!getService().isSeriesItem(item)) {
				return;
			}
		}

		scrollToItemPosition = -1;
		int size = list.getAdapter().getCount();
		for (int i = 0; i < size; i++) {
			FeedItem item = (FeedItem) list.getAdapter().getItem(i);
			if (item.isLastWatched()) {
				scrollToItemPosition = i + 1;
				break;
			}
		}
		if (scrollToItemPosition >= size) {
			scrollToItemPosition = size - 1;
		}
	}

	private void scrollList(final AbsListView listView) {

		// An item id recorded by openLink overrides the position when the grid contains that id.
		int position = scrollToItemPosition;
		if (!TextUtils.isEmpty(scrollToItemId)) {
			for (int i = 0; i < listView.getAdapter().getCount(); i++) {
				FeedItem item = (FeedItem) listView.getAdapter().getItem(i);
				if (scrollToItemId.equals(item.getId())) {
					position = i;
					break;
				}
			}
		}
		final int pos = position;

		// Selection and smooth scrolling are posted to run 200 ms after the grid has been added.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
				listView.requestFocusFromTouch();
				listView.setSelection(pos);
				listView.smoothScrollToPosition(pos);
			}
		}, 200);
	}

	public void updateSearchUI() {

		if (mVideoList == null) {
			return;
		}

		View searchButton = findViewById(R.id.search_button);
		if (searchButton != null) {
			searchButton.setVisibility(View.VISIBLE);
			searchButton.setOnClickListener(VideoListActivity.this);
		}
		View searchClearButton = findViewById(R.id.search_clear_button);
		if (searchClearButton != null) {
			searchClearButton.setOnClickListener(VideoListActivity.this);
		}

		View searchCloseButton = findViewById(R.id.search_close_button);
		if (searchCloseButton != null) {
			searchCloseButton.setOnClickListener(VideoListActivity.this);
		}

		LinearLayout searchHintHolder = (LinearLayout) findViewById(R.id.search_hint_holder);
		// The configured hint is URL-decoded as UTF-8, so for example "%20" or "+" becomes a
		// space; if decoding fails the hint text is set to null.
		if (RemoteGateway.Config.searchHintText != null) {
			searchHintHolder.setVisibility(View.VISIBLE);
			TextView searchHintText = (TextView) findViewById(R.id.search_hint_text);
			searchHintText.setTypeface(AmsApplication.fontRegular);
			searchHintText.getPaint().setSubpixelText(true);
			String decodedSearchHintText = null;
			try {
				decodedSearchHintText = URLDecoder.decode(
						RemoteGateway.Config.searchHintText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Cannot decode search hint text: "
						+ RemoteGateway.Config.searchHintText, e);
			}
			searchHintText.setText(decodedSearchHintText);
		}

		// Each finished load closes a search box left open.
		if (findViewById(R.id.search_box_holder).getVisibility() == View.VISIBLE) {
			toggleSearchBox();
		}
	}

	/**
	 * Nothing plays when there are no layouts or the first layout holds no items.
	 */
	private void autoPlayFirstItem() {
		if (mVideoList.getLayouts().size() > 0
				&& mVideoList.getLayouts().get(0).getItems().size() > 0) {
			FeedItem item = mVideoList.getLayouts().get(0).getItems().get(0);
			if (item != null) {
				updateNowPlaying(item, 0, true);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (getIntent().getExtras() != null
				&& getIntent().hasExtra("SHUTDOWN")) {
			exit();
		} else {
			setIntent(intent);
			handleIntent(intent);
		}
	}

	@SuppressLint("NewApi")
	private void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			extras = new Bundle();
		}

		// Progress defaults to shown; refreshCategory passes false so a pull-to-refresh search
		// does not cover the list.
		boolean showProgress = extras.getBoolean("REFRESH_SEARCH_PROGRESS", true);
		// The screen being left is pushed unless it shows search results or the caller passed
		// ADD_TO_HISTORY false. A link is pushed only when it differs from the incoming link; a
		// channel is pushed only when it is neither autoplay nor type 3. Both helpers skip an
		// entry equal to the top of the stack.
		if (!isSearchResult && extras.getBoolean("ADD_TO_HISTORY", true)) {

			/* open link or channel: add history stack entry */
			if (mLink != null) {
				/*
				 * mLink might be out of date - when channel node is opened (not
				 * link), mLink is not updated
				 */
				if (!extras.getString("com.telmezo.ams.link", "").equals(mLink)) {
					addOpenedLink(mLink);
				}
			} else if (mVideoList != null
					&& mVideoList.getCategory() != null
					&& mVideoList.getCategory().getChannel() != null) {
				Channel channel = mVideoList.getCategory().getChannel();
				if (channel != null && !channel.isAutoPlay() && channel.getChannelType() != 3) {
					addOpenedChannel(channel.getChannelId(), mCategoryId);
				}
			}
		}

		// A search switches to the hidden tab, stores the query as a recent suggestion, shows it
		// as the title and closes the search box; an empty query hides the title instead. The
		// search runs within mCategoryId.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			tabHost.setCurrentTab(hiddenTabPosition);
			query = intent.getStringExtra(SearchManager.QUERY);
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this, "com.telmezo.ams.content.SearchSuggestionsProvider",
					1);
			suggestions.saveRecentQuery(query, null);
			try {
				isSearchResult = true;
				TextView title = (TextView) findViewById(R.id.program_title);
				if (query != null && query.length() > 0) {
					toggleCategory(true);
					title.setText(query);
					toggleSearchBox();
				} else {
					toggleCategory(false);
				}
				setNavigationState(NavigationState.BACK_BUTTON);
			} catch (Exception e) {
				Log.e(TAG, "Error searching", e);
			}

			/*
			 * Make sure that categories menu is closed before we launch the new
			 * channel
			 */
			if (isCategoriesMenuOpened()) {
				toggleCategories();
			}

			if (task != null
					&& task.getStatus().equals(AsyncTask.Status.RUNNING)) {
				task.cancel(true);
			}
			task = (LoadVideosTask) new LoadVideosTask(1, showProgress,
					showProgress, this);
			task.search = true;
			task.execute(mCategoryId, "1");
		} else {

			isSearchResult = false;
			query = null;

			// A link loads directly through the link constructor of LoadVideosTask; otherwise the
			// channel id stays in the intent for LoadCategoriesTask, and only the category id is
			// copied here.
			if (extras != null && extras.containsKey("com.telmezo.ams.link")) {
				if (task != null
						&& task.getStatus()
								.equals(AsyncTask.Status.RUNNING)) {
					task.cancel(true);
				}

				task = (LoadVideosTask) new LoadVideosTask(extras
						.getString("com.telmezo.ams.link"), true, true, this)
						.execute(null, "1");
			} else {
				if (extras != null && extras.containsKey("CATEGORY_ID")) {
					mCategoryId = extras.getString("CATEGORY_ID");
				} else {
					mCategoryId = null;
				}
				openCurrentChannel(showProgress, mCategoryId);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
			mDrawerLayout.closeDrawers();
		}
		// close categories menu if it is open
		else if (isCategoriesMenuOpened()) {
			toggleCategories();
		} else if (openedLists.empty()) {

			setNavigationState(NavigationState.MENU_BUTTON);
			if (AmsApplication.isFirstAppLaunch
					&& !AmsApplication.isKidsModeEnabled()) {

				resetNavigationHistory();

				Intent intent;
				if (AmsApplication.isXLarge()) {
					intent = new Intent(this, FirstTimeUserGuideXLarge.class);
				} else {
					intent = new Intent(this, FirstTimeUserGuide.class);
				}
				intent.putExtra("APP_FIRST_LAUNCH", true);
				startActivityForResult(intent, 1012);
			} else {
				if (tabHost.getCurrentTab() == hiddenTabPosition
						&& !RemoteGateway.Config.homeLink.equals(mLink)) {
					openLink(RemoteGateway.Config.homeLink, null, -1, false);
				} else {
					super.onBackPressed();
				}
			}
		} else {
			HistoryStackEntry stackEntry = openedLists.pop();
			if (openedLists.empty()) {
				setNavigationState(NavigationState.MENU_BUTTON);
			}
			int channelId = stackEntry.getChannelId();
			String categoryId = stackEntry.getCategoryId();
			String link = stackEntry.getLink();
			// Link entries have a non-null link; channel entries carry the channel id and category
			// instead.
			if (link != null) {
				openLink(link, null, -1, false);
			} else {
				openChannel(String.valueOf(channelId), categoryId, false,
						false);
			}
		}
	}

	/**
	 * The animations are rebuilt on each toggle so they use the frame's current measured height.
	 * Opening hides the title holder, dims the background, disables pull-to-refresh and locks the
	 * drawer on phones. Closing lets collapseListener hide the menu after the animation, or hides
	 * it at once when no animation exists.
	 */
	private void toggleCategories() {

		View layoutRoot = findViewById(R.id.video_items_programs_main);
		createAnim();
		if (layoutRoot.getVisibility() == View.GONE) {
			toggleCategory(false);
			layoutRoot.setVisibility(View.VISIBLE);
			View dimmedBgr = findViewById(R.id.dimmed_background);
			if (dimmedBgr != null) {
				dimmedBgr.setVisibility(View.VISIBLE);
			}
			if (expandAnim != null) {
				layoutRoot.startAnimation(expandAnim);
			}
			if (swipeLayout != null) {
				swipeLayout.setEnabled(false);
			}
			if (!AmsApplication.isXLarge()) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		} else {
			View dimmedBgr = findViewById(R.id.dimmed_background);
			if (dimmedBgr != null) {
				dimmedBgr.setVisibility(View.GONE);
			}
			if (collapseAnim != null) {
				layoutRoot.startAnimation(collapseAnim);
			} else {
				layoutRoot.setVisibility(View.GONE);
				toggleCategory(true);
			}

			logScreen();

			if (swipeLayout != null) {
				swipeLayout.setEnabled(true);
			}
			if (!AmsApplication.isXLarge()) {
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		}
	}

	protected void toggleCategoriesIcon(boolean show) {
		if (show) {
			// When shown, the shadow is only INVISIBLE so it keeps its space; when hidden, both
			// views are GONE.
			if (findViewById(R.id.video_items_bling_shadow) != null) {
				findViewById(R.id.video_items_bling_shadow).setVisibility(View.INVISIBLE);
			}
			findViewById(R.id.video_items_bling_iv).setVisibility(View.VISIBLE);
		} else {
			if (findViewById(R.id.video_items_bling_shadow) != null) {
				findViewById(R.id.video_items_bling_shadow).setVisibility(View.GONE);
			}
			findViewById(R.id.video_items_bling_iv).setVisibility(View.GONE);

		}
	}

	@Override
	public void onClick(final View v) {
		int clickedViewId = v.getId();
		if (isClickAllowed(clickedViewId)) {
			if (findViewById(R.id.video_items_programs_main).isShown()) {
				if (AmsApplication.isXLarge()) {
					if (clickedViewId == R.id.dimmed_background) {
						toggleCategories();
						return;
					}
				}

				else if (clickedViewId == R.id.back_button
						|| clickedViewId == R.id.search_button) {
					toggleCategories();
					getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							handleOnClick(v);
						}
					}, 300);
					return;
				}
			}
			handleOnClick(v);
		}
	}

	private void handleOnClick(View v) {
		int clickedViewId = v.getId();
		switch (clickedViewId) {
		case R.id.search_button:
		case R.id.search_close_button:
			toggleSearchBox();
			break;
		// Running loads are cancelled and dropped before the drawer opens, so they do not replace
		// the list behind it.
		case R.id.explore_more_button:
			if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
				task.cancel(true);
				task = null;
			}
			if (categoriesTask != null && categoriesTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				categoriesTask.cancel(true);
				categoriesTask = null;
			}
			toggleChannelList(true);
			break;
		case R.id.back_button:
			onBackButtonClicked();
			break;
		case R.id.program_title_holder:
		case R.id.video_items_bling_iv:
			// The keyboard is hidden, and when the menu is about to close, the category being
			// shown is saved as the channel's preferred one.
			EditText searchBox = (EditText) findViewById(R.id.search_editbox);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);

			if (findViewById(R.id.video_items_programs_main).getVisibility() == View.VISIBLE) {
				Category selectedProgram = getSelectedProgram();
				if (selectedProgram != null) {
					saveUserSelection(selectedProgram.getTitle(),
							VideoListActivity.this);
				}
			}

			toggleCategories();
			break;
		case R.id.search_clear_button:
			clearSearchBoxText();
			break;
		}
	}

	/**
	 * The back button shows the menu icon when its tag is null or MENU_BUTTON, and then opens the
	 * drawer; any other state acts as a back press.
	 */
	private void onBackButtonClicked() {
		ImageView iv = (ImageView) findViewById(R.id.back_button);
		if (iv.getTag() != null
				&& !((NavigationState) iv.getTag())
						.equals(NavigationState.MENU_BUTTON)) {
			onBackPressed();
		} else {
			toggleChannelList(true);
		}
	}

	@Override
	public void onChannelClick(final Channel channel) {
		if (channel != null) {
			toggleChannelList(false);
			// Opening the channel with id 9900 first asks for a Facebook login. When the login
			// starts, the channel opens only from onSuccess, and the history is not reset on that
			// path; if the login call returns false, the channel opens at once like any other.
			if (9900 == channel.getChannelId()) {
				FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						openChannel(channel.getId(), null, true);
						clearSearchBoxText();
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
					}
				};
				if (FacebookFacade.login(this, fbLoginCallbackManager,
						fbCallback)) {
					return;
				}
			}

			openChannel(channel.getId(), null, true);
			clearSearchBoxText();
			resetNavigationHistory();
		}
	}

	@Override
	public void onChannelGroupClick(ChannelGroup group) {
		mDrawerLayout.closeDrawers();
		openLink(group.getLink(), null, -1);
		resetNavigationHistory();
	}

	private void search(EditText searchBox) {
		// Phones ignore an empty query, while tablets pass it on, and handleIntent then hides the
		// title.
		if (!AmsApplication.isXLarge()) {
			String query = searchBox.getText().toString();
			if (query == null || query.length() == 0) {
				return;
			}
		}

		closeSoftKeyboard();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}

		GoogleAnalyticsUtil.logSearchEvent(this, searchBox.getText()
				.toString());

		((AutoCompleteTextView) searchBox).dismissDropDown();

		/*
		 * Create a searchIntent and call onNewIntent so the activity continues
		 * the search with the new intent
		 */
		Intent searchIntent = new Intent();
		searchIntent.setAction(Intent.ACTION_SEARCH);
		searchIntent.putExtra(SearchManager.QUERY, searchBox.getText()
				.toString());
		onNewIntent(searchIntent);
	}

	private String getLastChannelNodeId() {
		String channelNodeId = prefs.getString(LAST_CHANNEL_NODE_ID, null);
		return channelNodeId;
	}

	/**
	 * Autoplay and temporary channels, and channels without an id, are never remembered. commit
	 * writes synchronously before the gateway is told.
	 */
	private void saveLastChannelNodeId(Channel channel) {
		if (channel != null && channel.getId() != null
				&& !channel.isAutoPlay() && !channel.isTemporary()) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(LAST_CHANNEL_NODE_ID, channel.getId());
			editor.commit();

			RemoteGateway.saveLastChannelId(this, channel);
		}
	}

	private void clearLastSavedChannelId() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(LAST_CHANNEL_NODE_ID);
		editor.commit();

		RemoteGateway.clearSavedLastChannel(this);
	}

	/**
	 * Stores the chosen category title under "def_cat_" plus the channel id, the key
	 * restoreUserSelection reads; mVideoList must not be null.
	 */
	protected void saveUserSelection(String programTitle, Context ctx) {
		if (mVideoList.getCategory() != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(
					"def_cat_"
							+ mVideoList.getCategory().getChannel()
									.getChannelId(), programTitle);
			editor.commit();
		}
	}

	protected static String restoreUserSelection(int channelId, Context ctx) {
		String categoryTitle = prefs.getString("def_cat_" + channelId, null);
		return categoryTitle;
	}

	public void showProgressDialog() {
		// On tablets the list is hidden while progress shows and restored by hideProgressDialog,
		// which acts only if the progress view is visible.
		if (AmsApplication.isXLarge()) {
			findViewById(R.id.video_items).setVisibility(View.GONE);
		}
		progressView.setVisibility(View.VISIBLE);
	}

	public void hideProgressDialog() {
		if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
			progressView.setVisibility(View.GONE);
			if (AmsApplication.isXLarge()) {
				findViewById(R.id.video_items).setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean isProgressDialogShown() {
		return progressView != null
				&& progressView.getVisibility() == View.VISIBLE;
	}

	private void closeSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		// Nothing happens when no view has focus; HIDE_NOT_ALWAYS leaves a keyboard the user
		// opened explicitly in place.
		View v = this.getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Returns the category with id mCategoryId, or null when none matches.
	 */
	private Category getSelectedProgram() {
		Category category = null;
		if (mCategories != null) {
			Iterator<Category> iter = mCategories.iterator();
			while (iter.hasNext()) {
				Category item = iter.next();
				if (item.getId().equals(mCategoryId)) {
					category = item;
					break;
				}
			}
		}
		return category;
	}

	/**
	 * Ignored while the progress view is up. Closing drops focus, hides the keyboard and unlocks
	 * the drawer on phones; opening focuses the box, shows the keyboard and locks the drawer on
	 * phones. Tablets swap the search icon instead.
	 */
	private void toggleSearchBox() {
		if (!isProgressDialogShown()) {
			View searchBoxContainer = findViewById(R.id.search_box_holder);
			if (searchBoxContainer != null) {
				EditText searchBox = (EditText) findViewById(R.id.search_editbox);
				if (searchBoxContainer.getVisibility() == View.VISIBLE) {
					if (searchBox.isFocused()) {
						searchBox.clearFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								searchBox.getApplicationWindowToken(), 0);
						searchBoxContainer.requestFocus();
					}
					searchBoxContainer.setVisibility(View.GONE);
					if (findViewById(R.id.search_background) != null) {
						findViewById(R.id.search_background).setVisibility(
								View.GONE);
					}
					if (AmsApplication.isXLarge()) {
						((ImageView) findViewById(R.id.search_button))
								.setImageResource(R.drawable.icon_search_state_list);
					} else {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
					}
				} else {
					if (findViewById(R.id.search_background) != null) {
						findViewById(R.id.search_background).setVisibility(View.VISIBLE);
					}
					searchBoxContainer.setVisibility(View.VISIBLE);
					searchBox.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
					if (AmsApplication.isXLarge()) {
						((ImageView) findViewById(R.id.search_button))
								.setImageResource(R.drawable.icon_close_search_state_list);
					} else {
						mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
					}
				}
			}
		}
	}

	/**
	 * If the remote player is already playing this item, its controller is resumed. Otherwise any
	 * other playing item is stopped, ignoring a RemoteException, before updateNowPlaying starts
	 * this one.
	 */
	private void proceedToController(FeedItem clickedItem, int itemIndex) {
		FeedItem currentlyPlayingItem = RemotePlayer
				.getCurrentPlayingNonAdMediaItem();
		if (RemotePlayer.isActive() && currentlyPlayingItem != null) {
			if (currentlyPlayingItem != null
					&& currentlyPlayingItem.getId() != null
					&& currentlyPlayingItem.getId()
							.equals(clickedItem.getId())) {
				resumeController();
				return;
			} else {
				try {
					RemotePlayer.getInstance().stop();
				} catch (RemoteException e) {
				}
			}
		}
		updateNowPlaying(clickedItem, itemIndex, true);

	}

	@Override
	public void onVideoListItemsClick(final FeedItem clickedItem,
			final int itemIndex) {
		// With the category menu open, an item click only closes the menu. Otherwise a linked item
		// opens its link with the back icon shown, an item whose details setting is "ALWAYS" opens
		// details, and anything else plays.
		if (isClickAllowed(R.id.video_items)) {
			if (findViewById(R.id.video_items_programs_main).isShown()) {
				toggleCategories();
			} else {
				if (clickedItem.getLink() != null) {
					setNavigationState(NavigationState.BACK_BUTTON);
					openLink(clickedItem.getLink(), null, -1);
				} else if ("ALWAYS".equals(clickedItem
						.getShowDetails())) {
					showVideoDetails(clickedItem, itemIndex, false);
				} else {
					proceedToController(clickedItem, itemIndex);
				}
			}
		}
	}

	@Override
	public void onVideoListDetailsClick(FeedItem clickedItem, final int itemIndex) {
		// The reverse default of an item click: details open unless the item's details setting is
		// "NO", which plays it; a link still takes priority.
		if (isClickAllowed(R.id.video_items)) {
			if (clickedItem.getLink() != null) {
				setNavigationState(NavigationState.BACK_BUTTON);
				openLink(clickedItem.getLink(), null, -1);
			} else if ("NO".equals(clickedItem
					.getShowDetails())) {
				proceedToController(clickedItem, itemIndex);
			} else {
				showVideoDetails(clickedItem, itemIndex, false);
			}
		}
	}

	@Override
	public void onVideoListChannelClick(Channel channel) {
		// Clicking the channel already shown does nothing. channel.getId() must be a numeric
		// string, since Integer.parseInt throws NumberFormatException otherwise.
		if (mVideoList == null || mVideoList.getCategory() == null
				|| mVideoList.getCategory().getChannel().getChannelId() != Integer
						.parseInt(channel.getId())) {
			if (isClickAllowed(R.id.video_items)) {
				setNavigationState(NavigationState.BACK_BUTTON);
				logScreen();
				openChannel(channel.getId(), null, true);
			}
		}
	}

	protected void showVideoDetails(FeedItem item, int position,
			boolean isAutoDetails) {
		// Items without a layout cannot open details, because the layout id is passed as the
		// container id. Results come back under request 1009, where the auto-details flag is
		// handled.
		if (item != null && item.getLayout() != null) {
			Intent intent;

			if (AmsApplication.isXLarge()) {
				intent = new Intent(this, VideoDetailsDialog.class);
			} else {
				intent = new Intent(this, VideoDetails.class);
			}
			intent.putExtra("com.telmezo.ams.itemId", item.getId());
			intent.putExtra("com.telmezo.ams.itemPosition", position);
			intent.putExtra("com.telmezo.ams.containerId", item.getLayout()
					.getId());
			intent.putExtra("com.telmezo.ams.isSearchResult", isSearchResult);
			if (isAutoDetails) {
				intent.putExtra("com.telmezo.ams.autoDetailsItem", true);
			}

			startActivityForResult(intent, 1009);
		} else {
			Log.w(TAG, "Could not open details. item or layout is null");
		}
	}

	private boolean isCategoriesMenuOpened() {
		View layoutRoot = findViewById(R.id.video_items_programs_main);
		return layoutRoot.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onConnectToTVBannerDiscarded() {
		super.onConnectToTVBannerDiscarded();
	}

	/**
	 * Icons already held by the Volley cache are skipped, and the rest are loaded at MINOR
	 * priority.
	 */
	private void precacheChannelThumbnails(Channel[] list) {
		for (Channel item : list) {
			VolleySingleton volleyCache = VolleySingleton.getInstance(this);
			if (item.getIconUrl() != null
					&& !volleyCache.containsKey(item.getIconUrl())) {
				// load with lower priority, in order to avoid impacting
				// overall performance
				volleyCache.loadImage(item.getIconUrl(), Request.Priority.MINOR, true, true);
			}
		}
	}

	/**
	 * Only the 50-item on-load run is kept in the prefetcher field for cancelPrefetching to stop;
	 * scroll runs are started without being stored.
	 */
	private void precacheVideoThumbnails(int startVideoIndex,
			boolean isScrollingUp, int size, List<FeedItem> items) {
		if (size == 50) {
			prefetcher = new PrefetcherThread(startVideoIndex, isScrollingUp,
					size, items);
			prefetcher.start();
		} else {
			new PrefetcherThread(startVideoIndex, isScrollingUp, size, items)
					.start();
		}
	}

	/**
	 * Expansion slides the menu from -h to 0 and collapse from 0 to -h over 200 ms, where h is the
	 * frame's measured height; before the first layout h is 0 and the slide is not visible.
	 */
	private void createAnim() {
		View frame = findViewById(R.id.program_frame);
		if (frame != null) {
			int h = frame.getMeasuredHeight();
			expandAnim = new TranslateAnimation(0, 0, -h, 0);
			expandAnim.setAnimationListener(expandListener);
			collapseAnim = new TranslateAnimation(0, 0, 0, -h);
			collapseAnim.setAnimationListener(collapseListener);
			expandAnim.setDuration(200);
			expandAnim.setInterpolator(new AccelerateInterpolator(1.0f));
			collapseAnim.setDuration(200);
			collapseAnim.setInterpolator(new AccelerateInterpolator(1.0f));
		}
	}

	/**
	 * After the collapse animation the menu is hidden, the category title is restored and the
	 * dimmed background removed.
	 */
	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			View layoutRoot = findViewById(R.id.video_items_programs_main);
			layoutRoot.setVisibility(View.GONE);
			toggleCategory(true);
			View dimmedBgr = findViewById(R.id.dimmed_background);
			if (dimmedBgr != null) {
				dimmedBgr.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	Animation.AnimationListener expandListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharingService service = AmsApplication.getApplication()
				.getSharingService();
		if (service != null) {
			service.unregisterSharingListener(listener);
		}
		if (connectToTVController != null) {
			connectToTVController.detachSharingServiceListener();
		}
		hideProgressDialog();

		mVideoList = null;
		expandAnim = null;
		collapseAnim = null;
		isStarted = false;
	}

	private void checkInternetStatus() {
		// NetworkUtil.isOnline runs on a background thread, and its result is applied to the error
		// message and tabs on the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final boolean isOnline = NetworkUtil.isOnline();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						toggleNoInternetError(!isOnline);
						tabHost.getTabWidget().setEnabled(isOnline);
					}
				});
			}
		}).start();
	}

	/**
	 * Showing the error also disables the search box, and hiding it enables the box.
	 */
	protected void toggleNoInternetError(boolean show) {
		findViewById(R.id.error_msg).setVisibility(show ? View.VISIBLE : View.GONE);
		setSearchBoxState(!show);
	}

	/**
	 * The title holder is visible only when asked for, with at least two categories and outside
	 * search results.
	 */
	protected void toggleCategory(boolean show) {
		findViewById(R.id.program_title_holder).setVisibility((show &&
                mCategories != null &&
                mCategories.size() > 1 &&
                !isSearchResult) ? View.VISIBLE : View.GONE);
	}

	private void setSearchBoxState(boolean enabled) {
		EditText searchBox = (EditText) findViewById(R.id.search_editbox);
		searchBox.setEnabled(enabled);
	}

	/**
	 * The back button is always clickable; other clicks pass only while the no-internet error is
	 * hidden.
	 */
	private boolean isClickAllowed(int clickedViewId) {
		return clickedViewId == R.id.back_button
				|| findViewById(R.id.error_msg).getVisibility() != View.VISIBLE;
	}

	public void setVideoList(VideoList list) {
		mVideoList = list;
	}

	public VideoList getVideoList() {
		return mVideoList;
	}

	public String getQuery() {
		return query;
	}

	public void hideTabHost() {
		if (tabHost != null) {
			tabHost.setVisibility(View.GONE);
		}
	}

	public void showTabHost() {
		if (tabHost != null) {
			tabHost.setVisibility(View.VISIBLE);
		}
	}

	public void hideExploreMore() {
		if (holder != null) {
			View view = holder.findViewById(R.id.explore_more_button);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	public void setCurrentLink(String link) {
		mLink = link;
	}

	/**
	 * The explore-more view is inflated and added to holder only once per render and simply made
	 * visible again later.
	 */
	public void showExploreMore() {
		View view = holder.findViewById(R.id.explore_more_button);
		if (view == null) {
			view = getLayoutInflater().inflate(R.layout.explore_more,
					null);
			view.setOnClickListener(this);

			TextView textview = (TextView) view.findViewById(R.id.explore_more_text);
			if (textview != null) {
				textview.setTypeface(AmsApplication.fontRegular);
				textview.getPaint().setSubpixelText(true);
			}

			holder.addView(view);
		}
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Loads the categories of the channel named in the activity's current intent on a background
	 * thread. A requested category id is written as the channel's saved selection, so
	 * onCategoriesLoaded picks it. Any exception is logged and leaves the list empty or partial,
	 * and onPostExecute still runs; an empty list just hides the progress view.
	 */
	private class LoadCategoriesTask extends AsyncTask<String, Integer, Void> {

		private boolean showProgress = false;
		private boolean animateConnectToTVBanner = true;
		private String categoryId = null;
		private boolean forceRefresh;
		private final List<Category> loadedCategories = new ArrayList<Category>();

		public LoadCategoriesTask(boolean showProgress,
				boolean animateConnectToTVBanner, String categoryId,
				boolean forceRefresh) {
			this.showProgress = showProgress;
			this.animateConnectToTVBanner = animateConnectToTVBanner;
			this.categoryId = categoryId;
			this.forceRefresh = forceRefresh;
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				String channelId = getIntent().getExtras().getString(
						"com.telmezo.ams.channel");
				Channel channel = AmsApplication.getApplication()
						.getSharingService().getChannelById(channelId);
				List<Category> items = AmsApplication.getApplication()
						.getSharingService()
						.getCategories(channel.getChannelId(), forceRefresh);

				loadedCategories.clear();

				Iterator<Category> iter = items.iterator();
				while (iter.hasNext()) {
					Category item = iter.next();
					loadedCategories.add(item);
					if (categoryId != null && categoryId.equals(item.getId())) {
						// remember the requested category as the user's selection
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("def_cat_" + channel.getChannelId(),
								item.getTitle());
						editor.commit();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "An error has occurred while loading categories", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Results are dropped when the activity is finishing or the task was cancelled;
			// otherwise mCategories is replaced before onCategoriesLoaded reads it.
			if (!isFinishing() && !isCancelled()) {
				mCategories.clear();
				mCategories.addAll(loadedCategories);
				onCategoriesLoaded(showProgress, animateConnectToTVBanner);
			}
		}

		@Override
		protected void onPreExecute() {
			if (!isCancelled()) {
				if (animateConnectToTVBanner
						&& connectToTVController.isTooltipVisible()) {
					connectToTVController.toggleTooltip(false, false);
				}
				if (showProgress) {
					showProgressDialog();
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			hideProgressDialog();
		}
	}

	/**
	 * Handles the account lookup result. A null or "{}" result offers account creation, and
	 * unparsable JSON shows an error toast. Missing keys leave their defaults: a logged-in flag
	 * with neither email shows a notice and then the login flow, an email under the first key
	 * opens the login flow with it, and no email under the second key offers account creation.
	 */
	class VLGetAccountsListenerImpl implements GetAccountsListener {
		private FeedItem item;
		private int itemIndex;

		public VLGetAccountsListenerImpl(FeedItem item, int itemIndex) {
			this.item = item;
			this.itemIndex = itemIndex;
		}

		@Override
		public void onGetAccountsResult(String result) {
			JSONObject accounts = null;
			if (result != null && !result.equals("{}")) {
				try {
					accounts = new JSONObject(result);
				} catch (JSONException e) {
					hideProgressDialog();
					Log.e(TAG, e.getMessage(), e);
					CommonUtil.showToast(VideoListActivity.this,
							"Error: cannot complete action.", Toast.LENGTH_LONG);
					return;
				}
			} else {
				hideProgressDialog();
				showCreateAccountDialog(item, itemIndex);
				return;
			}
			hideProgressDialog();

			String emailWibi = null;
			try {
				emailWibi = accounts.getString("FPS-WIBI-LOGIN");
			} catch (JSONException e) {
			}
			String emailFlipps = null;
			try {
				emailFlipps = accounts.getString("FPS-LOGIN");
			} catch (JSONException e) {
			}
			boolean isLoggedInFlipps = false;
			try {
				isLoggedInFlipps = accounts.getBoolean("FPS-FLIPPS-ISLOGGED");
			} catch (JSONException e) {
			}

			if (isLoggedInFlipps
					&& (emailFlipps == null || emailFlipps.length() == 0)
					&& (emailWibi == null || emailWibi.length() == 0)) {
				new AlertDialog.Builder(VideoListActivity.this)
						.setMessage(
								getString(R.string.lstr_no_email_for_tivihub))
						.setNegativeButton(
								getString(R.string.lstr_button_ok_title),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										showWibiLogin(null, item, itemIndex);
									}
								}).show();
			} else if (emailWibi != null && emailWibi.length() > 0) {
				showWibiLogin(emailWibi, item, itemIndex);
			} else if (emailFlipps == null || emailFlipps.length() <= 0) {
				showCreateAccountDialog(item, itemIndex);
			}
		}

	};

	/**
	 * Link entries leave channelId at 0 and categoryId null, and channel entries leave link null;
	 * onBackPressed tells them apart by a non-null link.
	 */
	private class HistoryStackEntry {

		private int channelId;
		private String categoryId;
		private String link;

		public HistoryStackEntry(int channelId, String categoryId) {
			this.channelId = channelId;
			this.categoryId = categoryId;
		}

		public HistoryStackEntry(String link) {
			this.link = link;
		}

		public int getChannelId() {
			return channelId;
		}

		public String getCategoryId() {
			return categoryId;
		}

		public String getLink() {
			return link;
		}

		@Override
		public String toString() {
			return "HistoryStackEntry [channelId=" + channelId + ", categoryId="
					+ categoryId + ", link=" + link + "]";
		}
	}

	/**
	 * A channel equal to the top entry is not pushed again; categories count as equal when both
	 * are null or both hold the same id.
	 */
	private void addOpenedChannel(int channelId, String categoryId) {
		int size = openedLists.size();
		if (size > 0) {
			HistoryStackEntry lastChannelStackEntry = openedLists
					.elementAt(size - 1);
			int lastChannel = lastChannelStackEntry.getChannelId();
			String lastCategoryId = lastChannelStackEntry.getCategoryId();
			if (lastChannel == channelId
					&& ((categoryId == null && lastCategoryId == null) || (categoryId != null && categoryId
							.equals(lastCategoryId)))) {
				return;
			}
		}
		HistoryStackEntry stackEntry = new HistoryStackEntry(channelId,
				categoryId);
		openedLists.push(stackEntry);
	}

	/**
	 * A link equal to the top entry's link is not pushed again.
	 */
	private void addOpenedLink(String link) {
		int size = openedLists.size();
		if (size > 0) {
			HistoryStackEntry lastChannelStackEntry = openedLists
					.elementAt(size - 1);
			if (lastChannelStackEntry.getLink() != null
					&& lastChannelStackEntry.getLink().equals(link)) {
				return;
			}
		}
		HistoryStackEntry stackEntry = new HistoryStackEntry(link);
		openedLists.push(stackEntry);
	}

	private void clearSearchBoxText() {
		AutoCompleteTextView searchBox = (AutoCompleteTextView) findViewById(R.id.search_editbox);
		searchBox.setText("");
		searchBox.setHint(R.string.lstr_search_for_hint);
	}

	/**
	 * Requests thumbnails for up to size items next to startVideoIndex, going down or up. Starting
	 * at 10 going down with size 10 covers 11 to 20, and going up covers 9 to 0. Out-of-range
	 * indexes are skipped and a null item ends the run. The image loads are posted to the UI
	 * thread, and cancel stops the loop after its current step.
	 */
	class PrefetcherThread extends Thread {
		private boolean isRunning;
		private int startVideoIndex;
		private boolean isScrollingUp;
		private int size;
		private List<FeedItem> items;

		public PrefetcherThread(int startVideoIndex, boolean isScrollingUp,
				int size, List<FeedItem> items) {
			this.startVideoIndex = startVideoIndex;
			this.isScrollingUp = isScrollingUp;
			this.size = size;
			this.items = items;
		}

		@Override
		public void run() {
			synchronized (prefetcherLock) {
				try {
					isRunning = true;

					for (int i = 1; i <= size && isRunning; i++) {
						int videoIndex;
						if (isScrollingUp) {
							videoIndex = startVideoIndex - i;
						} else {
							videoIndex = startVideoIndex + i;
						}
						if (videoIndex < items.size() && videoIndex >= 0) {
							final FeedItem item = items.get(videoIndex);

							if (item == null) {
								break;
							}

							final String imageUrl = item.getThumbnailUrl();
							if (imageUrl != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										VolleySingleton.getInstance(VideoListActivity.this)
											.loadImage(imageUrl, Request.Priority.LOW, false, false);
									}
								});
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				} finally {
					isRunning = false;
				}
			}
		}

		public void cancel() {
			isRunning = false;
		}
	}

	@Override
	public void onRefresh() {
		findViewById(R.id.refresh_label).setVisibility(View.VISIBLE);
		if (mLink != null) {
			getService().invalidateVideoList(mVideoList.getId());
			openLink(mLink, scrollToItemId, scrollToItemPosition, false);
		} else {
			refreshCategory();
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.refresh_label).setVisibility(View.GONE);
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(false);
				}
			}
		}, 10000);
	}

	private void refreshCategory() {
		// Outside search, categories are reloaded with forceRefresh and no progress view, unless a
		// categories task is already running; in search, the query is run again without progress.
		if (!isSearchResult) {
			if (categoriesTask == null
					|| !categoriesTask.getStatus().equals(
							AsyncTask.Status.RUNNING)) {
				categoriesTask = new LoadCategoriesTask(false, false, null,
						true).execute();
			}
		} else {
			EditText searchBox = (EditText) findViewById(R.id.search_editbox);
			if (searchBox != null) {
				/*
				 * Create a searchIntent and call onNewIntent so the activity
				 * continues the search with the new intent
				 */
				Intent searchIntent = new Intent();
				searchIntent.setAction(Intent.ACTION_SEARCH);
				searchIntent.putExtra(SearchManager.QUERY, searchBox.getText()
						.toString());
				searchIntent.putExtra("REFRESH_SEARCH_PROGRESS", false);
				onNewIntent(searchIntent);
			}
		}
	}

	/**
	 * Banner height in dp: 75 on tablets, 140 on phones in the six listed languages, and 105 on
	 * other phones.
	 */
	private int calculateConnectToTVBannerHeight() {
        int height;
        String language = Locale.getDefault().getLanguage();

		if (AmsApplication.isXLarge()) {
			height = 75;
		} else if ("de".equals(language) || "es".equals(language) || "fr".equals(language) || "it".equals(language) || "pt".equals(language) || "ru".equals(language)) {
			height = 140;
		} else {
			height = 105;
		}

		return height;
	}

	/**
	 * Grid columns: tablets use 5 for movies and 3 otherwise, phones use 2 for movies and 1
	 * otherwise.
	 */
	private int getColumnsCount(Layout layout) {
		int res;
		if (AmsApplication.isXLarge()) {
			if (layout.isMovie()) {
				res = 5;
			} else {
				res = 3;
			}
		} else {
			if (layout.isMovie()) {
				res = 2;
			} else {
				res = 1;
			}
		}
		return res;
	}

	/**
	 * The stored run is told to stop first, so taking the lock waits only until its current step
	 * ends; then the low-priority Volley requests are cancelled.
	 */
	private void cancelPrefetching() {
		if (prefetcher != null) {
			prefetcher.cancel();
			prefetcher = null;
		}
		synchronized (prefetcherLock) {
			VolleySingleton.getInstance(VideoListActivity.this).cancelPrefetching(Request.Priority.LOW);
		}
	}

	/**
	 * An open search box is closed before the drawer opens.
	 */
	private void toggleChannelList(boolean visible) {
		mDrawerLayout.clearAnimation();
		if (visible) {
			View searchBoxContainer = findViewById(R.id.search_box_holder);
			if (searchBoxContainer != null && searchBoxContainer.getVisibility() == View.VISIBLE) {
				toggleSearchBox();
			}
			mDrawerLayout.openDrawer(mDrawerContainer);
		} else {
			mDrawerLayout.closeDrawers();
		}
	}

	/**
	 * The dialog sits over a blurred copy of the screen, blur radius 15, in place of the usual
	 * dimming. On tablets it is 728 dp wide and five-sixths of the display height, plus 40 px for
	 * movie items; a 1200 px display gives 1000, or 1040 for a movie. On phones it fills the
	 * screen.
	 */
	private void showCreateAccountDialog(final FeedItem item, final int itemIndex) {

		final Dialog dialog = new Dialog(VideoListActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.create_account_overlay_dialog);

        Bitmap screenshot;
		if (AmsApplication.isXLarge()) {
			View v = getWindow().getDecorView().getRootView();
			v.setDrawingCacheEnabled(true);

			screenshot = v.getDrawingCache();

			// Calculate dialog size
			Display display = getWindowManager().getDefaultDisplay();
			int hHeight = display.getHeight();
            int hWidth = (int) CommonUtil.convertDpToPixel(728, this);
            int hHeight2 = hHeight * 5 / 6;

			boolean isMovieItem = AmsApplication.getApplication()
					.getSharingService().isMovieItem(item);
			if (isMovieItem) {
                hHeight2 += 40;
            }

			dialog.getWindow().setLayout(hWidth, hHeight2);
		} else {
			screenshot = CommonUtil.takeScreenShot(this);

			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

        Drawable drawableBackground = null;
		if (screenshot != null) {
			Bitmap fast = CommonUtil.fastblur(screenshot, 15);
			if (fast != null) {
				drawableBackground = new BitmapDrawable(getResources(), fast);
			}
		}

		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		if (drawableBackground != null) {
			dialog.getWindow().setBackgroundDrawable(drawableBackground);
		}

		dialog.getWindow().setWindowAnimations(
				R.style.LoginOverlayAnimations);
		TextView tv = (TextView) dialog.findViewById(R.id.overlay_message);
		tv.getPaint().setSubpixelText(true);
		tv.getPaint().setTypeface(AmsApplication.fontCondensed);
		Button btn = (Button) dialog.findViewById(R.id.btn_sign_up);
		btn.setTypeface(AmsApplication.fontBold);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				initiateAccountSignUp(item, itemIndex);
			}
		});

		Button wibiLoginButton = (Button) dialog.findViewById(R.id.btn_wibi_login);

		wibiLoginButton.setTypeface(AmsApplication.fontBold);
		wibiLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showWibiLogin(null, item, itemIndex);
			}
		});

		ImageView closeButton = (ImageView) dialog.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void showWibiLogin(String emailWibi, FeedItem item, int itemIndex) {
	}

	/**
	 * Starts the first-time guide in login mode for the item's original channel; the result
	 * returns under request 1002, where permission is checked again before playback.
	 */
	private void initiateAccountSignUp(FeedItem item, int itemIndex) {
		Channel originalChannel = AmsApplication.getApplication().getSharingService().getOriginalChannel(item);

		Intent intent;
		if (AmsApplication.isXLarge()) {
			intent = new Intent(VideoListActivity.this, FirstTimeUserGuideXLarge.class);
		} else {
			intent = new Intent(VideoListActivity.this, FirstTimeUserGuide.class);
		}
		intent.putExtra("START_LOGIN", true);
		intent.putExtra("com.telmezo.ams.channelId", originalChannel.getChannelId());
		intent.putExtra("com.telmezo.ams.itemId", item.getId());
		intent.putExtra("com.telmezo.ams.itemPosition", itemIndex);

		startActivityForResult(intent, 1002);
	}
	
	class VLAuthorizableImpl implements Authorizable {
		private FeedItem item;
		private int itemIndex;

		public VLAuthorizableImpl(FeedItem item, int itemIndex) {
			this.item = item;
			this.itemIndex = itemIndex;
		}

		@Override
		public void onStartLogin() {
			showProgressDialog();
		}

		@Override
		public void onLoginResult(int requestCode, int resultCode, Channel channel, Intent data) {
			// The channel login screen opens unless the result code is -15100 or -15101 and
			// permission is held. When the code matched but permission is missing, the login
			// screen is told the subscription is not valid. Otherwise the item plays.
			boolean hasPermission = ChannelSessionManager.hasPermission(item);
			if (resultCode != -15100 &&
                    resultCode != -15101 ||
                    !hasPermission) {
				Intent intent;

				if (AmsApplication.isXLarge()) {
					intent = new Intent(VideoListActivity.this, ChannelLoginActivityXLarge.class);
				} else {
					intent = new Intent(VideoListActivity.this, ChannelLoginActivity.class);
				}

				intent.putExtra("com.telmezo.ams.channel", channel.getId());
				intent.putExtra("com.telmezo.ams.itemId", item.getId());
				intent.putExtra("com.telmezo.ams.itemPosition", itemIndex);

				if (resultCode == -15100 || resultCode == -15101) {
					intent.putExtra("com.telmezo.ams.channelValidSubscription", false);
				}

				startActivityForResult(intent, 1002);
			} else {
				proceedToController(item, itemIndex);
			}

			hideProgressDialog();
		}
	}

	/**
	 * Dimension 4 holds the current link and 6 the channel title. Dimension 5 holds the channel id
	 * whenever it is positive, otherwise the group name.
	 */
	private void logScreen() {
		if (mVideoList == null) {
			return;
		}
		String screenName = getGAScreenName();
		Map<Integer, String> dimensions = new HashMap<Integer, String>();
		if (!TextUtils.isEmpty(mLink)) {
			dimensions.put(4, mLink);
		}
		if (mVideoList.getCategory() != null) {
			Channel channel = mVideoList.getCategory().getChannel();
			if (channel != null) {
				String channelGroupName = channel.getGroupName();
				if (!TextUtils.isEmpty(channelGroupName)) {
					dimensions.put(5, channelGroupName);
				}
				String channelTitle = channel.getTitle();
				if (!TextUtils.isEmpty(channelTitle)) {
					dimensions.put(6, channelTitle);
				}
				int channelId = channel.getChannelId();
				if (channelId > 0) {
					dimensions.put(5, Integer.toString(channelId));
				}
			}
		}
		GoogleAnalyticsUtil.logAppView(this, screenName, dimensions, null);
	}

	/**
	 * A single layout is reported as a movie or mixed list screen; zero or several layouts are
	 * reported as a multilayout screen.
	 */
	private String getGAScreenName() {
		String s;

		if (mVideoList == null) {
			s = null;
		} else {
			List<Layout> layouts = mVideoList.getLayouts();
			if (layouts.size() == 1) {
				Layout layout = layouts.get(0);
				s = layout.isMovie() ? "List Screen - Movie"
						: "List Screen - Mixed";
			} else {
				s = "Multilayout Screen";
			}
		}

		return s;
	}
}
