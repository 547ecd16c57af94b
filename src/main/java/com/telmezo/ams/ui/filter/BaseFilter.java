/*
 * Shared browsing logic for filters that list the children of a content container by id. execute
 * loads the items of currentId into the caller's list, pushes each visited id onto a history
 * stack, and usually runs on a worker thread behind a progress dialog. getPreviousId pops that
 * stack for back navigation and finishes the activity when it runs out. The hosting activity must
 * implement Selector, because results are reported through updateViews and toggleAds on the UI
 * thread.
 */
package com.telmezo.ams.ui.filter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.ui.Selector;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.StringUtil;

import java.util.List;
import java.util.Stack;

public abstract class BaseFilter implements Filter {

    /**
     * Container currently shown. It is null until set or first read, when it falls back to the
     * root id.
     */
    protected String currentId;
    protected Activity activity;
    /**
     * Ids visited, with the root at the bottom. The first load creates it, so it is null before
     * any execute.
     */
    protected Stack<String> history;
    private boolean active;
    /**
     * Reset to false at the end of every load in executeImpl; callers set it through setLoading.
     */
    private boolean loading = false;

    /**
     * Progress dialog created and dismissed on the UI thread. Whether it is showing also decides
     * whether execute runs in the background.
     */
    protected ProgressDialog pd = null;

    public BaseFilter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setCurrentId(String id) {
        currentId = id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getCurrentId()
     */
    @Override
    public String getCurrentId() {
        if (currentId == null) {
            currentId = getRootId();
        }

        return currentId;
    }

    @Override
    public String getPreviousId() {
        // The top of the history is the current id, so it is popped and the new top returned. For
        // example, [root, A, B] returns A and leaves [root, A]. With nothing below, the activity
        // is finished and an empty string is returned.
        String previousId;
        if (history == null || history.isEmpty()) {
            activity.finish();
            previousId = "";

        } else {
            history.pop();
            if (history.isEmpty()) {
                activity.finish();
                previousId = "";

            } else {
                previousId = history.peek();
            }
        }

        return previousId;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean hasMore(final int currentTotal) {
        return false;
    }

    @Override
    public void setLoading(boolean isLoading) {
        loading = isLoading;
    }

    @Override
    public void execute(final List<ControllerItem> data, final String query,
            final int startIndex) {

        // An id starting with FR_ collapses the history to just the root id, so going back from it
        // returns to the root.
        if (currentId != null && currentId.startsWith("FR_")) {
            if (history != null) {
                history.clear();
                history.push(getRootId());
            }
        }

        // When no dialog is showing, a new dialog is requested and the load runs on a new thread.
        // If a dialog is already up, the load runs on the calling thread. The dialog is created
        // later on the UI thread, so pd may still be null right after this.
        boolean async = false;
        if (pd == null || !pd.isShowing()) {
            async = true;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        pd = ProgressDialog.show(activity, StringUtil
                                .getString(R.string.lstr_searching_message), StringUtil
                                .getString(R.string.lstr_please_wait_message), true, true);
                    } catch (Exception e) {
                    }
                }
            });
        }

        if (async) {
            new Thread() {
                public void run() {
                    executeImpl(data, query, startIndex);
                }
            }.start();
        } else {
            executeImpl(data, query, startIndex);
        }
    }

    private void executeImpl(final List<ControllerItem> data, final String query,
            final int startIndex) {
        try {
            if (currentId == null) {
                currentId = getRootId();
            }

            if (history == null) {
                history = new Stack<String>();
            }

            ControllerItem[] items = getItems(currentId);

            // Pushed only after getItems succeeds and only when it differs from the top, so
            // reloading the same container, as for further pages, adds no duplicates.
            if (history.isEmpty() || !history.peek().equals(currentId)) {
                history.push(currentId);
            }

            // startIndex is 1-based: 1 copies from items[0] and 4 from items[3]. Filtered items
            // are skipped, so data may grow by fewer than the remaining count.
            for (int i = startIndex - 1; i < items.length; i++) {
                if (!items[i].getNodeId().equals("35")
                		&& !items[i].isSearchResultsContainer()) {
                    data.add(items[i]);
                }
            }
        } catch (Throwable ex) {
            Log.w("BaseFilter", "Failed to get filtered data: " + ex.getMessage(), ex);
        } finally {
            // Runs whether or not the load failed, so the views refresh and the dialog closes
            // either way. updateViews gets true only for a first page, when startIndex is 1.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ((Selector) activity).updateViews(startIndex == 1);

                        if (pd != null && pd.isShowing()) {
                            pd.dismiss();
                            pd = null;
                        }

                        // Ads are toggled only at the root container and never for local-content
                        // filters.
                        if (getRootId().equals(getCurrentId())
                                && !(BaseFilter.this instanceof LocalContentFilter)) {
                            ((Selector) activity).toggleAds(data.size());
                        }
                    } catch (Exception e) {
                    }
                }
            });

            // Set on the loading thread right after the runnable is posted, so it can turn false
            // before the UI update runs.
            loading = false;
        }
    }

    /**
     * The children of the container with that id, from the sharing service's content tree.
     */
    protected ControllerItem[] getItems(String id) throws Exception {
        return AmsApplication.getApplication().getSharingService().getItemsById(id, false);
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public abstract int getId();

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#isVisible()
     */
    @Override
    public boolean isVisible() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#isSearchHandler()
     */
    @Override
    public boolean isSearchHandler() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Two filters are equal when they have the same concrete class and the same getId.
        // LocalContentFilter derives getId from the root id, so all instances of one such class
        // compare equal.
        boolean result;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            BaseFilter other = (BaseFilter) obj;
            if (getId() != other.getId()) {
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }
}
