/*
 * Fetches related items for one id in the background and replaces the contents of a video items
 * adapter with them. The adapter is held weakly, and nothing happens if it is gone.
 */
package com.telmezo.ams.ui;

import android.os.AsyncTask;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Layout;
import com.telmezo.ams.service.data.VideoList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GetRelatedItemsTask extends AsyncTask<Void, Void, VideoList> {
    private static final String TAG = "GetRelatedItemsTask";
	private final String itemId;
	private final WeakReference<VideoItemsAdapter> adapter;

	public GetRelatedItemsTask(String itemId, VideoItemsAdapter adapter) {
		this.itemId = itemId;
		this.adapter = new WeakReference<VideoItemsAdapter>(adapter);
	}

	@Override
	protected VideoList doInBackground(Void... p) {
    	// Errors are logged and an empty list is returned, so a failed load clears the adapter
    	// rather than keeping the old items.
    	VideoList videoList = new VideoList();
        try {
        	videoList = AmsApplication.getApplication().getSharingService().getRelated(itemId);
        } catch (Exception e) {
        	Log.e(TAG, "Action r", e);
        }
        return  videoList;
    }

	@Override
	protected void onPostExecute(VideoList result) {
		final VideoItemsAdapter adapter = this.adapter.get();
		if (adapter != null) {
			List<FeedItem> items;

			if (result.hasContent()) {
				// Only the first layout's items are used.
				items = new ArrayList<FeedItem>(((Layout) result.getLayouts().get(0)).getItems());
			} else {
				items = new ArrayList<FeedItem>();
			}

			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}
}
