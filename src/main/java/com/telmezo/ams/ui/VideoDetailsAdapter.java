/*
 * Binds a list of feed items to a details screen, one row per item, inside the VideoDetails
 * activity. Each row inflates one of two layouts, chosen by the item's orientation, and reuses a
 * recycled view only when its root id matches that layout. The init method then fills every
 * section the layout contains: text, metadata rows, a related-items strip loaded by
 * GetRelatedItemsTask, thumbnail, channel icon, sharing, billing buttons and description
 * expansion. Clicks go back to the activity through its callbacks. All images load through
 * VolleySingleton, and neighbouring thumbnails are precached when the current one is not cached
 * yet.
 */
package com.telmezo.ams.ui;

import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.PurchaseManager;
import com.android.volley.Request;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Product;
import com.telmezo.ams.ui.utils.FlippsUIHelper;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.VolleySingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.lucasr.twowayview.TwoWayView;

/**
 * List adapter whose rows are full detail pages; the VideoDetails activity supplies the inflater
 * and string resources, acts as the Context for image loading, and receives every user action.
 */
public class VideoDetailsAdapter extends BaseAdapter {

	/**
	 * Backing list; getCount, getView and the neighbour precaching all index into it, and
	 * setVideos swaps the reference.
	 */
	private List<FeedItem> videos;
	/**
	 * The hosting activity, used as Context, as the click listener for the share button and as the
	 * target of play, purchase, channel and related-item callbacks.
	 */
	private VideoDetails context;
	private LayoutInflater inflater;

	/**
	 * The inflater comes from the activity so inflated rows use the activity's theme.
	 */
	public VideoDetailsAdapter(List<FeedItem> videos, VideoDetails ctx,
			String programTitle) {
		this.videos = videos;
		this.context = ctx;
		this.inflater = context.getLayoutInflater();
	}

	/**
	 * Only replaces the reference and does not notify observers, so a bound list view shows the
	 * new items only after notifyDataSetChanged is called.
	 */
	public void setVideos(List<FeedItem> videos) {
		this.videos = videos;
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	/**
	 * The position doubles as the id, so ids change whenever the list is replaced or reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycling rule: a convertView is reused only if its root id is movie_layout and the item has
	 * orientation 1, or its root id is video_layout and the item has any other orientation. For
	 * example, a recycled movie_layout row asked to show an item with orientation 0 is discarded,
	 * and video_details_v2 is inflated instead.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		FeedItem videoItem = null;
		if (position < videos.size()) {
			videoItem = videos.get(position);
		}

		// Decides whether FlippsUIHelper adds movie meta information after the common binding.
		boolean isMovieItem = AmsApplication.getApplication().getSharingService().isMovieItem(videoItem);
		boolean isPortraitOrientation = videoItem.getOrientation() == 1 ? true : false;

		// Root ids are compared because the two layouts hold different child views, and binding
		// one item into the other layout would leave its sections unset.
		boolean recyclePortraitOrientationView = convertView != null && convertView.getId() == R.id.movie_layout && isPortraitOrientation;
		boolean recycleLandscapeOrientationView = convertView != null && convertView.getId() == R.id.video_layout && !isPortraitOrientation;
		View v;
		if (convertView == null || 
				(!recyclePortraitOrientationView && !recycleLandscapeOrientationView)) {
			if (isPortraitOrientation) {
				v = inflater.inflate(R.layout.video_details_movies, parent, false);
			} else {
				v = inflater.inflate(R.layout.video_details_v2, parent, false);
			}
		} else {
			v = convertView;
		}

		// init binds the common fields first; for movie items the helper then writes its meta
		// information into the same view.
		init(position, videoItem, v, parent);
		if (isMovieItem) {
			FlippsUIHelper.initMetaInformation(context, videoItem, v);
		}
		return v;
	}

	/**
	 * Every section looks up its views by id and skips itself when they are absent, because the
	 * portrait and landscape layouts contain different subsets. Each section also sets visibility
	 * in both directions, so a recycled view keeps nothing from the item it showed before.
	 * detailsTableEmpty stays true until any metadata row is shown.
	 */
	private void init(final int position, final FeedItem videoItem, final View v, final ViewGroup parent) {
		boolean isMovieItem = AmsApplication.getApplication().getSharingService().isMovieItem(videoItem);
		boolean isTVSeriesItem = false;
		boolean isPortraitOrientation = videoItem.getOrientation() == 1 ? true : false;
		boolean detailsTableEmpty = true;
		
		// Resolved once and shared by the description truncation rule, the channel icon fallback
		// and the channel click handler.
		final Channel channel = AmsApplication.getApplication().getSharingService().getOriginalChannel(videoItem);

		// Item title and description
		initDescription(videoItem, v, parent, isPortraitOrientation, channel);

		// Date (recency)
		TextView date = (TextView) v.findViewById(R.id.video_details_when);
		// A null recency hides the date view entirely instead of leaving the previous item's text.
		String when = videoItem.getRecency();
		if (date != null) {
			if (when != null) {
				date.setVisibility(View.VISIBLE);
				date.setText(when);
				date.setTypeface(AmsApplication.fontRegular);
				date.getPaint().setSubpixelText(true);
			} else {
				date.setVisibility(View.GONE);
			}
		}

		// Duration
		TextView duration = (TextView) v.findViewById(R.id.video_details_duration);
		// Only a positive duration is shown. Portrait uses the two-argument Duration.format, and
		// landscape uses the four-argument form with all flags false.
		if (duration != null && videoItem.getDuration() > 0) {
			duration.setVisibility(View.VISIBLE);
			if (isPortraitOrientation) {
				if (v.findViewById(R.id.video_details_duration_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_duration_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_duration_label)).getPaint().setSubpixelText(true);
				}
				duration.setTypeface(AmsApplication.fontRegular);
				duration.setText(Duration.format(videoItem.getDuration(), false));
			} else {
				duration.setText(Duration.format(videoItem.getDuration(), false, false, false));
				duration.setTypeface(AmsApplication.fontRegular);
			}
			duration.getPaint().setSubpixelText(true);
			
			// Layouts with a row container show the row and its separator; layouts without one
			// show only the value view. Every metadata section below follows the same pattern.
			if (v.findViewById(R.id.video_details_duration_row) != null) {
				v.findViewById(R.id.video_details_duration_row).setVisibility(View.VISIBLE);
				v.findViewById(R.id.video_details_duration_separator).setVisibility(View.VISIBLE);
			} else {
				duration.setVisibility(View.VISIBLE);
			}
			detailsTableEmpty = false;
		} else if (duration != null) {
			// Zero or negative duration hides the row, its separator, or the bare value view,
			// mirroring the show logic.
			hideDetailsRow(v, R.id.video_details_duration, R.id.video_details_duration_row, R.id.video_details_duration_separator);
		}
		
		// View count
		TextView viewCountText = (TextView) v.findViewById(R.id.video_details_view_count);
		// The view count appears only in landscape. INVISIBLE rather than GONE keeps its space in
		// the layout when the count is zero.
		if (!isPortraitOrientation && viewCountText != null) {
			
			if (videoItem.getViewCount() > 0)
			{
				String viewCountLabelStr = context.getString(R.string.lstr_view_count_label);
				// The "%,d" format groups digits with the default locale's separator; for example,
				// 1234567 becomes "1,234,567" in an English locale. The non-breaking space keeps
				// the number and label from wrapping apart.
				Spanned str = Html.fromHtml("<font color=\"#27AAE1\">" +
						String.format("%,d", videoItem.getViewCount()) +
						"</font><font color=\"#A7A9AC\">&nbsp;" + viewCountLabelStr + "</font>");
				viewCountText.setText(str);
				viewCountText.setVisibility(View.VISIBLE);

				viewCountText.setTypeface(AmsApplication.fontRegular);
				viewCountText.getPaint().setSubpixelText(true);
			}
			else
				viewCountText.setVisibility(View.INVISIBLE);
		}

		// Related items
		final View relatedHolder = v.findViewById(R.id.video_details_related_row);
		((TextView) v.findViewById(R.id.video_details_related_label)).setTypeface(AmsApplication.fontRegular);
		// Horizontal strip of related items; its adapter survives recycling together with the view
		// it belongs to.
		TwoWayView related = (TwoWayView) v.findViewById(R.id.video_details_related_scrollview);
		related.setItemMargin(5);
		if (related != null) {
			VideoItemsAdapter existingAdapter = (VideoItemsAdapter) related.getAdapter();
			TextView relatedTitle = (TextView) v.findViewById(R.id.video_details_related_label);
			if (relatedTitle != null) {
				relatedTitle.setTypeface(AmsApplication.fontRegular);
				relatedTitle.getPaint().setSubpixelText(true);				
			}

			VideoItemsAdapter relatedAdapter;
			// Height in dp, 191 for movie items and 142 otherwise, converted to pixels for the
			// layout params below.
			int listHeight = (isMovieItem || isTVSeriesItem) ? 191 : 142;
			
			// A recycled strip keeps its existing adapter; a fresh strip gets a new empty adapter
			// whose third constructor argument depends on the movie check.
			if (isMovieItem || isTVSeriesItem) {
				if (existingAdapter == null) {
					relatedAdapter = new VideoItemsAdapter(new ArrayList<FeedItem>(), context, true, true, null);
					related.setAdapter(relatedAdapter);
				} else {
					relatedAdapter = existingAdapter;
				}
			} else {
				if (existingAdapter == null) {
					relatedAdapter = new VideoItemsAdapter(new ArrayList<FeedItem>(), context, false, true, null);
					related.setAdapter(relatedAdapter);
				} else {
					relatedAdapter = existingAdapter;
				}
			}
			
			// Layout params are rebuilt on every bind, so the strip takes the height for the
			// current item type and stays below its label.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) CommonUtil.convertDpToPixel(listHeight, context));
			p.addRule(RelativeLayout.BELOW, R.id.video_details_related_label);
			related.setLayoutParams(p);
			
			// Clearing before the task starts keeps the previous item's related entries from
			// showing while this item's entries load for its id.
			relatedAdapter.clear();
			final VideoItemsAdapter adapter = relatedAdapter;
			new GetRelatedItemsTask(videoItem.getId(), relatedAdapter).execute();
			
			// Replaced on every bind; it reads from the adapter at click time, so it always
			// forwards the entry the strip currently shows.
			related.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					FeedItem item = adapter.getItem(position);
					context.onRelatedItemClick(item, position);
				}
			});
			// The observer is registered only when the adapter is new, so a reused adapter never
			// collects duplicate observers. On each change, an empty adapter hides the whole
			// related row. Otherwise the row is shown and every entry's thumbnail is requested at
			// LOW priority without a target view, which warms the cache before the strip draws
			// them.
			if (existingAdapter == null) relatedAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					if (adapter.getCount() == 0) {
						relatedHolder.setVisibility(View.GONE);
					} else {
						relatedHolder.setVisibility(View.VISIBLE);
						for(int i=0; i<adapter.getCount(); i++) {
							FeedItem item = adapter.getItem(i);
							VolleySingleton volleyHandler = VolleySingleton.getInstance(context);
							volleyHandler.loadImage(item.getThumbnailUrl(), Request.Priority.LOW, true, null, 0, 0, true);
						}
					}
				}
			});
		}

		// Thumbnail
		ImageView thumb = (ImageView) v.findViewById(R.id.video_details_thumb);
		// In landscape the big thumbnail is preferred when present. With no URL at all, the next
		// artwork from AmsActivity is shown.
		String thumbUrl = videoItem.getThumbnailUrl();
		if (!isPortraitOrientation && videoItem.getBigThumbnailUrl() != null) {
			thumbUrl = videoItem.getBigThumbnailUrl();
		}
		if (thumbUrl == null) {
			thumb.setImageResource(AmsActivity.getNextBigArtwork());
		} else {

			final VolleySingleton volleyHandler = VolleySingleton.getInstance(context);
			// The cache is checked before loadImage so the result reflects the state before this
			// request starts.
			boolean thumbnailExists = volleyHandler.containsKey(thumbUrl);
			
			thumb.setTag(thumbUrl);
			// The same fallback artwork is also passed to the loader.
			volleyHandler.loadImage(thumbUrl, Request.Priority.NORMAL, false, thumb, 0, AmsActivity.getNextBigArtwork(), false);
			
			// Precache the neighbouring thumbnails when this one is not cached yet
			if (!thumbnailExists) {
				// A cache miss suggests the user is moving into unseen items, so up to two
				// neighbours on each side are requested early.
				precacheAdjacentThumbnails(position);
			}
		}
		// The play overlay is hidden for chargeable items; their playback goes through the billing
		// buttons further down.
		if (v.findViewById(R.id.video_details_play) != null) {
			v.findViewById(R.id.video_details_play).setVisibility(
					videoItem.isChargeable() ? View.GONE : View.VISIBLE);
		}

		// Channel icon
		ImageView icon = (ImageView) v.findViewById(R.id.video_details_channel);
		if (icon != null) {
			// The item's density-dependent icon wins; the channel's small icon is used only when
			// the item has none.
			String channelIconUrl = videoItem.getDensityDependantChannelIcon();
			if (channelIconUrl == null && channel != null) {
				channelIconUrl = channel.getSmallIconUrl();
			}
			// No click for channel id 459, nor for channel id 0, nor for a channel of type 3 when
			// the list holds exactly one item. Any other case with a resolved channel opens that
			// channel.
			if (videoItem.getChannelId() == 459) {
				icon.setOnClickListener(null);
			} else if (channel != null
					&& (channel.getChannelType() == 3 && getCount() == 1 
					|| videoItem.getChannelId() == 0)) {
				icon.setOnClickListener(null);
			}
			else if (channel != null) {
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.openChannel(channel);
					}
				});
			}
			
			if (channelIconUrl != null) {
				icon.setTag(channelIconUrl);
				final VolleySingleton volleyHandler = VolleySingleton.getInstance(context);

				volleyHandler.loadImage(channelIconUrl,
						Request.Priority.NORMAL, true, icon, 0, 0, true);
			}
		}

		// Reused as the value view of whichever metadata section is being bound.
		TextView data = null;

		// Trailer
		if (v.findViewById(R.id.video_details_trailer) != null) {
			// A trailer is shown only when it has a URL. Both the text and the icon start playback
			// through updateNowPlaying with the same arguments.
			if (videoItem.getTrailer() != null
					&& videoItem.getTrailer().getUrl() != null) {
				data = (TextView) v.findViewById(R.id.video_details_trailer);
				if (v.findViewById(R.id.video_details_trailer_label) != null) {
					TextView trailerLabel = ((TextView) v
							.findViewById(R.id.video_details_trailer_label));
					trailerLabel.setTypeface(AmsApplication.fontRegular);
					trailerLabel.getPaint().setSubpixelText(true);
					// Upper-casing is idempotent, so rebinding a recycled view leaves an already
					// upper-cased label unchanged.
					trailerLabel.setText(trailerLabel.getText().toString().toUpperCase(Locale.getDefault()));
					
				}
				data.setTypeface(AmsApplication.fontRegular);
				data.getPaint().setSubpixelText(true);
				data.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						context.updateNowPlaying(
								videoItem,
								position, true, false, true);
					}
				});
				
				v.findViewById(R.id.video_details_trailer_icon)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VideoDetailsAdapter.this.context.updateNowPlaying(
								videoItem,
								position, true, false, true);
					}
				});
				
				if (v.findViewById(R.id.video_details_trailer_row) != null) {
					v.findViewById(R.id.video_details_trailer_row).setVisibility(View.VISIBLE);
					v.findViewById(R.id.video_details_trailer_separator).setVisibility(View.VISIBLE);
				} else {
					data.setVisibility(View.VISIBLE);
				}
				detailsTableEmpty = false;
			} else {
				hideDetailsRow(v, R.id.video_details_trailer, R.id.video_details_trailer_row, R.id.video_details_trailer_separator);
			}
		}

		// Genres
		if (v.findViewById(R.id.video_details_genres) != null) {
			// Null and empty strings both count as missing; the same check guards the director,
			// stars, story and release sections.
			if (videoItem.getGenres() != null
					&& videoItem.getGenres().length() > 0) {
				data = (TextView) v.findViewById(R.id.video_details_genres);
				if (v.findViewById(R.id.video_details_genres_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_genres_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_genres_label)).getPaint().setSubpixelText(true);
				}
				data.setTypeface(AmsApplication.fontRegular);
				data.setText(videoItem.getGenres());
				data.getPaint().setSubpixelText(true);
				if (v.findViewById(R.id.video_details_genres_row) != null) {
					v.findViewById(R.id.video_details_genres_row).setVisibility(View.VISIBLE);
					v.findViewById(R.id.video_details_genres_separator).setVisibility(View.VISIBLE);
				} else {
					data.setVisibility(View.VISIBLE);
				}
				detailsTableEmpty = false;
			} else {
				hideDetailsRow(v, R.id.video_details_genres, R.id.video_details_genres_row, R.id.video_details_genres_separator);
			}
		}

		// Directed by
		if (v.findViewById(R.id.video_details_directedby) != null) {
			// Director name is shown as given, without formatting.
			if (videoItem.getDirectorName() != null
					&& videoItem.getDirectorName().length() > 0) {
				data = (TextView) v.findViewById(R.id.video_details_directedby);
				if (v.findViewById(R.id.video_details_directedby_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_directedby_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_directedby_label)).getPaint().setSubpixelText(true);
				}
				data.setTypeface(AmsApplication.fontRegular);
				data.setText(videoItem.getDirectorName());
				data.getPaint().setSubpixelText(true);
				if (v.findViewById(R.id.video_details_directedby_row) != null) {
					v.findViewById(R.id.video_details_directedby_row).setVisibility(View.VISIBLE);
					v.findViewById(R.id.video_details_directedby_separator).setVisibility(View.VISIBLE);
				} else {
					data.setVisibility(View.VISIBLE);
				}
				detailsTableEmpty = false;
			} else {
				hideDetailsRow(v, R.id.video_details_directedby, R.id.video_details_directedby_row, R.id.video_details_directedby_separator);
			}
		}

		// Stars
		if (v.findViewById(R.id.video_details_stars) != null) {
			// Stars text is set after the typeface; the order has no effect on the result.
			if (videoItem.getStars() != null
					&& videoItem.getStars().length() > 0) {
				data = (TextView) v.findViewById(R.id.video_details_stars);
				if (v.findViewById(R.id.video_details_stars_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_stars_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_stars_label)).getPaint().setSubpixelText(true);
				}
				data.setTypeface(AmsApplication.fontRegular);
				data.getPaint().setSubpixelText(true);
				data.setText(videoItem.getStars());

				if (v.findViewById(R.id.video_details_stars_row) != null) {
					v.findViewById(R.id.video_details_stars_row).setVisibility(View.VISIBLE);
					v.findViewById(R.id.video_details_stars_separator).setVisibility(View.VISIBLE);
				} else {
					data.setVisibility(View.VISIBLE);
				}
				detailsTableEmpty = false;
			} else {
				hideDetailsRow(v, R.id.video_details_stars, R.id.video_details_stars_row, R.id.video_details_stars_separator);
			}
		}

		// Story
		if (v.findViewById(R.id.video_details_story) != null) {
			// Story credit shown from getStoryBy, same row visibility pattern as the sections
			// above.
			if (videoItem.getStoryBy() != null
					&& videoItem.getStoryBy().length() > 0) {
				data = (TextView) v.findViewById(R.id.video_details_story);
				if (v.findViewById(R.id.video_details_story_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_story_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_story_label)).getPaint().setSubpixelText(true);
				}
				data.setTypeface(AmsApplication.fontRegular);
				data.getPaint().setSubpixelText(true);
				data.setText(videoItem.getStoryBy());

				if (v.findViewById(R.id.video_details_story_row) != null) {
					v.findViewById(R.id.video_details_story_row).setVisibility(View.VISIBLE);
					v.findViewById(R.id.video_details_story_separator).setVisibility(View.VISIBLE);
				} else {
					data.setVisibility(View.VISIBLE);
				}
				detailsTableEmpty = false;
			} else {
				hideDetailsRow(v, R.id.video_details_story, R.id.video_details_story_row, R.id.video_details_story_separator);
			}
		}

		// Release
		if (v.findViewById(R.id.video_details_release) != null) {
			// Release date is displayed as the raw string from the item, not reformatted.
			if (videoItem.getReleaseDate() != null
					&& videoItem.getReleaseDate().length() > 0) {
				data = (TextView) v.findViewById(R.id.video_details_release);
				if (v.findViewById(R.id.video_details_release_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_release_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_release_label)).getPaint().setSubpixelText(true);
				}
				data.setTypeface(AmsApplication.fontRegular);
				data.setText(videoItem.getReleaseDate());
				data.getPaint().setSubpixelText(true);

				if (v.findViewById(R.id.video_details_release_row) != null) {
					v.findViewById(R.id.video_details_release_row).setVisibility(View.VISIBLE);
					v.findViewById(R.id.video_details_release_separator).setVisibility(View.VISIBLE);
				} else {
					data.setVisibility(View.VISIBLE);
				}
				detailsTableEmpty = false;
			} else {
				hideDetailsRow(v, R.id.video_details_release, R.id.video_details_release_row, R.id.video_details_release_separator);
			}
		}

		// Rating
		if (v.findViewById(R.id.video_details_imdb_rating) != null) {
			// Only a positive rating is shown. "%.1f" uses the default locale, so 7.84 becomes
			// "7.8 / 10" in English and "7,8 / 10" in locales that use a decimal comma.
			if (videoItem.getRating() > 0.0) {
				data = (TextView) v.findViewById(R.id.video_details_imdb_rating);
				if (v.findViewById(R.id.video_details_imdb_rating_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_imdb_rating_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_imdb_rating_label)).getPaint().setSubpixelText(true);
				}
				data.setTypeface(AmsApplication.fontRegular);
				data.setText(String.format("%.1f",
						Double.valueOf(videoItem.getRating())) + " / 10");
				data.getPaint().setSubpixelText(true);

				if (v.findViewById(R.id.video_details_imdb_rating_label) != null) {
					v.findViewById(R.id.video_details_imdb_rating_row).setVisibility(View.VISIBLE);
					v.findViewById(R.id.video_details_imdb_rating_separator).setVisibility(View.VISIBLE);
				} else {
					data.setVisibility(View.VISIBLE);
				}
				detailsTableEmpty = false;
			} else {
				hideDetailsRow(v, R.id.video_details_imdb_rating, R.id.video_details_imdb_rating_row, R.id.video_details_imdb_rating_separator);
			}
		}

		// Rating icons
		if (v.findViewById(R.id.video_details_content_rating) != null) {
			// Existing children are removed first so a recycled row does not pile up icons. Then
			// one ImageView is added per icon URL, in array order. On normal mdpi screens each is
			// fixed at 20 by 20 pixels, otherwise it wraps its content, and each has a 5-pixel
			// right margin. For example, three URLs produce three image views at indices 0 to 2.
			if (videoItem.getRatingIcons() != null && videoItem.getRatingIcons().length > 0) {
				if (v.findViewById(R.id.video_details_content_rating_label) != null) { 
					((TextView) v.findViewById(R.id.video_details_content_rating_label)).setTypeface(AmsApplication.fontRegular);
					((TextView) v.findViewById(R.id.video_details_content_rating_label)).getPaint().setSubpixelText(true);
				}
				 
				LinearLayout parentLayout = (LinearLayout) v.findViewById(R.id.video_details_content_rating);
				parentLayout.removeAllViews();

				VolleySingleton volleyHandler = VolleySingleton.getInstance(context);

				for (int i = 0; i < videoItem.getRatingIcons().length; i++) {
					ImageView imageView = new ImageView(context);
					imageView.setAdjustViewBounds(true);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					if (AmsApplication.isNormalMdpi()) {
						params.width = 20;
						params.height = 20;
					}
					params.rightMargin = 5;
					params.gravity = Gravity.LEFT;
					imageView.setLayoutParams(params);
					parentLayout.addView(imageView, i);
					imageView.setTag(videoItem.getRatingIcons()[i]);

					volleyHandler.loadImage(videoItem.getRatingIcons()[i],
							Request.Priority.NORMAL, false, imageView, 0, 0, false);
				}
				
				v.findViewById(R.id.video_details_content_rating_row).setVisibility(View.VISIBLE);
				detailsTableEmpty = false;
			} else {
				v.findViewById(R.id.video_details_content_rating_row).setVisibility(View.GONE);
			}
		}

		// Share on Facebook
		if (v.findViewById(R.id.video_details_share) != null) {
			// The activity itself handles the share click.
			if (videoItem != null && videoItem.isAllowedForFacebookSharing()) {
				v.findViewById(R.id.video_details_share).setVisibility(View.VISIBLE);
				v.findViewById(R.id.video_details_share)
						.setOnClickListener(this.context);
			} else {
				v.findViewById(R.id.video_details_share).setVisibility(View.GONE);
			}
		}

		// The play button is always wired to startController. A non-chargeable item shows only
		// play. For a chargeable item, buttonVisible actually means that play is shown and buy
		// hidden: it is true when a product exists and either a non-rental product was purchased
		// or the item is actively rented. For example, a rental product that is not actively
		// rented shows the rent label with its price.
		if (v.findViewById(R.id.billing_container) != null) {
			final TextView buyButton = (TextView) v.findViewById(R.id.billing_buy);
			final TextView playButton = (TextView) v.findViewById(R.id.billing_play);
			
			playButton.setTypeface(AmsApplication.fontCondensed);
			playButton.getPaint().setSubpixelText(true);
			playButton.setText(context.getResources().getString(R.string.lstr_play_button));
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					context.startController(videoItem);
				}
			});

			if (!videoItem.isChargeable()) {
				buyButton.setVisibility(View.GONE);
				playButton.setVisibility(View.VISIBLE);
			} else {
				buyButton.setTypeface(AmsApplication.fontCondensed);
				buyButton.getPaint().setSubpixelText(true);

				Product product = PurchaseManager.getProduct(videoItem.getMarketProductId());
				boolean buttonVisible = false;
				if (product != null && 
						((!product.isRental() && videoItem.isPurchased()) || videoItem.isActivelyRented())) {
					buttonVisible = true;

				}

				// A missing product or an empty price shows the unavailable label and removes any
				// click handler left from a previous bind.
				if (product == null || product.getPrice() == null || product.getPrice().length() == 0) {
					buyButton.setText(context.getResources().getString(R.string.lstr_unavailable_button));
					buyButton.setOnClickListener(null);
				} else {
					buyButton.setText(context.getResources().getString(
							product.isRental() ? R.string.lstr_rent_button : R.string.lstr_buy_button,
									product.getPrice() == null ? "" : product.getPrice()));
					buyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							context.startPurchase();
						}
					});
				}

				buyButton.setVisibility(buttonVisible ? View.GONE : View.VISIBLE);
				playButton.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
			}
		}
		
		// Expanding is gated by the activity's isClickAllowed for this view id.
		View expand = v.findViewById(R.id.vd_expand);
		if (expand != null) {
			expand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (context.isClickAllowed(R.id.vd_expand)) {
						expandDescription(v);
					}
				}
			});
		}
		
		// Shown only when the item has an info URL. The click is gated by isClickAllowed and opens
		// the page in whatever app handles the URL.
		View readMore = v.findViewById(R.id.read_more_button);
		if (readMore != null) {
			if (videoItem.getInfoUrl() != null) {
				if (readMore instanceof Button) {
					((Button) readMore).setTypeface(AmsApplication.fontRegular);
					((Button) readMore).getPaint().setSubpixelText(true);
				}
				readMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (context.isClickAllowed(R.id.read_more_button)) {
							redirectToPageUrl(videoItem);
						}
					}
				});
				readMore.setVisibility(View.VISIBLE);
			} else {
				readMore.setVisibility(View.GONE);
			}
		}
		
		// When no metadata row was shown, the whole details table is hidden rather than left as an
		// empty frame.
		if (v.findViewById(R.id.video_details_layout) != null) {
			v.findViewById(R.id.video_details_layout).setVisibility(
					detailsTableEmpty ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * The title is upper-cased with the default locale. The description passes through
	 * FlippsUIHelper's list and newline rewriting before HTML rendering and fills both the short
	 * and the full description views. Truncation is decided only in portrait.
	 */
	private void initDescription(final FeedItem videoItem, 
			final View convertView,
			final ViewGroup parent,
			final boolean isPortraitOrientation,
			final Channel originalChannel) {
		TextView videoTitle = (TextView) convertView.findViewById(R.id.video_details_video_title);
		if (videoTitle != null) {
			videoTitle.setText(videoItem.getTitle().toUpperCase());
			videoTitle.setTypeface(AmsApplication.fontRegular);
			videoTitle.getPaint().setSubpixelText(true);
		}
		final TextView description = (TextView) convertView.findViewById(R.id.video_details_description);
		if (videoItem.getDescription() != null && description != null) {
			if (isPortraitOrientation)
				description.setVisibility(View.INVISIBLE);
			description.setTypeface(AmsApplication.fontRegular);
			description.getPaint().setSubpixelText(true);
			description.setText(Html.fromHtml(FlippsUIHelper.replaceHtmlListTagsAndNewLines(videoItem.getDescription())));
		}

		TextView descriptionFull = (TextView) convertView.findViewById(R.id.video_details_description_full);
		if (videoItem.getDescription() != null && descriptionFull != null) {
			descriptionFull.setTypeface(AmsApplication.fontRegular);
			descriptionFull.getPaint().setSubpixelText(true);
			descriptionFull.setText(Html.fromHtml(FlippsUIHelper.replaceHtmlListTagsAndNewLines(videoItem.getDescription())));
		}
		
		if (isPortraitOrientation) {
			final View expand = convertView.findViewById(R.id.vd_expand);
			// Line count is only known after layout, so decide on truncation in a posted runnable
			parent.post(new Runnable() {
				@Override
				public void run() {
					// Runs after the parent's next layout pass, when the text view has measured
					// its lines.
					int originalDescLines = description.getLineCount();
					// A chargeable item from a channel of type 3 opens fully expanded, with the
					// expand controls hidden.
					if (originalChannel != null && originalChannel.getChannelType() == 3 && videoItem.isChargeable()) {
						expandDescription(convertView);
					} else {
						// More than three lines are clamped to three with a trailing ellipsis, and
						// the expand button is shown; for example, 5 lines show 3 plus an
						// ellipsis. Three lines or fewer hide the whole buttons layout.
						boolean hideExpandButton = (originalDescLines <= 3);
						if (!hideExpandButton) {
							description.setMaxLines(3);
							description.setEllipsize(TextUtils.TruncateAt.END);
						}
						description.setVisibility(View.VISIBLE);
						if (hideExpandButton) {
							convertView.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
						} else {
							expand.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}		
	}
	
	/**
	 * One-way swap: hides the short description and its buttons and shows the full text. Nothing
	 * in this class collapses it again until the row is rebound.
	 */
	private void expandDescription(View v) {
		v.findViewById(R.id.video_details_description).setVisibility(View.GONE);
		v.findViewById(R.id.buttons_layout).setVisibility(View.GONE);
		v.findViewById(R.id.video_details_description_full).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Mirrors the show logic: hides the row and separator when the layout has a row container,
	 * otherwise only the value view.
	 */
	private void hideDetailsRow(View v, int dataId, int rowId, int separatorId) {
		if (v.findViewById(rowId) != null) {
			v.findViewById(rowId).setVisibility(View.GONE);
			v.findViewById(separatorId).setVisibility(View.GONE);
		} else {
			v.findViewById(dataId).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fires an ACTION_VIEW intent for the info URL, leaving the choice of handler to the system.
	 */
	private void redirectToPageUrl(FeedItem videoItem) {
		Uri webPage = Uri.parse(videoItem.getInfoUrl());
		Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
		context.startActivity(intent);
	}
	
	/**
	 * Requests up to two items on each side, nearest first, with bounds checks against the list
	 * size. With 5 items, position 0 precaches items 1 and 2, and position 4 precaches items 3 and
	 * 2.
	 */
	private void precacheAdjacentThumbnails(int position) {
		//Compute the positions of adjacent videos in the flow
		FeedItem previous1 = (position > 0 && position < videos.size()) ? videos.get(position-1) : null;
		FeedItem previous2 = (position > 1 && position < videos.size()) ? videos.get(position-2) : null;
		FeedItem next1 = (position < videos.size()-1 && position >= 0) ? videos.get(position+1) : null;
		FeedItem next2 = (position < videos.size()-2 && position >= 0) ? videos.get(position+2) : null;

		precacheThumbnail(previous1);
		precacheThumbnail(next1);
		precacheThumbnail(previous2);
		precacheThumbnail(next2);
	}
	
	/**
	 * Null items are skipped. Non-movie items prefer the big thumbnail and fall back to the
	 * regular URL. The request uses LOW priority and no target view, so it only fills the cache.
	 */
	private void precacheThumbnail(final FeedItem item) {
		if (item != null) {
			boolean isMovieProgram = AmsApplication.getApplication().getSharingService().isMovieItem(item);
			String thumbUrl = item.getThumbnailUrl();
			if (!isMovieProgram && item.getBigThumbnailUrl() != null) {
				thumbUrl = item.getBigThumbnailUrl();
			}
			if (thumbUrl != null) {
				VolleySingleton volleyHandler = VolleySingleton.getInstance(context);
				volleyHandler.loadImage(thumbUrl, Request.Priority.LOW, false, false);
			}
		}
	}
}
