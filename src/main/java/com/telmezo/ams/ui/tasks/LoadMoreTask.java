/*
 * Fetches the next page of feed items for a layout in the background and appends it to that
 * layout's item list. The background step tags each fetched item with the layout and keeps the
 * page in a field. The UI-thread step then merges the items, updates the show-more link and
 * refreshes the list's adapter, which must be a VideoItemsAdapter.
 */
package com.telmezo.ams.ui.tasks;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.AdapterView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Items;
import com.telmezo.ams.service.data.Layout;
import com.telmezo.ams.ui.VideoItemsAdapter;
import com.telmezo.ams.ui.VideoListActivity;

public class LoadMoreTask extends AsyncTask<String, Integer, Void> {
	private final static String TAG = "LoadMoreTask";
	private AdapterView<?> listView;
	private String link;
	private VideoListActivity context;
	private Layout layout;
	private Items loadedItems;

	public LoadMoreTask(String link, Layout layout, AdapterView<?> listView, VideoListActivity context) {
		this.listView = listView;
		this.link = link;
		this.layout = layout;
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			// The url varargs are ignored; the link given to the constructor is what gets fetched.
			Items result = AmsApplication.getApplication().getSharingService().loadMoreItems(this.link);
			for(FeedItem videoItem : result.getItems()) {
				videoItem.setLayout(layout);
			}
			loadedItems = result;
		} catch (Exception e) {
			Log.e(TAG, "An error has occurred while loading more videos.", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		if (loadedItems != null) {
			layout.getItems().addAll(loadedItems.getItems());
			layout.setShowMoreLink(loadedItems.getShowMoreLink());
		}
		// Items are merged even when the activity is finishing or the task was cancelled; only the
		// adapter refresh is skipped.
		if (!context.isFinishing() && !isCancelled()) {
			((VideoItemsAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		context.hideProgressDialog();
	}
}
