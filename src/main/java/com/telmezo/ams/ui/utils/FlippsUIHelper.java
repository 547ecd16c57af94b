/*
 * Builds the row of tag badges for a feed item inside a view's metainfo container, and turns list
 * markup in descriptions into bullet text. For each tag name on the item, it resolves a Tag from
 * the sharing service and adds either a rounded text badge or an image badge, coloured from the
 * tag's settings. Timed tags show the hours left on a rental, or the product's validity as hours,
 * only on the details screen for a valid product. Their icon is attached through
 * refreshChronoImage once Volley has the image. Uncached images stay hidden until a Handler
 * callback reveals them after a successful load.
 */
package com.telmezo.ams.ui.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.PurchaseManager;
import com.android.volley.Request.Priority;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Product;
import com.telmezo.ams.service.data.Tag;
import com.telmezo.ams.ui.VideoDetails;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.VolleySingleton;

import org.apmem.tools.layouts.FlowLayout;

public class FlippsUIHelper {

	/**
	 * text and image are tag types; chrono and timer are the names of timed badges.
	 */
	private static String TAG_TEXT = "text";
	private static String TAG_IMAGE = "image";
	private static String TAG_CHRONO = "chrono";
	private static String TAG_TIMER = "timer";

	/**
	 * Rebuilds the badges on every call and returns the view it was given; does nothing if the
	 * view has no metainfo container.
	 */
	public static View initMetaInformation(final Context ctx, final FeedItem videoItem, final View view) {
		final FlowLayout llmetainfocontainer = (FlowLayout) view.findViewById(R.id.metainfo_container);

		if (llmetainfocontainer != null) {
			llmetainfocontainer.removeAllViews();
			final String[] tags = videoItem.getTags();
			// Null or empty tags hide the container entirely.
			if (tags != null && tags.length > 0) {
				llmetainfocontainer.setVisibility(View.VISIBLE);
				// tag padding
				int tagPadding = (int) CommonUtil.convertDpToPixel(3, ctx);
				// tag margin
				final int tagMargin = (int) CommonUtil.convertDpToPixel(5, ctx);

				for (String tagName : tags) {

					//Switch the tag between chrono and timer depending on whether the item is actively rented
					if(TAG_CHRONO.equals(tagName) && videoItem.isActivelyRented()) {
						tagName = TAG_TIMER;
					}
					else if(TAG_TIMER.equals(tagName) && !videoItem.isActivelyRented()) {
						tagName = TAG_CHRONO;
					}
					
					final Tag tag = AmsApplication.getApplication().getSharingService().getTag(tagName);
					// Tag names the service does not know are skipped.
					if (tag != null) {
						//check if the tag we have is supposed to display
						//the time left until the rent period expires
						boolean isTimedProductItem = false;
						if(tag.getName().equals(TAG_CHRONO) || tag.getName().equals(TAG_TIMER)) {
							isTimedProductItem = true;
						}
						//check if the product still has a price and is avaialbe for buying/renting
						Product product = PurchaseManager.getProduct(videoItem.getMarketProductId());
						boolean isValidProduct = false;
						// A product counts as valid only with a non-empty price and either an
						// active rental or a positive validity period.
						if(product != null && product.getPrice() != null && product.getPrice().length() > 0) {
							if(videoItem.isActivelyRented() || product.getValidityDays() > 0) {
								isValidProduct = true;
							}
						}
						
						//timed tags are shown only on the details screen for a valid product
						if(isTimedProductItem && !(ctx instanceof VideoDetails && isValidProduct)) {
							continue;
						}
						
						if (TAG_TEXT.equals(tag.getType()) || isTimedProductItem) {
							
							// A zero border stays zero; any other value is converted from dp to
							// pixels.
							int borderWidth = tag.getBorderWidth() == 0 ? 0 : (int) CommonUtil.convertDpToPixel(tag.getBorderWidth(), ctx);
							int fixedWidth = tag.getWidth();
							int textSize = AmsApplication.isXLarge() ? 15 : 13;
							// Timed badges always wrap their width; other text badges use the tag
							// width only when it is positive.
							if(fixedWidth > 0 && !isTimedProductItem) {
								fixedWidth = (int) CommonUtil.convertDpToPixel(tag.getWidth(), ctx);
							}
							else {
								fixedWidth = LayoutParams.WRAP_CONTENT;
							}
							
							// The border is added at top and bottom, so a converted height of 40
							// px with a 2 px border gives 44 px; a height of zero or less wraps
							// content.
							int fixedHeight = tag.getHeight() > 0 ? (int) CommonUtil.convertDpToPixel(tag.getHeight(), ctx) + borderWidth*2: LayoutParams.WRAP_CONTENT;
							
							final TextView actualView = new TextView(ctx);
							FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
									fixedWidth, fixedHeight);
							params.setMargins(0, tagMargin, tagMargin, 0);
							actualView.setLayoutParams(params);
							// flag: we need to show the chrono
							if(isTimedProductItem) {
								// Example: a product valid for 3 days that is not being rented
								// shows "72 h".
								long countdownInHours = 0;
								if(videoItem.isActivelyRented()) {
									// purchasedTo is scaled by 1000, from seconds to milliseconds,
									// before the remaining hours are computed.
									countdownInHours = CommonUtil.calculateRemainingHoursTo(videoItem.getPurchasedTo() * 1000L);
								}
								else {
									countdownInHours = product.getValidityDays() * 24; // validity days returned in days
								}

								actualView.setText(countdownInHours + " h"); // set initial text
							}
							else {
								actualView.setText(tag.getText());
							}
							actualView.setPadding(tagMargin, 0, tagMargin, 0);
							actualView.setGravity(Gravity.CENTER_VERTICAL);

							// set the background
							actualView.setBackgroundResource(R.drawable.rounded_darkgrey_background);
							// mutate gives this view its own drawable state, so recolouring it
							// does not change other views built from the same resource.
							GradientDrawable bg = (GradientDrawable) actualView.getBackground().mutate();
							bg.setColor(Color.parseColor(tag.getBackgroundColor()));
							actualView.setTextColor(Color.parseColor(tag.getTextColor()));
							// Only the text style "condensed" selects the bold font; any other
							// style uses the language tag font.
							if(tag.getTextStyle().equals("condensed")) {
								actualView.setTypeface(AmsApplication.fontBold, Typeface.BOLD);
							}
							else {
								actualView.setTypeface(AmsApplication.fontLanguageTag, Typeface.BOLD);
							}
							actualView.getPaint().setSubpixelText(true);
							actualView.setTextSize(textSize);
							
							//set the chronometer items
							if(isTimedProductItem) {

								// set border size
								bg.setStroke(borderWidth, Color.parseColor(tag.getBorderColor()));
								bg.setCornerRadius(6);
								
								VolleySingleton volley = VolleySingleton.getInstance(ctx);
								// When the icon is already cached, it is attached at once;
								// otherwise the badge stays hidden until the load succeeds and
								// refreshChronoImage shows it.
								if(volley.containsKey(tag.getUrl())) {
									refreshChronoImage(ctx, tag, tagMargin, actualView);
								}
								else {
		                        	final View innerView = view;
		                        	actualView.setVisibility(View.GONE);
		                        	// The handler is bound to the looper of the calling thread,
		                        	// and the refresh is posted to the item view so it runs on the
		                        	// UI thread.
		                        	Handler onSuccess = new Handler() {
		                        		@Override
		                        		public void handleMessage(Message msg) {
					        	            innerView.post(new Runnable() {
					        	                @Override
					        	                public void run() {
					                        		refreshChronoImage(ctx, tag, tagMargin, actualView);
					        	                }
					        	            });
		            					}
		                        	};
		                        	
		                        	VolleySingleton.getInstance(ctx).loadImage(tag.getUrl(), Priority.NORMAL, false, null, 0, 0, onSuccess, true);
								}
							}
							
							llmetainfocontainer.addView(actualView);
						}
						else if (TAG_IMAGE.equals(tag.getType())){
							final ImageView actualView = new ImageView(ctx);
							actualView.setTag(tag.getUrl());
							actualView.setPadding(tagPadding, tagPadding, tagPadding, tagPadding);
							FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
									(tag.getWidth() > 0) ? (int) CommonUtil.convertDpToPixel(tag.getWidth(), ctx) : LayoutParams.WRAP_CONTENT,
											(tag.getHeight() > 0) ? (int) CommonUtil.convertDpToPixel(tag.getHeight(), ctx) : LayoutParams.WRAP_CONTENT);
							params.setMargins(0, tagMargin, tagMargin, 0);
							actualView.setLayoutParams(params);

							// set the background
							actualView.setBackgroundResource(R.drawable.rounded_black_background);
							GradientDrawable bg = (GradientDrawable) actualView.getBackground().mutate();
							bg.setColor(Color.parseColor(tag.getBackgroundColor()));

							VolleySingleton volley = VolleySingleton.getInstance(ctx);
							// Cached images load straight into the view; uncached ones keep the
							// view hidden until the success callback makes it visible.
							if(volley.containsKey(tag.getUrl())) {
								volley.loadImage(tag.getUrl(), Priority.NORMAL, false, actualView, 0, 0, false);
							}
                        	else{
                        		final View innerView = view;
                        		actualView.setVisibility(View.GONE);
                        		Handler onSuccess = new Handler() {
                        			@Override
                        			public void handleMessage(Message msg) {
                        				innerView.post(new Runnable() {
                        					@Override
                        					public void run() {
                        						actualView.setVisibility(View.VISIBLE);
                        					}
                        				});
                        			}
                        		};

                    			VolleySingleton.getInstance(ctx).loadImage(tag.getUrl(), Priority.NORMAL, false, actualView, 0, 0, onSuccess, false);
                        	}
							llmetainfocontainer.addView(actualView);
						}
					}
				}
			} else {
				llmetainfocontainer.setVisibility(View.GONE);
			}
		}

		return view;

	}

	/**
	 * Turns HTML list markup into bullet entities and <br/> breaks, and returns "" for null.
	 * Opening list tags are replaced before single <li> tags. For example,
	 * "<ul><li>A</li><li>B</li></ul>" becomes "&#8226; A<br/>&#8226; B<br/>".
	 */
	public static String replaceHtmlListTagsAndNewLines(String description) {
		if (description == null)
			return "";
		return description
				.replaceAll("<ul[^>]*><li[^>]*>", "&#8226; ")
				.replaceAll("<ol[^>]*><li[^>]*>", "&#8226; ")
				.replaceAll("</li></ul>", "<br/>")
				.replaceAll("</li></ol>", "<br/>")
				.replaceAll("<li[^>]*>", "&#8226; ")
				.replaceAll("</li>", "<br/>")
				.replaceAll("\n", "<br/>");
	}
	
	/**
	 * Loads the tag icon and, only when a bitmap is available, attaches it to the left of the text
	 * and shows the badge; with no bitmap, the badge keeps its current visibility.
	 */
	private static void refreshChronoImage(Context ctx, Tag tag, int tagMargin, TextView actualView) {
		ImageContainer icon = VolleySingleton.getInstance(ctx).loadImage(tag.getUrl(), Priority.NORMAL, false, true);
        if(icon != null && icon.getBitmap() != null) {
        	actualView.setCompoundDrawablePadding(tagMargin);
        	// The icon is a square 10 dp shorter than the tag height, so a 30 dp tag gets a 20 dp
        	// icon, converted to pixels.
        	int height = (int) CommonUtil.convertDpToPixel(tag.getHeight() - 10, ctx);
        	BitmapDrawable dw = new BitmapDrawable(ctx.getResources(), icon.getBitmap());
        	dw.setBounds(0, 0, height, height);
        	actualView.setCompoundDrawables(dw, null, null, null);
        	actualView.setVisibility(View.VISIBLE);
        }
	}
}
