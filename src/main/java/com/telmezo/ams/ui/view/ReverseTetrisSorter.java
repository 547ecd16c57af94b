/*
 * Reorders feed items so a column grid fills evenly. Items from a 1-based start index onward are
 * given, one at a time, to whichever column has the least estimated height so far. The columns are
 * then read back row by row, after the untouched items before the start index. Each item's height
 * is estimated from its layout kind, the screen width and a measured title.
 */
package com.telmezo.ams.ui.view;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ReverseTetrisSorter {

	public static List<FeedItem> sort(List<FeedItem> items, int startIndex,
			int columns, boolean isMoviesOnly,
			boolean isAlternativeVideoLayout) {

		// The list is returned as given when there are fewer than two columns, when it is null, or
		// when it has no more items than columns.
		if (columns < 2 || items == null || items.size() <= columns) {
			return items;
		}

		List<FeedItem>[] queues = new ArrayList[columns];
		int[] queueHeights = new int[columns];

		// startIndex is 1-based and must be at least 1, or items.get(-1) throws.
		for (int i = startIndex - 1; i < items.size(); i++) {
			int col = getShortestColumnIndex(queueHeights);
			FeedItem item = items.get(i);

			if (queues[col] == null) {
				queues[col] = new ArrayList<FeedItem>();
			}

			// Example with 2 columns and heights A=100, B=50, C=60, D=10: A goes to column 0 (a
			// tie goes to the lower index), B to 1, C to 1 (100 vs 50), and D to 0 (100 vs 110).
			// The result is columns [A, D] and [B, C].
			queues[col].add(item);

			queueHeights[col] += calculateViewHeight(items.get(i), columns,
					isMoviesOnly, isAlternativeVideoLayout);

		}

		List<FeedItem> sortedItems = new ArrayList<FeedItem>();

		if (startIndex > 1) {
			sortedItems.addAll(items.subList(0, Math.min(startIndex - 1, items.size())));
		}
		
		boolean stop = false;
		// Pass i takes the i-th item of each column, so the example above comes out as A, B, D, C.
		// Columns that were never used are null and are skipped. The loop ends after a pass that
		// adds nothing.
		for (int i = 0; !stop; i++) {
			stop = true;
			for (int j = 0; j < columns; j++) {
				if (queues[j] == null || i >= queues[j].size()) {
					continue;
				}
				sortedItems.add(queues[j].get(i));
				stop = false;
			}
		}

		return sortedItems;
	}

	private static int calculateViewHeight(FeedItem item, int columns,
			boolean isMoviesOnly, boolean isAlternativeVideoLayout) {
		int height = 0;
		boolean isMovieSearchItem = AmsApplication.getApplication().getSharingService().isMovieItem(item);
		// The order of the checks matters: movies-only wins over the per-item movie check, which
		// wins over the alternative video layout.
		if (isMoviesOnly) {
			height = calculateMovieLayoutHeight(item, columns);
		} else if (isMovieSearchItem) {
			height = calculateMovieSearchLayoutHeight(item, columns);
		} else if (isAlternativeVideoLayout) {
			height = calculateAlternativeVideoLayoutHeight(item, columns);
		} else {
			height = calculateVideoLayoutHeight(item, columns);
		}

		return height;
	}

	private static int calculateMovieLayoutHeight(FeedItem item, int columns) {
		int width = AmsApplication.getApplication().getResources()
				.getDisplayMetrics().widthPixels
				/ columns;
		// Example: a 1080 px wide screen with 3 columns gives a width of 360, a poster of 540 and
		// then the title height.
		int height = (int) (width * 1.5);

		int textSize = AmsApplication.isXLarge() ? 22 : 18;
		String text = item.getTitle();
		if (!AmsApplication.isXLarge()) {
			text = text.toUpperCase();
		}

		height += measureTextHeight(text, width, textSize);

		return height;
	}

	private static int calculateMovieSearchLayoutHeight(FeedItem item, int columns) {
		int height = (int) CommonUtil.convertDpToPixel(182, AmsApplication.getContext());
		return height;
	}

	private static int calculateVideoLayoutHeight(FeedItem item, int columns) {
		int width = AmsApplication.getApplication().getResources()
				.getDisplayMetrics().widthPixels
				/ columns;
		// Example: a cell width of 360 gives 360*19/9 = 760 before the title height is added.
		int height = width * 19 / 9;

		int textSize = AmsApplication.isXLarge() ? 20 : 18;
		String text = item.getTitle();
		height += measureTextHeight(text, width, textSize);

		return height;
	}

	private static int calculateAlternativeVideoLayoutHeight(FeedItem item,
			int columns) {
		int height = (int) CommonUtil.convertDpToPixel(84, AmsApplication.getContext());
		return height;
	}

	private static int measureTextHeight(String text, int width, int textSize) {
		TextPaint textPaint = new TextPaint();

		textPaint.setTypeface(AmsApplication.fontRegular);
		textPaint.setTextSize(textSize);
		textPaint.setSubpixelText(true);
		StaticLayout staticLayout = new StaticLayout(text, textPaint, width,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		// The layout's height is passed through CommonUtil.convertDpToPixel. The values only serve
		// to compare columns against each other.
		return (int) CommonUtil.convertDpToPixel(staticLayout.getHeight(), AmsApplication.getContext());
	}

	private static int getShortestColumnIndex(int[] queues) {
		int shortestColumnHeight = queues[0];
		int shortestColumn = 0;
		for (int i = 0; i < queues.length; i++) {
			// The comparison is strict, so ties keep the lowest column index.
			if (queues[i] < shortestColumnHeight) {
				shortestColumnHeight = queues[i];
				shortestColumn = i;
			}
		}
		return shortestColumn;
	}

}
