/*
 * An Android screen that lists a channel's categories (programs) and the videos of the chosen one,
 * with paging, search and thumbnail prefetch. onCreate reads the channel from the intent, builds
 * the layout and starts LoadProgramsTask. When that finishes, onProgramsLoaded fills the
 * categories view and calls loadVideos for the saved category or the first one. loadVideos runs
 * LoadVideosTask for page 1, and later pages are requested from onScroll or loadMoreVideos at
 * videos.size()+1. Search goes through onNewIntent and handleIntent, which point programId at the
 * search results container. The tasks share programs, videos, total, programId, query,
 * isSearchResult and the progress dialog pd with the UI methods.
 */
package com.telmezo.ams.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.Vibrator;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.content.AmsDbHelper;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.ui.view.ChannelsScrollView;
import com.telmezo.ams.ui.view.ProgramsGridView;
import com.telmezo.ams.ui.xlarge.VideoDetailsDialog;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.StringUtil;
import com.telmezo.ams.wibi.WibiSessionManager;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;
import com.peltadex.wasp.CallbackBitmapObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, scroll and item-click listener. onClick dispatches on the view
 * id, onScroll drives paging, and onItemClick opens or plays the tapped video.
 */
public class RemoteSelectorV2 extends AmsActivity implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	/**
	 * Fetches the channel root's children as the category list. It takes no params and fills
	 * programs from the background thread, then onPostExecute hands off to onProgramsLoaded on the
	 * UI thread.
	 */
	private class LoadProgramsTask extends AsyncTask<String, Integer, Void>
	{
		@Override
		protected Void doInBackground(String... arg0)
		{
			try
			{
				// Reads the items the sharing service returns for the channel root. An empty array
				// leads to one remote update from index 1 with no query, then a second read. If
				// that read is also empty, programs ends up empty.
				ControllerItem items[] = AmsApplication.getApplication().getSharingService().getItemsById(channel.getRootId(), false);
				
				if (items.length == 0)
				{
					// call updateRemoteService with parent id for now
					AmsApplication.getApplication().getSharingService().updateRemoteService(channel.getRootId(), 1, null);
					items = AmsApplication.getApplication().getSharingService().getItemsById(channel.getRootId(), false);
				}
						
				// programs is cleared rather than replaced on reloads, such as loadPrograms after
				// leaving a search. This keeps the same list object that an existing
				// ProgramsGridAdapter was built with, so notifyDataSetChanged in onProgramsLoaded
				// shows the new contents.
				if (programs == null)
				{
					programs = new ArrayList<ControllerItem>();
				} else
					programs.clear();
				
				for (ControllerItem item : items)
				{
					//Exclude search results container from programs list.
					if (!item.isSearchResultsContainer()) {
						programs.add(item);
					}
				}
			}
			catch (Exception e)
			{
				// Any failure, including a RemoteException from the service, is only logged.
				// programs keeps what it held before, which is null on a first failed load, and
				// onProgramsLoaded then just dismisses the dialog.
				Log.w("IMS:RemoteSelectorV2", "An error has occured while loading programs.", e);
			}
					
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			//If activity is in process of finishing (e.g. user pressed BACK
			//button during loading) do not update views.
			if (!RemoteSelectorV2.this.isFinishing()) {
				onProgramsLoaded();
			}
		}

		@Override
		protected void onPreExecute()
		{
			// The dialog is stored in pd and dismissed later by onProgramsLoaded or
			// onVideosLoaded.
			showProgressDialog();
		}
	}

	/**
	 * Loads one page of a container's children. params[0] is the container id and params[1] the
	 * 1-based start index; a third value passed by loadVideos is not read. Results stay in the
	 * task's fields until onPostExecute merges them into videos on the UI thread.
	 */
	public class LoadVideosTask extends AsyncTask<String, Integer, Void> 
	{
		/**
		 * 1-based index of this page's first item. doInBackground overwrites it from params[1], so
		 * the constructor value only matters to onPreExecute, which runs first.
		 */
		private int startIndex;
		/**
		 * The container this page belongs to, compared with programId when the page arrives.
		 */
		private String containerId;
		/**
		 * Items from startIndex to the end of the container. Assigned last, so it stays null if
		 * any earlier step threw.
		 */
		private List<ControllerItem> loaded;
		/**
		 * Item count for the container. It is null if the background step failed before setting
		 * it.
		 */
		private Integer loadedTotal;

		public LoadVideosTask() {}
		
		public LoadVideosTask(int startIndex) {
			this.startIndex = startIndex;
		}

		@Override
		protected Void doInBackground(String... params)
		{
			try {
				// check if we need to wait for data to arrive from remote service (start index != 1)
				// or this is search result
				startIndex = Integer.parseInt(params[1]);
				containerId = params[0];

				List<ControllerItem> list = new ArrayList<ControllerItem>();
				
				ControllerItem items[] = AmsApplication.getApplication().getSharingService().getItemsById(params[0], false);
				// The remote service is asked for more data when nothing is cached, when a later
				// page is wanted, or when a search query is set. Otherwise total is the count that
				// the container kept from its last load, or else the items it holds.
				if (items.length == 0 || startIndex != 1 || query != null)
				{
					// The return value of updateRemoteService becomes the total. The cache is then
					// read again so that items also holds the newly fetched page.
					loadedTotal = AmsApplication.getApplication().getSharingService().updateRemoteService(params[0], startIndex, query);
					// update adapter with new items
					items = AmsApplication.getApplication().getSharingService().getItemsById(params[0], false);
				}
				else
				{
					// getChildCount gives a string or null. For example, 25 cached items with no
					// stored count give a total of 25. A non-numeric string makes Integer.valueOf
					// throw, which is caught below and leaves loaded null.
					String childCount = AmsApplication.getApplication().getSharingService().getChildCount(params[0]);
					loadedTotal = childCount == null ? items.length : Integer.valueOf(childCount);
				}

				// collect the new items; videos is updated on the UI thread in onPostExecute
				for (int i = startIndex-1; i < items.length; i++)
					list.add(items[i]);
				// Example: with startIndex 21 and 40 items now held, the loop copies items[20] to
				// items[39], which is 20 items. If startIndex is past the end, the list is empty.
				loaded = list;
			}
			catch (Exception e)
			{
				// On failure, loaded stays null. onPostExecute then leaves videos and total
				// unchanged but still calls onVideosLoaded.
				Log.w("IMS:RemoteSelectorV2", "An error has occured while loading videos.", e);
			}
	
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			//If activity is in process of finishing (e.g. user pressed BACK
			//button during loading) do not update views.
			if (!RemoteSelectorV2.this.isFinishing()) {
				// A page of a container that is no longer selected is dropped.
				if (containerId != null && !containerId.equals(programId)) {
					return;
				}

				// videos is created when the first page arrives. Adapters are built around this
				// same list and refreshed in place afterwards.
				if (videos == null) {
					videos = new ArrayList<ControllerItem>();
				}

				if (loaded != null) {
					// total changes only when a count was obtained. Otherwise the old total
					// remains the limit that onScroll and loadMoreVideos compare videos.size()
					// against.
					if (loadedTotal != null)
						total = loadedTotal;

					// A page starting at index 1 replaces the list, which is how a new category or
					// search resets it. Any later page appends to it.
					if (startIndex == 1) // clear all items
						videos.clear();

					// update videos list
					videos.addAll(loaded);
				}

				// The start index lets onVideosLoaded rebuild the adapter for a first page and
				// only notify it for later pages.
				onVideosLoaded(startIndex);
				
				// Hides the loading footer shown by onScroll or loadMoreVideos once any page
				// arrives. The view may be absent in some layouts.
				if (findViewById(R.id.loading_view) != null) {
					findViewById(R.id.loading_view).setVisibility(View.GONE);
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Do not display search progress bar if another progress
			// dialog is shown. Instead we'll have duplicated progress
			// dialogs.
			if ((pd == null || !pd.isShowing()) 
					&& ((videos == null) || // if no videos show loading dialog  
							isSearchResult || // this is search result
							(startIndex == 1))) {
				// Example: a later page started from onScroll uses the no-arg constructor, so
				// startIndex is still 0 here. With videos already set and no search, no dialog is
				// shown for it.
				showProgressDialog();
			}
		}
	}
	
	/**
	 * How many thumbnails beyond the visible edge precacheVideoThumbnails requests.
	 */
	private static final int PRECACHE_NUMBER_OF_IMAGES = 10;

	/**
	 * The progress dialog currently in use. It is set by showProgressDialog and set back to null
	 * after dismissal, so later isShowing checks see no dialog.
	 */
	protected ProgressDialog pd = null;
	/**
	 * The latest videos task. Paging checks that its status is not RUNNING, so only one page loads
	 * at a time. It starts out unexecuted (PENDING), which lets the first scroll-triggered load go
	 * ahead.
	 */
	protected AsyncTask<String, Integer, Void> task = new LoadVideosTask();
	/**
	 * Taken from the launching intent and cleared in onDestroy. onProgramsLoaded and
	 * onVideosLoaded check it for null for that reason.
	 */
	private Channel channel;
	/**
	 * The current container's item count as last reported. Paging stops once videos.size() reaches
	 * it.
	 */
	protected int total;
	protected List<ControllerItem> videos;
	protected List<ControllerItem> programs;
	/**
	 * The search text. It is null while browsing a category; when it is non-null, LoadVideosTask
	 * always asks the remote service.
	 */
	protected String query;
	/**
	 * The container whose videos are shown: a category node id, or the search results container
	 * after a search.
	 */
	protected String programId;
	protected boolean isSearchResult;
	protected boolean isMoviesChannel = false;

	/**
	 * Rebuilt by createAnim from the measured frame height every time the categories panel is
	 * toggled.
	 */
	protected TranslateAnimation expandAnim;
	protected TranslateAnimation collapseAnim;

	/**
	 * The first visible position at the previous scroll-state change, used to tell the scroll
	 * direction.
	 */
	private int mLastFirstVisibleItem = 0;
	private boolean mIsScrollingUp = false;
	private Typeface defaultFont = null;
	private Typeface boldFont = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (getIntent().getExtras().containsKey("com.telmezo.ams.channel"))
		{
			//set global var to skip extra processing with condition checks
			channel = (Channel) getIntent().getParcelableExtra("com.telmezo.ams.channel");
			
			// Channel type 1 is what sets isMoviesChannel. That flag selects the movies layout,
			// the grid paging math and opening details instead of playing.
			if (channel.getChannelType() == 1)
			{
				this.isMoviesChannel = true;
			}
			else 
			{
				this.isMoviesChannel = false;
			}
		}

		FlurryAgent.onPageView();
		// initUI sets the content view, so it must run before any findViewById. loadPrograms runs
		// last so its callbacks find the views and listeners already in place.
		initUI();
		initNowPlayingButton();
		
		Map<String, Object> extras = new HashMap<String, Object>();
		// The first three characters of each color resource string are dropped before the strings
		// are passed as ad extras.
		String colorbg = getResources().getString(R.color.admob_adview_color_bg).substring(3);
		String colorbgtop = getResources().getString(R.color.admob_adview_color_bg_top).substring(3);

		extras.put("color_bg", colorbg);
		extras.put("color_bg_top", colorbgtop);
		AdRequest adRequest = new AdRequest();
		adRequest.setExtras(extras);
		
		AdView adView = (AdView)findViewById(R.id.ad);    
		adView.loadAd(adRequest);
		loadPrograms();
	}
	
	/**
	 * Picks the layout by isMoviesChannel, then wires listeners for the videos, the categories,
	 * search and the buttons. Most views are looked up with null checks because the layouts differ
	 * between screen sizes.
	 */
	private void initUI() {
		
		if (!isMoviesChannel) {
			setContentView(R.layout.program);
		}
		else {
			setContentView(R.layout.program_movies);
		}
		
		// slide-in window animation for xlarge
		if (AmsApplication.isXLarge())
		{
			getWindow().getAttributes().windowAnimations = R.style.AnimationSlideInLeft;
		}
		
		// video_items is a ListView in the normal layout and a ProgramsGridView in the movies
		// layout, so it is held as AbsListView.
		final AbsListView listView = (AbsListView) findViewById(R.id.video_items);
		listView.setOnItemClickListener(this);

		// init fonts
		if (!AmsApplication.isXLarge())
		{
			// The fonts are loaded only on non-xlarge screens; on xlarge, defaultFont and boldFont
			// stay null.
			defaultFont = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
			boldFont = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");   
		}

		TextView channelTitle = (TextView)findViewById(R.id.channel_title);
		if (channelTitle != null) 
		{
			channelTitle.setText(channel.getTitle());
			if (AmsApplication.isXLarge() ) {
				Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed.ttf");   
				if (font != null) {
					channelTitle.setTypeface(font);
				}
			} else 
			{
				channelTitle.setTypeface(boldFont);
			}
		}

		ImageView imageView = (ImageView)findViewById(R.id.channel_logo);
		if (imageView != null)
		{
			String imageUrl = channel.getIconUrl();
			BitmapHelper bh = BitmapHelper.getInstance();
			Bitmap bitmap = bh.getBitmap(imageUrl);
			
			// A valid cached bitmap is shown at once. Otherwise a BitmapObserver tied to imageView
			// is registered with the shared helper, using a Handler created on this UI thread.
			if (BitmapUtils.isBitmapValid(bitmap)) {
				imageView.setImageBitmap(bitmap);
			} else {
				BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
		
				// Set up the observer
				BitmapObserver observer = new BitmapObserver(
						imageView, bitmapMeta, new Handler());
				// Add the observer
				bh.registerBitmapObserver(this, observer);	
			}
			
		}

		final AbsListView programsListView = (AbsListView)findViewById(R.id.video_items_programs_grid);

		// Assign an OnItemClickListener to the listview
		programsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> grid, View view, int position, long id) 
			{
				// position indexes programs directly, which lines up because ProgramsGridAdapter
				// is built on that list.
				ControllerItem program = programs.get(position);
				
				Map<String, String> parameters = new HashMap<String, String>();
	 			parameters.put("Category Title", program.getTitle());
	 			parameters.put("Channel", channel.getTitle());
	 			FlurryAgent.logEvent("Category View Loaded", parameters);
				
				// loadVideos resets the search state and starts a page-1 load. The title is saved
				// under the channel code so that onProgramsLoaded can restore this category next
				// time.
				loadVideos(program.getNodeId(), program.getTitle()); 
				saveUserSelection(program.getTitle(), RemoteSelectorV2.this);

				EditText searchBox = (EditText)findViewById(R.id.search_editbox);
				if (searchBox != null) {
					// clear search box
					searchBox.setText("");
				}

				// Clearing videos and notifying right away empties the visible list while the new
				// category loads. When a HeaderViewListAdapter is present, the adapter it wraps is
				// the one notified.
				if (videos != null && videos.size() > 0) {
					videos.clear();

					if (((AbsListView)listView).getAdapter() != null)
					{
						((BaseAdapter)((AbsListView)listView).getAdapter()).notifyDataSetChanged();
					}

					if (((AbsListView)listView).getAdapter() != null) 
					{
						if (((AbsListView)listView).getAdapter() instanceof HeaderViewListAdapter)
						{
							HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter)((AbsListView)listView).getAdapter();
							((BaseAdapter)hvAdapter.getWrappedAdapter()).notifyDataSetChanged();
						} else if (((AbsListView)listView).getAdapter() instanceof BaseAdapter) {
							((BaseAdapter)((AbsListView)listView).getAdapter()).notifyDataSetChanged();
						}
					}
				}

				// Under xlarge landscape layout, program selection list is
				// always opened and should be refreshed when programs/categories
				// are loaded/reloaded.
				AbsListView programsListView = (AbsListView)findViewById(R.id.video_items_programs_grid);
				if (programsListView != null) {
					BaseAdapter adapter = (BaseAdapter)programsListView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				// On phones this slides the categories panel closed, because it was open for the
				// tap; on xlarge togglePrograms does nothing.
				togglePrograms();

			}
		}); 
		
		//bling close button
		if (!AmsApplication.isXLarge())
		{
			findViewById(R.id.video_items_bling_iv).setOnClickListener(this);
		}
		
		final EditText searchBox = (EditText)findViewById(R.id.search_editbox);
		if (searchBox != null) {
			searchBox.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter runs the search only on key release, but both press and release are
					// reported as handled so the text view does not also act on them.
					boolean result = false;
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) 
						{
							search(searchBox);
						}
						result = true;
					} 

					return result;
				}
			});
		}
			
		// The same view is used as an AutoCompleteTextView. Picking a suggestion runs the same
		// search with the box's current text.
		AutoCompleteTextView autoCompView = (AutoCompleteTextView)searchBox;

		ArrayAdapter<String> adapter = new SearchAutoCompleteAdapter(this, R.layout.autocomplete_item);

		autoCompView.setAdapter(adapter);
		autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) 
			{
				EditText searchBox = (EditText)findViewById(R.id.search_editbox);
				if (searchBox != null) {
					search(searchBox);
				}
			}
		});

		((AbsListView)listView).setOnScrollListener(this);

		View share = findViewById(R.id.video_details_share);
		if (share != null)
		{
			share.setOnClickListener(this);
		}

		ChannelsScrollView sv = (ChannelsScrollView)findViewById(R.id.scroll_view);
		if (sv != null) {
			sv.setRemoteSelector(this);
		}

		//IMS logo click returns back to main screen.
		if (findViewById(R.id.ims_logo) != null) {
			findViewById(R.id.ims_logo).setOnClickListener(this);
		}

		//Setup WiBi logout button click event handler and disable it for non WiBi channels.
		View wlb = findViewById(R.id.button_wibi_logout);
		if (wlb != null) {
			// The logout button is visible and wired only for the channel codes wibisd and wibihd;
			// for other channels it is removed from the layout.
			if (channel.getCode().equals("wibisd") || channel.getCode().equals("wibihd")) 
			{
				wlb.setVisibility(View.VISIBLE);
				wlb.setOnClickListener(this);
			}
			else 
			{
				wlb.setVisibility(View.GONE);
			}
		}
		
		//Setup handler for categories overlay background click.
		if (findViewById(R.id.video_items_programs_main) != null) {
			findViewById(R.id.video_items_programs_main).setOnClickListener(this);
		}
		
		//Set default fonts.
		if (!AmsApplication.isXLarge() ) 
		{
			TextView programTitle = (TextView)findViewById(R.id.program_title);
			if (programTitle != null) 
			{
				programTitle.setTypeface(defaultFont);
			}
		}
		
		//Setup handler for back button click.
		if (findViewById(R.id.back_button) != null) {
			findViewById(R.id.back_button).setOnClickListener(this);
		}
	
	}

	/**
	 * Builds an ACTION_SEARCH intent and routes it through onNewIntent as if the system had
	 * delivered it, so the root id is copied and handleIntent runs the query. It then hides the
	 * keyboard and moves focus to the holder to drop the cursor.
	 */
	private void search(EditText searchBox) {
		Intent searchIntent = new Intent();
		searchIntent.setAction(Intent.ACTION_SEARCH);
		searchIntent.putExtra("query", searchBox.getText().toString());

		// replace current intent with search intent
		onNewIntent(searchIntent);

		//hide soft keyboard upon search button click
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);

		//hide cursor and disable editable soft keyboard upon search button click
		View holder = findViewById(R.id.search_box_holder);
		if (holder != null) {
			holder.requestFocus();
		}

	}

	private void loadPrograms() {
		// The programs task is kept in a local variable, not in the task field, so it never
		// affects the paging checks on the videos task's status.
		AsyncTask<String, Integer, Void> task = new LoadProgramsTask();
		task.execute(); 
	}

	/**
	 * Runs on the UI thread after the categories load. It sets up the categories view and starts
	 * loading videos for the saved category or the first one. The dialog is left open when a
	 * videos load starts, because onVideosLoaded dismisses it.
	 */
	private void onProgramsLoaded() {
		if (programs == null || channel == null) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
			return;
		}
		
		if ((programs.size() <= 1) && !AmsApplication.isXLarge()) {
			//Hide bling icon if category list has only one item for 'popular' channels.
			if (!AmsApplication.isXLarge()) {
				findViewById(R.id.video_items_bling_iv).setVisibility(View.INVISIBLE); 
			}
			
			//Programs title will be shown in video title section		
			TextView programTitle = (TextView)findViewById(R.id.program_title);
			if (programTitle != null)
			{
				programTitle.setVisibility(View.GONE);
			}
		} else {
			if (!AmsApplication.isXLarge()) {
				//Show bling icon if category list has more than one item for 'popular' channels.
				findViewById(R.id.video_items_bling_iv).setVisibility(View.VISIBLE); 
			}
			
			//update categories list
			AbsListView gridView = (AbsListView)findViewById(R.id.video_items_programs_grid);

			// The adapter is created only once. Later reloads only notify it, which works because
			// programs stays the same list object.
			if (gridView.getAdapter() == null)
			{
				if (gridView instanceof ListView)
					((ListView)gridView).setAdapter(new ProgramsGridAdapter(programs, this, channel));
				else if (gridView instanceof GridView)
					((GridView)gridView).setAdapter(new ProgramsGridAdapter(programs, this, channel));

			}
			else
			{
				((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
			}
		}

		// special handling for movies channels
		if (!AmsApplication.isXLarge() && 
				((programs.size() < 2) && isMoviesChannel))
		{
			//hide bling if only one program
			View categoriesBtn = findViewById(R.id.video_items_bling_iv);
			if (categoriesBtn != null) {
				categoriesBtn.setVisibility(View.INVISIBLE);
			}
		}

		TextView programTitle = (TextView)findViewById(R.id.program_title);
		if (programTitle != null)
		{
			programTitle.setVisibility(View.VISIBLE);
		}

		// remove ad from xlarge tablets
		if (AmsApplication.isXLarge() && programs.size() > 2) {
			findViewById(R.id.ad).setVisibility(View.GONE);
		}
		
		// The saved title is compared with each category title, and the first match is loaded and
		// selected. Example: saved "B" with programs [A, B] loads and selects index 1.
		String selection = restoreUserSelection(channel.getCode(), this);
		boolean found = false;

		if (selection != null) 
		{
			for (int i = 0; i < programs.size(); i++)
			{
				ControllerItem item = programs.get(i);
				if (item.getTitle().equals(selection) == true) 
				{
					//Load saved selection
					loadVideos(item.getNodeId(), item.getTitle());
					found = true;

					AbsListView gridView = (AbsListView)findViewById(R.id.video_items_programs_grid);
					if (gridView != null) {
						gridView.setSelection(i);
					}

					break;
				}

			}
		}

		// With no saved match, index 0 is loaded. With no categories at all, the dialog is
		// dismissed here, since no videos load will do it.
		if (!found && programs.size() > 0) // load 1st program
		{
			loadVideos(programs.get(0).getNodeId(), programs.get(0).getTitle()); // load 1st stage

			// Highlight first category in categories list under xlarge landscape layout
			if (AmsApplication.isXLarge()) {
				AbsListView gridView = (AbsListView)findViewById(R.id.video_items_programs_grid);
				if (gridView != null) {
					((ProgramsGridAdapter)gridView.getAdapter()).notifyDataSetInvalidated();
				}
			}
		} else if (!found && pd != null && pd.isShowing()) {
			pd.dismiss();
			pd = null;
		}

		//Set focus to program view to avoid previous focused control 
		//auto scrolling on 2.3+ devices.
		if (findViewById(R.id.program_main) != null) {
			findViewById(R.id.program_main).requestFocus();
		}
	}




	/**
	 * Starts a fresh page-1 load of a category. It clears the search state and sets programId
	 * before the task runs, so the page passes the container check in onPostExecute. Built with
	 * startIndex 1, the task shows the dialog if none is open.
	 */
	protected void loadVideos(String programId, String title)
	{
		isSearchResult = false;
		query = null;

		TextView programTitle = (TextView)findViewById(R.id.program_title);
		if (programTitle != null)
		{
			programTitle.setText(title);
		}

		TextView channelTitle = (TextView)findViewById(R.id.channel_title);
		if (channelTitle != null)
		{
			channelTitle.setText(channel.getTitle());
		}

		this.programId = programId;

		task = new LoadVideosTask(1); 
		task.execute(new String[] {programId, "1", title});
	}

	/**
	 * Shows the page that just loaded. For an auto-play channel it instead plays the first video
	 * and finishes the activity.
	 */
	protected void onVideosLoaded(int startIndex) {
		if (channel == null) {
			return;
		}
		
		if (channel.isAutoPlay()) {
			//If auto play is set for channel then try to 
			//play first video from the list. 
			autoPlayFirstItem();
		} else {
			// The video views are shown and the no-results view hidden. This is reversed further
			// down when a search reports a total of zero.
			if (findViewById(R.id.scroll_view) != null) {
				findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
			}
			if (findViewById(R.id.video_items) != null) {
				findViewById(R.id.video_items).setVisibility(View.VISIBLE);
			}
			if (findViewById(R.id.program_search_results) != null) {
				findViewById(R.id.program_search_results).setVisibility(View.GONE);
			}

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}

			if (!isMoviesChannel)
			{
				ListView listView = (ListView)findViewById(R.id.video_items);

				// either create items list adapter or update existing one
				if (listView.getAdapter() != null && startIndex != 1) {
					if (listView.getAdapter() != null) 
					{
						if (listView.getAdapter() instanceof HeaderViewListAdapter)
						{
							HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter)listView.getAdapter();
							((BaseAdapter)hvAdapter.getWrappedAdapter()).notifyDataSetChanged();
						} else if (listView.getAdapter() instanceof BaseAdapter) {
							((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
						}
					}
					
				} else {
					if (AmsApplication.isXLarge()) {
						listView.setAdapter(new VideoItemsGridAdapter(videos, this));
					} else {
						listView.setAdapter(new VideoItemsGridAdapter(videos, this));
						// Make sure that thumbnails for first visible tiles
						// are loaded before initial screen is shown.
						int lastVisibleItemIndex = listView.getLastVisiblePosition();
						// Precaching goes forward from the last visible position, up to ten items
						// past it.
						precacheVideoThumbnails(lastVisibleItemIndex, false);
					}
				}
			} else {
				ProgramsGridView gridView = (ProgramsGridView)findViewById(R.id.video_items);
				// either create items list adapter or update existing one
				if (gridView.getAdapter() == null || startIndex == 1) {
					gridView.setAdapter(new VideoItemsGridAdapter(videos, this));
				} else {
					((BaseAdapter)gridView.getAdapter()).notifyDataSetChanged();
				}
			}

			// A search whose reported total is zero swaps the lists for the no-results view. total
			// only changes when the task obtained a count.
			if (isSearchResult && total == 0) {
				if (findViewById(R.id.scroll_view) != null) {
					findViewById(R.id.scroll_view).setVisibility(View.GONE);
				}
				if (findViewById(R.id.video_items) != null) {
					findViewById(R.id.video_items).setVisibility(View.GONE);
				}
				if (findViewById(R.id.program_search_results) != null) {
					findViewById(R.id.program_search_results).setVisibility(View.VISIBLE);
				}
			}

			if (!isSearchResult) {
				String selection = restoreUserSelection(channel.getCode(), this);

				// When no category was ever saved for this channel and there are several, the
				// categories panel is opened after the first page so the user can pick one.
				if (selection == null &&
						programs.size() > 1 && startIndex == 1) {
					// show programs
					togglePrograms();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back during a search clears the box and reloads the categories. That reload's callback
		// calls loadVideos, which clears isSearchResult. Otherwise back behaves as usual.
		if (isSearchResult) {
			EditText searchBox = (EditText)findViewById(R.id.search_editbox);
			if (searchBox != null)
			{
				// clear search box
				searchBox.setText("");
			}

			loadPrograms();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Builds slide animations spanning the frame's measured height h. Expand moves from -h to 0
	 * and collapse from 0 to -h, each over 200 ms. Example: h 300 starts the expand 300 px above.
	 * Without the frame, the old animations are kept.
	 */
	private void createAnim()
	{
		View frame = findViewById(R.id.program_frame);

		if (frame != null)
		{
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

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (pd != null && pd.isShowing())
		{
			pd.dismiss();
		}

		channel = null;

		expandAnim = null;
		collapseAnim = null;
	}

	/**
	 * Opens the details screen, using a dialog-styled activity on xlarge. It passes the item id,
	 * its position, the current container and whether it is a search result.
	 */
	protected void showVideoDetails(int position) 
	{
		ControllerItem item = videos.get(position);
		Intent i;
		if (AmsApplication.isXLarge()) 
		{
			i = new Intent(this, VideoDetailsDialog.class);
		} else 
		{
			i = new Intent(this, VideoDetails.class);
		}

		i.putExtra("com.telmezo.ams.itemId", item.getNodeId());
		i.putExtra("com.telmezo.ams.itemPosition", position);
		i.putExtra("com.telmezo.ams.containerId", programId);
		i.putExtra("com.telmezo.ams.isSearchResult", isSearchResult);

		startActivity(i);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.video_items_bling_iv: 
			if (!AmsApplication.isXLarge()) {

				//Verify if user has selected different category when
				//click on bling icon.
				if (((findViewById(R.id.video_items_programs_main).getVisibility() == View.VISIBLE))) {
					ControllerItem selectedProgram = getSelectedProgram(); 
					
					if (selectedProgram != null) {
						saveUserSelection(selectedProgram.getTitle(), this);
					}
				}
				//show/hide categories
				togglePrograms(); 
			}
			break;
		case R.id.search_button: onSearchRequested();
			break;
		case R.id.ims_logo: finish();
			break;
		case R.id.back_button: 
			//Verify if user has selected different category when
			//click on back button.
			if (((findViewById(R.id.video_items_programs_main).getVisibility() == View.VISIBLE))) {
				ControllerItem selectedProgram = getSelectedProgram(); 
				
				if (selectedProgram != null) {
					saveUserSelection(selectedProgram.getTitle(), this);
				}
			}
			
			onBackPressed();
			break;
		case R.id.button_wibi_logout: 
			Vibrator v1 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			v1.vibrate(30);
			// The code is copied before finish() because onDestroy sets channel to null while the
			// thread may still be running. Logout runs off the UI thread, and the activity
			// finishes without waiting for it.
			final String channelCode = channel.getCode();
			
			new Thread(new Runnable() {
				public void run() {
					try {
						// wibi session must be closed on log out
						WibiSessionManager.close(true);
						AmsApplication.getApplication().getSharingService().logoutChannel(channelCode);
					} catch (RemoteException e) {} 
				}
			}).start();
			
			finish();
			break;
		}
	}

	/**
	 * Paging trigger that counts rows, not items. On xlarge or movies there are three items per
	 * row, so 10 videos make 4 rows and the offset is 5 rows instead of 20. Example: phone list
	 * with 40 of 100 videos, first 15 plus 6 visible gives 21, which is over 40-20, so the page
	 * from 41 is requested.
	 */
	@Override
	public void onScroll(AbsListView view, int first, int visible, int total)
	{
		if (videos != null)
		{
			int videoPreloadOffset = 20;
			int size = videos.size();
			int viewItemsCount = size;
			
			if (AmsApplication.isXLarge() || isMoviesChannel)
			{
				videoPreloadOffset = 5;
				viewItemsCount = size / 3;				
				if (size % 3 != 0) {
					viewItemsCount++;
				}
			}
			
			if (view.getId() == R.id.video_items)
			{
				// pre load next batch of videos for list view in phones
				if (task.getStatus() != AsyncTask.Status.RUNNING && (size < this.total) && (first + visible > viewItemsCount - videoPreloadOffset)) 
				{
					task = new LoadVideosTask();
					task.execute(new String[] {programId, String.valueOf(size+1) } );			
				}
				
				// big scrolling up
				if ((size < this.total) && (first + visible >= viewItemsCount))
				{
					findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Makes the same page request as onScroll for callers that track scrolling themselves. A
	 * difference below 500 also shows the loading footer.
	 */
	public void loadMoreVideos(int difference)
	{
		if (videos != null && (task.getStatus() != AsyncTask.Status.RUNNING) && (videos.size() < total))
		{
			task = new LoadVideosTask();
			task.execute(new String[] {programId, String.valueOf(videos.size()+1) } );
		}

		// small scrolling up
		if (videos != null && (videos.size() < this.total) && (difference < 500))
		{
			findViewById(R.id.loading_view).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The panel is hidden only after the collapse finishes so the slide stays visible. The toggle
	 * button's background then goes back to grey.
	 */
	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {

			findViewById(R.id.video_items_programs_main).setVisibility(View.GONE);
			
			View player = findViewById(R.id.video_items_bling_iv);
			if (player instanceof ImageButton) {
				((ImageButton)player).setBackgroundResource(R.drawable.button_bgr_grey);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	};

	Animation.AnimationListener expandListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}

	};

	/**
	 * Phones only. GONE means closed: the panel is made visible and slid in. Otherwise it slides
	 * out and collapseListener hides it at the end. The animations are rebuilt on each call so
	 * they use the current frame height.
	 */
	private void togglePrograms()
	{
		if (!AmsApplication.isXLarge())
		{
			View layoutRoot = findViewById(R.id.video_items_programs_main);

			FlurryAgent.onPageView();
			createAnim();

			if (layoutRoot.getVisibility() == View.GONE)
			{
				View player = findViewById(R.id.video_items_bling_iv);
				if (player instanceof ImageButton) {
					((ImageButton)player).setBackgroundResource(R.drawable.button_bgr_blue);
				}
				
				layoutRoot.setVisibility(View.VISIBLE);
				layoutRoot.startAnimation(expandAnim);

				FlurryAgent.logEvent("Show Categories List");
			} 
			else 
			{
				layoutRoot.startAnimation(collapseAnim);

				FlurryAgent.logEvent("Hide Categories List");
			}
		}
	}
	
	/**
	 * Always false on xlarge, where the categories list is not toggled.
	 */
	private boolean isProgramsMenuOpened() {
		if (!AmsApplication.isXLarge())
		{
			View layoutRoot = findViewById(R.id.video_items_programs_main);
			if (layoutRoot.getVisibility() == View.VISIBLE) {
				return true;
			}
		} 
		
		return false;
	}

	/**
	 * Tells the direction by comparing the first visible position across state changes; equal
	 * positions keep the previous direction. On idle, thumbnails are precached beyond the edge in
	 * that direction. Example: moving down with last visible 12 requests 13 to 22.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		final int currentFirstVisibleItem = view.getFirstVisiblePosition();

		if (currentFirstVisibleItem > mLastFirstVisibleItem) {
			mIsScrollingUp = false;
		} 
		else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
			mIsScrollingUp = true;
		}

		mLastFirstVisibleItem = currentFirstVisibleItem;

		switch(scrollState) 
		{
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			//app is currently flinging the list
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: 
			//app is in idle (just sitting) mode

			int startVideoIndex;
			if (mIsScrollingUp) {
				startVideoIndex = ((AbsListView)view).getFirstVisiblePosition();
			} 
			else {
				startVideoIndex = ((AbsListView)view).getLastVisiblePosition();
			}

			precacheVideoThumbnails(startVideoIndex, mIsScrollingUp);
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
			//user is scrolling using touch, and their finger is still on the screen
			break;
		default:
			break;
		}
	}

	/**
	 * Deleting then inserting keeps one saved title per channel code. The key comes from the
	 * channel field, not from ctx.
	 */
	protected void saveUserSelection(String programTitle, Context ctx)
	{
		AmsDbHelper db = new AmsDbHelper(ctx);
		db.deleteSetting(channel.getCode());
		db.insertSetting(channel.getCode(), programTitle);
	}

	protected static String restoreUserSelection(String channelCode, Context ctx)
	{
		AmsDbHelper db = new AmsDbHelper(ctx);
		String s = db.getSetting(channelCode);
		return s;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		switch (parent.getId()) {
		case R.id.video_items:
			// shift position by one for xlarge non-search lists
			if (AmsApplication.isXLarge() && !isSearchResult && !isMoviesChannel) {
				// Example: on an xlarge list, position 0 is treated as index 1 of videos.
				position = position+1;
			}
			
			if (isMoviesChannel)
			{
				showVideoDetails(position);
				break;
			}
			// otherwise fall through and play the item
		case R.id.program_gallery:
			// Playback starts from the tapped index within videos.
			updateNowPlaying(videos.get(position), position, null, true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) 
	{
		// adds root id from existing intent
		intent.putExtra("com.telmezo.ams.rootId", getIntent().getExtras().getString("com.telmezo.ams.rootId"));
		// replaces current intent with new one (for correct handling on rotation)
		setIntent(intent);
		// handle current intent that is given
		handleIntent(intent);
	}

	/**
	 * Saves the query to recent suggestions, points programId at the channel's search results
	 * container, hides the category title and closes the panel. It then starts a page-1 load;
	 * onPreExecute shows a dialog because isSearchResult is already true.
	 */
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra("query");
			this.query = query; // set activity search query

			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					"com.telmezo.ams.content.SearchSuggestionsProvider", 1);
			suggestions.saveRecentQuery(query, null);
		}
		
		try 
		{
			ControllerItem item = null;
			ControllerItem[] list = AmsApplication.getApplication().getSharingService().getItemsById(channel.getRootId(), false);

			for (int i=0;i<list.length;i++)
			{
				ControllerItem tmp = list[i];
				if (tmp.isSearchResultsContainer()) // this is a search res container
				{
					item = tmp;
					break;
				}
			}

			this.programId = item.getNodeId(); // replace program id with search results container id
			this.isSearchResult = true;

			TextView title = (TextView)findViewById(R.id.program_title);
			if (title != null)
			{
				title.setVisibility(View.GONE);
			}

			TextView channelTitle = (TextView)findViewById(R.id.channel_title);
			if (channelTitle != null)
			{
				channelTitle.setText(item.getTitle());
			}
		} 
		catch (Exception ex) 
		{
			Log.e("IMS:RemoteSelectorV2", "error searching", ex);
		}
		
		if (isProgramsMenuOpened()) {
			togglePrograms();
		}
		
		// Start asynchronously loading results
		task = new LoadVideosTask();
		// For a search, query is non-null, so this load always goes to the remote service.
		task.execute(new String[] {programId, "1"});
		
	}
	
	private void showProgressDialog()
	{
		// Each call replaces pd with a new dialog. The back key in the dialog finishes the
		// activity, and returning false lets the dialog handle the key too.
		pd = new ProgressDialog(this);
		pd.setMessage(StringUtil.getString(R.string.lstr_please_wait_message));
		pd.setTitle(StringUtil.getString(R.string.lstr_searching_message));
		pd.setIndeterminate(true);
		pd.setCancelable(true);
		pd.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				if( keyCode == KeyEvent.KEYCODE_BACK)
				{
					finish();
				}

				return false;
			}
		});

		pd.show();
	}

	/**
	 * Does nothing without a loaded video, and finishes the activity after starting playback.
	 */
	private void autoPlayFirstItem() {
		if (videos == null || videos.isEmpty()) {
			return;
		}
		ControllerItem item = videos.get(0);
		if (item != null) {
			updateNowPlaying(item, 0, null, true);
			finish();
		}
	}

	/**
	 * Requests up to ten thumbnails after startVideoIndex, or before it when scrolling up, not
	 * counting the start itself. It stops at the first index out of range or null item. Only URLs
	 * the helper does not already hold get an observer, and any exception is ignored. Example:
	 * start 3 scrolling up requests 2, 1 and 0.
	 */
	private void precacheVideoThumbnails(int startVideoIndex, boolean IsScrollingUp) 
	{	    
		try {
			int videoIndex;
		    // Execute up to 10 tasks to download next 10 images
			// after current position.
		    for (int i = 1; i <= PRECACHE_NUMBER_OF_IMAGES; i++) {
		    	if (IsScrollingUp) {
		    		videoIndex = startVideoIndex - i;
		    	} else {
		    		videoIndex = startVideoIndex + i;
		    	}
		    	
		    	if (videoIndex < videos.size() && (videoIndex >= 0)) {
			    	//Get video item.
			    	ControllerItem item = videos.get(videoIndex);
			    	if (item == null) {
			    		return;
			    	}
			    	
			    	String imageUrl = item.getThumbnail();
			    	if (imageUrl != null) {
			    		// register observer 
			    		BitmapHelper bh = BitmapHelper.getInstance();
			    		
			    		if (!bh.containsKey(imageUrl)) 
			    		{
				    		// The observer's callbacks do nothing with the result; registering it
				    		// with the helper is the only effect here.
				    		CallbackBitmapObserver observer = new CallbackBitmapObserver(new CallbackBitmapObserver.BitmapCallback() {
								
								@Override
								public void receiveBitmap(String uri, Bitmap bitmap) {
									//Does nothing ... for now 
								}
								
								@Override
								public boolean stillNeedsUrl(String url) {
									return false;
								}
				            }, imageUrl, new Handler());
							bh.registerBitmapObserver(this, observer);
			    		}
			    	}
		    	} else {
		    		return;
		    	}
		    }
		} catch (Exception e) {
		}
	}
	
	/**
	 * Is movies content channel.
	 */
	public boolean isMoviesChannel() {
		return this.isMoviesChannel;
	}
	
	/**
	 * Get current program object.
	 */
	private ControllerItem getSelectedProgram() {
		if (programs == null) {
			return null;
		}
		
		// Matches on node id against programId. During a search, programId is the search
		// container, which was left out of programs, so the result is null.
		for (ControllerItem item : programs) {
			if (item.getNodeId().equals(programId)) {
				return item;
			}
		}

		return null;
	}
}
