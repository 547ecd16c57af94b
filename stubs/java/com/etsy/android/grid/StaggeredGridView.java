// Stand-in for Etsy's com.etsy.android.grid.StaggeredGridView (with getChildTopMargin protected): only the members the app calls or overrides.
package com.etsy.android.grid;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A multi-column grid over a ListAdapter. Items fill the columns left to right, a row at a time;
 * each row is as tall as its tallest item and items are aligned to the top of their row. Scrolling,
 * view recycling and touch handling are the ListView's, whose rows are built here from the items;
 * everything the grid reports (positions, counts, the adapter, scroll callbacks) is in items, not
 * rows.
 */
public class StaggeredGridView extends ListView {

    private static final int DEFAULT_COLUMN_COUNT = 2;
    private static final int DEFAULT_ITEM_MARGIN_DP = 4;

    private int mColumnCount = DEFAULT_COLUMN_COUNT;
    private int mColumnWidth;
    private final int mItemMargin;

    private ListAdapter mItemAdapter;
    private RowAdapter mRowAdapter;

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemMargin = Math.round(DEFAULT_ITEM_MARGIN_DP * context.getResources().getDisplayMetrics().density);
        setDivider(null);
        setDividerHeight(0);
    }

    /** Number of columns; at least 1. The rows are rebuilt. */
    public void setColumnCount(int columnCount) {
        int count = Math.max(1, columnCount);
        if (count != mColumnCount) {
            mColumnCount = count;
            onSizeChanged(getWidth(), getHeight());
        }
    }

    /** Scrolls back to the first item. */
    public void resetToTop() {
        super.setSelection(0);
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

    /** Works out the column width for the new size and rebuilds the rows. */
    protected void onSizeChanged(int w, int h) {
        int usable = w - getPaddingLeft() - getPaddingRight() - (mColumnCount - 1) * mItemMargin;
        mColumnWidth = w > 0 ? Math.max(0, usable / mColumnCount) : 0;
        if (mRowAdapter != null) {
            // Not during this layout pass: the row adapter change asks for a new one.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mRowAdapter != null) {
                        mRowAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mRowAdapter != null) {
            mRowAdapter.detach();
        }
        mItemAdapter = adapter;
        mRowAdapter = adapter == null ? null : new RowAdapter(adapter);
        super.setAdapter(mRowAdapter);
    }

    /** The item adapter given to {@link #setAdapter}. */
    @Override
    public ListAdapter getAdapter() {
        return mItemAdapter;
    }

    /** Number of items. */
    @Override
    public int getCount() {
        return mItemAdapter == null ? 0 : mItemAdapter.getCount();
    }

    @Override
    public int getFirstVisiblePosition() {
        return Math.min(super.getFirstVisiblePosition() * mColumnCount, Math.max(0, getCount() - 1));
    }

    @Override
    public int getLastVisiblePosition() {
        int lastRow = super.getLastVisiblePosition();
        if (lastRow < 0) {
            return lastRow;
        }
        return Math.min((lastRow + 1) * mColumnCount, getCount()) - 1;
    }

    /** Scrolls so that the row of the item at this position is at the top. */
    @Override
    public void setSelection(int position) {
        super.setSelection(rowOf(position));
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.smoothScrollToPosition(rowOf(position));
    }

    /** The listener is told positions and counts in items. */
    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        if (listener == null) {
            super.setOnScrollListener(null);
            return;
        }
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(StaggeredGridView.this, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstRow, int rowCount, int totalRows) {
                int items = getCount();
                int first = Math.min(firstRow * mColumnCount, items);
                int end = Math.min((firstRow + rowCount) * mColumnCount, items);
                listener.onScroll(StaggeredGridView.this, first, end - first, items);
            }
        });
    }

    private int rowOf(int position) {
        return position < 0 ? position : position / mColumnCount;
    }

    /** One horizontal row of item views, remembering each cell's view type for reuse. */
    private static class RowLayout extends LinearLayout {
        final ArrayList<Integer> cellTypes = new ArrayList<Integer>();

        RowLayout(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }
    }

    /** Presents the items to the ListView as rows of mColumnCount items. */
    private class RowAdapter extends BaseAdapter {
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

        RowAdapter(ListAdapter items) {
            mItems = items;
            mItems.registerDataSetObserver(mObserver);
        }

        void detach() {
            mItems.unregisterDataSetObserver(mObserver);
        }

        @Override
        public int getCount() {
            return (mItems.getCount() + mColumnCount - 1) / mColumnCount;
        }

        @Override
        public Object getItem(int row) {
            return mItems.getItem(row * mColumnCount);
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int row) {
            // Cells take their own clicks; the row itself is not selectable.
            return false;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            RowLayout rowView = convertView instanceof RowLayout ? (RowLayout) convertView
                    : new RowLayout(getContext());
            rowView.setWeightSum(mColumnCount);
            int itemCount = mItems.getCount();
            int cells = 0;
            for (int column = 0; column < mColumnCount; column++) {
                final int position = row * mColumnCount + column;
                if (position >= itemCount) {
                    break;
                }
                int type = mItems.getItemViewType(position);
                View old = null;
                if (column < rowView.getChildCount() && rowView.cellTypes.get(column) == type) {
                    old = rowView.getChildAt(column);
                }
                View cell = mItems.getView(position, old, rowView);
                if (cell != old) {
                    if (column < rowView.getChildCount()) {
                        rowView.removeViewAt(column);
                        rowView.cellTypes.remove(column);
                    }
                    if (cell.getParent() instanceof ViewGroup) {
                        ((ViewGroup) cell.getParent()).removeView(cell);
                    }
                    rowView.addView(cell, column);
                    rowView.cellTypes.add(column, type);
                }
                rowView.cellTypes.set(column, type);
                cell.setLayoutParams(cellParams(cell.getLayoutParams(), position, column));
                bindClick(cell, position);
                cells++;
            }
            while (rowView.getChildCount() > cells) {
                rowView.removeViewAt(rowView.getChildCount() - 1);
                rowView.cellTypes.remove(rowView.cellTypes.size() - 1);
            }
            return rowView;
        }

        private LinearLayout.LayoutParams cellParams(ViewGroup.LayoutParams given, int position, int column) {
            int height = given == null ? LayoutParams.WRAP_CONTENT : given.height;
            LinearLayout.LayoutParams params;
            if (mColumnWidth > 0) {
                params = new LinearLayout.LayoutParams(mColumnWidth, height);
            } else {
                params = new LinearLayout.LayoutParams(0, height, 1f);
            }
            params.topMargin = getChildTopMargin(position);
            params.leftMargin = column == 0 ? 0 : mItemMargin;
            return params;
        }

        private void bindClick(final View cell, final int position) {
            if (getOnItemClickListener() != null && !cell.hasOnClickListeners()) {
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performItemClick(v, position, mItems.getItemId(position));
                    }
                });
            }
        }
    }
}
