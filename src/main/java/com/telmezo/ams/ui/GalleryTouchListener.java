/*
 * Reads touches on the video details screen and sorts each gesture as horizontal or vertical.
 * Horizontal flings move the gallery selection by one item, and vertical gestures scroll or fling
 * the enclosing scroll view. The first scroll or fling of a gesture sets a direction lock that
 * lasts until the next down or up event. A tap on the thumbnail starts playback or a purchase. The
 * lock, fling start position and thresholds are static, so all instances share them.
 */
package com.telmezo.ams.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.vending.billing.PurchaseManager;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.service.data.Product;
import com.telmezo.ams.util.CommonUtil;

class GalleryTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
	private static int flingStartPos = 0;
	private GestureDetector detector = new GestureDetector(this);
	private VideoDetails context;
	private enum DirectionLock {NONE, HORIZONTAL , VERTICAL }
	private static DirectionLock directionLock = DirectionLock.NONE;
	private static int SWIPE_X_MIN_DISTANCE;
	private static int SWIPE_Y_MIN_DISTANCE;
	private static int SWIPE_X_THRESHOLD_VELOCITY;

	public GalleryTouchListener(VideoDetails ctx) {
		// With long press off, a held finger still produces scroll and fling callbacks.
		detector.setIsLongpressEnabled(false);
		context = ctx;
		// Thresholds are converted from dp into pixels for this screen; each new instance
		// overwrites the shared values.
		SWIPE_X_MIN_DISTANCE = (int) CommonUtil.convertDpToPixel(5, ctx);
		SWIPE_Y_MIN_DISTANCE = (int) CommonUtil.convertDpToPixel(30, ctx);
		SWIPE_X_THRESHOLD_VELOCITY = (int) CommonUtil.convertDpToPixel(200, ctx);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		//First let gesture detector do it's thing...
		boolean eventConsumed = detector.onTouchEvent(event);
		// Down and up clear the lock, so each gesture is classified afresh; both return false.
		if (event.getAction() == MotionEvent.ACTION_UP ||
				event.getAction() == MotionEvent.ACTION_DOWN) {
			directionLock = DirectionLock.NONE;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE &&
				directionLock == DirectionLock.VERTICAL) {
			// invalidate the event
			event.setAction(MotionEvent.ACTION_CANCEL);
		} else {
			// Under a horizontal lock or no lock, the detector's verdict is returned.
			ret = eventConsumed || directionLock == DirectionLock.VERTICAL;
		}
		return ret;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Gallery gallery = (Gallery) context.findViewById(R.id.video_gallery);
		// Remembers the selection at touch start, so a fling moves exactly one item from there.
		flingStartPos = gallery.getSelectedItemPosition();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean consumed = false;

		float diffY = Math.abs(e1.getRawY() - e2.getRawY());
		float diffX = Math.abs(e1.getRawX() - e2.getRawX());
		// Horizontal means under 30 dp of vertical travel and over 5 dp of horizontal travel. For
		// example, dx 40 with dy 20 is horizontal, and dx 40 with dy 35 is vertical.
		boolean horisontal = diffY < SWIPE_Y_MIN_DISTANCE &&
				diffX > SWIPE_X_MIN_DISTANCE;

		if (directionLock == DirectionLock.NONE) {
			directionLock = horisontal ? DirectionLock.HORIZONTAL : DirectionLock.VERTICAL;
		}

		if (directionLock == DirectionLock.HORIZONTAL) {
		    final Gallery gallery = (Gallery) context.findViewById(R.id.video_gallery);

			// A leftward fling beyond 5 dp and faster than 200 dp per second selects the next
			// item; at the last item, a toast is shown instead.
			if (e1.getX() - e2.getX() > SWIPE_X_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_X_THRESHOLD_VELOCITY) {
			    if ((gallery != null) && (flingStartPos != (gallery.getCount() - 1))) {
			        gallery.setSelection(flingStartPos + 1, true);
			    } else {
			        CommonUtil.showToast(context,
                            context.getString(R.string.lstr_player_rc_no_next_message),
                            Toast.LENGTH_SHORT);
			    }
			} else if (e2.getX() - e1.getX() > SWIPE_X_MIN_DISTANCE &&
					Math.abs(velocityX) > SWIPE_X_THRESHOLD_VELOCITY) {
			    // At position 0 there is no previous item, so only the toast appears.
			    if ((gallery != null) && (flingStartPos != 0)) {
			        gallery.setSelection(flingStartPos - 1, true);
			    } else {
			        CommonUtil.showToast(context,
                            context.getString(R.string.lstr_player_rc_no_previous_message),
                            Toast.LENGTH_SHORT);
			    }
			}
		} else {
			ScrollView scrollView = (ScrollView)context.findViewById(R.id.scroll_view);
			if (scrollView != null) {
				// The velocity is negated so the content moves with the finger.
				scrollView.fling(-(int)velocityY);
			}
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		boolean ret = false;
		// A scroll without both events is ignored and not consumed.
		if (e1 != null && e2 != null) {
			float diffY = Math.abs(e1.getRawY() - e2.getRawY());
			float diffX = Math.abs(e1.getRawX() - e2.getRawX());
			boolean horisontal = diffY < SWIPE_Y_MIN_DISTANCE && diffX > SWIPE_X_MIN_DISTANCE;
			if (directionLock == DirectionLock.NONE) {
				directionLock = horisontal ? DirectionLock.HORIZONTAL : DirectionLock.VERTICAL;
			}

			// Any non-horizontal lock scrolls the view by the detector's distance and reports the
			// scroll as handled.
			if (directionLock != DirectionLock.HORIZONTAL) {
				ret = true;
				ScrollView scrollView = (ScrollView)context.findViewById(R.id.scroll_view);
				if (scrollView != null) {
					scrollView.scrollBy(0, (int)distanceY);
				}
			}
		}
		return ret;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		boolean ret = true;
		// When clicks on the gallery are disallowed, the tap does nothing but is still reported as
		// consumed.
		if (context.isClickAllowed(R.id.video_gallery)) {
			View videoDetailsThumb = context.findViewById(R.id.video_details_thumb);
			if (videoDetailsThumb != null && isViewContains(videoDetailsThumb, (int)e.getRawX(),
					(int) e.getRawY())) {
				FeedItem currentItem = context.getItem();

				// Chargeable movies play only when rented or bought, and otherwise purchase
				// starts. With no store product, the tap is not consumed.
				if (context.isMovieItem && currentItem.isChargeable()) {
					Product product = PurchaseManager.getProduct(currentItem.getMarketProductId());
					if (product != null) {
						if (currentItem.isActivelyRented() || currentItem.isPurchased()) {
							context.startController(currentItem);
						} else {
							context.startPurchase();
						}
					} else {
						ret = false;
					}
				} else {
					context.startController(currentItem);
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	private boolean isViewContains(View view, int rx, int ry) {
		int[] l = new int[2];
		view.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		int w = view.getWidth();
		int h = view.getHeight();

		// Edges are inclusive, so a point exactly at x + width still counts as inside.
		return  !(rx < x || rx > x + w || ry < y || ry > y + h );
	}
}
