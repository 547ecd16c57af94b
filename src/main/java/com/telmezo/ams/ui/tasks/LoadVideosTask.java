/*
 * Loads a video list in the background and updates the video list activity around the load. Before
 * loading, it switches the main flipper to its second child, may show a progress dialog and clears
 * the home data wrapper. The background step picks search, a link, or a program id with a start
 * index, then stores the result and the current link on the activity. After loading, it shows or
 * hides the tab bar and the explore-more section based on the result and reports completion to the
 * activity.
 */
package com.telmezo.ams.ui.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.VideoList;
import com.telmezo.ams.ui.VideoListActivity;

public class LoadVideosTask extends AsyncTask<String, Integer, VideoList> {
	private final static String TAG = "LoadVideosTask";
	public boolean search;
	public String link;
	public String programId;

	public int startIndex;
	
	public boolean showProgress = false;
	
	// Whether the connect-to-TV banner and tooltip are updated around loading.
	public boolean animateConnectToTVBanner = true;
	
	private VideoListActivity context;
	
	public LoadVideosTask(String link, boolean showProgress, boolean animateConnectToTVBanner, VideoListActivity context) {
		this.link = link;
		this.showProgress = showProgress;
		this.animateConnectToTVBanner = animateConnectToTVBanner;
		this.context = context;
	}
	
	/**
	 * With this constructor link stays null, so unless search is set, the program id and start
	 * index path is used.
	 */
	public LoadVideosTask(int startIndex, boolean showProgress, boolean animateConnectToTVBanner, VideoListActivity context) {
		this.startIndex = startIndex;
		this.showProgress = showProgress;
		this.animateConnectToTVBanner = animateConnectToTVBanner;
		this.context = context;
	}
	
	@Override
	protected VideoList doInBackground(String... urls) {
		// Both execute arguments are required: the first is the program id, and the second must
		// parse as an int or this throws before the try block; the parsed value replaces any
		// startIndex passed to the constructor.
		programId = urls[0];
		startIndex = Integer.parseInt(urls[1]);
		VideoList videoList = null;
		try {
			// search takes priority over link; it has no constructor parameter and must be set on
			// the field before execute.
			if (search) {
				videoList = AmsApplication.getApplication().getSharingService().search(context.getQuery(), context.getVideoList().getId());
				context.setCurrentLink(null);
			} else {
				if(link != null) {
					videoList = AmsApplication.getApplication().getSharingService().getItems(link, false);
					context.setCurrentLink(link);
				}
				else {
					videoList = AmsApplication.getApplication().getSharingService().getItems(programId, startIndex, false);
					context.setCurrentLink(null);
				}
			}
			// Not reached when a load throws, so the activity keeps its previous video list.
			context.setVideoList(videoList);
		} catch (Exception e) {
			Log.e(TAG, "An error has occurred while loading videos.", e);
		}
		return videoList;
	}

	@Override
	protected void onPostExecute(VideoList videoList) {
		// A null result from a failed load hides both the tab bar and explore-more.
		if (!context.isFinishing() && !isCancelled()) {
			//check if we need to display the tabs based on the state of the videoList
			if(videoList != null && videoList.isShowTabbar()) {
				context.showTabHost();
			}
			else {
				context.hideTabHost();
			}
			
			// Called with the start index from the execute arguments, even when the load failed.
			context.onVideosLoaded(startIndex, showProgress);
			if (context.connectToTVController != null && animateConnectToTVBanner) {
				context.connectToTVController.toggleConnectToTVBanner(true);
			}
			if (videoList != null && videoList.isShowExploreMore()) {
				context.showExploreMore();
			} else {
				context.hideExploreMore();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		if (!isCancelled()) {
			// connectToTVController must be set whenever animateConnectToTVBanner is true, since
			// it is dereferenced here without a check.
			if (animateConnectToTVBanner && context.connectToTVController.isTooltipVisible()) {
				// Hide tool-tip if currently displayed.
				context.connectToTVController.toggleTooltip(false, false);
			}
			((ViewFlipper) context.findViewById(R.id.mainvideolistflipper)).setDisplayedChild(1);
			if (!context.progressView.isShown() && showProgress) {
				context.showProgressDialog();
			}
	
			// Old home content is removed before every load starts.
			LinearLayout homeDataWrapper = (LinearLayout) context.findViewById(R.id.home_data_wrapper);
			homeDataWrapper.removeAllViews();
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		context.hideProgressDialog();
	}
}
