/*
 * Loads the items related to one video in the background and shows them in a horizontal list in
 * the player. A placeholder adapter fills the list during the load. Afterwards the list shows the
 * items, with their thumbnails requested, or a no-results text if there are none. Views and
 * listener are held weakly; if any is gone when a UI step runs, that step does nothing.
 */
package com.telmezo.ams.ui;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Layout;
import com.telmezo.ams.service.data.VideoList;
import com.telmezo.ams.util.VolleySingleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

public class GetRelatedItemsInPlayerTask extends AsyncTask<Void, Void, VideoList> {
    private static final String TAG = "GetRelatedItemsInPlayerTask";
    private final WeakReference<VideoItemsAdapterListener> context;
	private final String itemId;
	private WeakReference<TwoWayView> related;
	private WeakReference<TextView> noRelatedFoundTextView;

	public GetRelatedItemsInPlayerTask(String itemId, View relatedHolder, TwoWayView related,
                                       VideoItemsAdapterListener context) {
		this.itemId = itemId;
		// The text view is styled at construction, so relatedHolder must already contain it.
		final TextView noRelatedFoundTextView =
				((TextView)relatedHolder.findViewById(R.id.video_details_no_related_found_text));
		noRelatedFoundTextView.setTypeface(AmsApplication.fontRegular);
		noRelatedFoundTextView.getPaint().setSubpixelText(true);
		this.noRelatedFoundTextView = new WeakReference<TextView>(noRelatedFoundTextView);
		this.related = new WeakReference<TwoWayView>(related);
		this.context = new WeakReference<VideoItemsAdapterListener>(context);
	}

	@Override
	protected void onPreExecute() {
		final TwoWayView related = this.related.get();
		final VideoItemsAdapterListener context = this.context.get();
		final TextView noRelatedFoundTextView = this.noRelatedFoundTextView.get();

		if (noRelatedFoundTextView != null && related != null && context != null) {
			noRelatedFoundTextView.setVisibility(View.GONE);
			related.setVisibility(View.VISIBLE);

			// Placeholders fill the list while the request runs, replacing any earlier adapter.
			RelatedItemsPlaceholdersAdapter videoAdapter
					= new RelatedItemsPlaceholdersAdapter(context);
			related.setAdapter(videoAdapter);
		}
	}

	@Override
	protected VideoList doInBackground(Void... p) {
    	// On any failure the exception is logged and an empty VideoList is returned, so
    	// onPostExecute never receives null.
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
		final TwoWayView related = this.related.get();
		final VideoItemsAdapterListener context = this.context.get();
		final TextView noRelatedFoundTextView = this.noRelatedFoundTextView.get();

		if (noRelatedFoundTextView != null && related != null && context != null) {
			List<FeedItem> items;

			if (result.hasContent()) {
				// Only the first layout's items are used, copied into a new list for the adapter.
				items = new ArrayList<FeedItem>(((Layout) result.getLayouts().get(0)).getItems());
			} else {
				items = new ArrayList<FeedItem>();
			}

			// A failed load and an empty first layout both end here, showing the message and
			// hiding the list.
			if (items.isEmpty()) {
				noRelatedFoundTextView.setVisibility(View.VISIBLE);
				related.setVisibility(View.GONE);
			} else {
				final VideoItemsAdapter adapter = new VideoItemsAdapter(items, context, false, true,
						true, null);
				related.setAdapter(adapter);

				// Every item's thumbnail is requested up front at low priority, not only the rows
				// on screen.
				for (int i = 0; i < adapter.getCount(); i++) {
					FeedItem item = adapter.getItem(i);
					VolleySingleton.getInstance(context).loadImage(
							item.getThumbnailUrl(), Request.Priority.LOW, true, null,
							R.drawable.video_item_placeholder, R.drawable.video_item_placeholder,
							true);
				}
			}
		}
	}
}
