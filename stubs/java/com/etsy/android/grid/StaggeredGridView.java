// Stand-in for Etsy's com.etsy.android.grid.StaggeredGridView (with getChildTopMargin protected): only the members the app calls or overrides.
package com.etsy.android.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A multi-column grid over a ListAdapter: items fill the columns left to right, a row at a time,
 * with the space from {@link #getChildTopMargin(int)} above each item and a margin between
 * columns. Positions, counts, the adapter and the scroll and click callbacks are all in items.
 */
public class StaggeredGridView extends GridView {

    private static final int DEFAULT_COLUMN_COUNT = 2;
    private static final int DEFAULT_ITEM_MARGIN_DP = 4;

    private int mColumnCount = DEFAULT_COLUMN_COUNT;
    private final int mItemMargin;

    private ListAdapter mItemAdapter;
    private CellAdapter mCellAdapter;

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemMargin = Math.round(DEFAULT_ITEM_MARGIN_DP * context.getResources().getDisplayMetrics().density);
        setNumColumns(mColumnCount);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setHorizontalSpacing(mItemMargin);
        // The space between rows is each item's top margin.
        setVerticalSpacing(0);
    }

    /** Number of columns; at least 1. */
    public void setColumnCount(int columnCount) {
        int count = Math.max(1, columnCount);
        if (count != mColumnCount) {
            mColumnCount = count;
            setNumColumns(count);
            onSizeChanged(getWidth(), getHeight());
        }
    }

    /** Scrolls back to the first item. */
    public void resetToTop() {
        if (getCount() > 0) {
            setSelection(0);
        }
    }

    /** Space above the item at this position. */
    protected int getChildTopMargin(int position) {
        return mItemMargin;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onSizeChanged(w, h);
    }

    /** Works out the column width for the new size. */
    protected void onSizeChanged(int w, int h) {
        if (w <= 0) {
            return;
        }
        int usable = w - getPaddingLeft() - getPaddingRight() - (mColumnCount - 1) * mItemMargin;
        final int columnWidth = Math.max(1, usable / mColumnCount);
        if (isInLayout()) {
            // Changing the column width asks for a layout, so not during this one.
            post(new Runnable() {
                @Override
                public void run() {
                    setColumnWidth(columnWidth);
                }
            });
        } else {
            setColumnWidth(columnWidth);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mCellAdapter != null) {
            mCellAdapter.detach();
        }
        mItemAdapter = adapter;
        mCellAdapter = adapter == null ? null : new CellAdapter(adapter);
        super.setAdapter(mCellAdapter);
    }

    /** The item adapter given to {@link #setAdapter}. */
    @Override
    public ListAdapter getAdapter() {
        return mItemAdapter;
    }

    /** Holds one item view, below the item's top margin. */
    private static class Cell extends FrameLayout {
        Cell(Context context) {
            super(context);
        }
    }

    /** The items one to one, each put in a Cell. */
    private class CellAdapter extends BaseAdapter {
        private final ListAdapter mItems;
        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        CellAdapter(ListAdapter items) {
            mItems = items;
            mItems.registerDataSetObserver(mObserver);
        }

        void detach() {
            mItems.unregisterDataSetObserver(mObserver);
        }

        @Override
        public int getCount() {
            return mItems.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mItems.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mItems.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mItems.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mItems.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mItems.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mItems.isEnabled(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The grid hands back a cell of the same view type, so its item view can be reused.
            Cell cell = convertView instanceof Cell ? (Cell) convertView : new Cell(getContext());
            View old = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
            View item = mItems.getView(position, old, cell);
            if (item != old) {
                cell.removeAllViews();
                if (item.getParent() instanceof ViewGroup) {
                    ((ViewGroup) item.getParent()).removeView(item);
                }
                cell.addView(item);
            }
            cell.setPadding(0, getChildTopMargin(position), 0, 0);
            return cell;
        }
    }
}
