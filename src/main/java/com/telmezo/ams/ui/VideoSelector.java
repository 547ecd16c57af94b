package com.telmezo.ams.ui;

import com.telmezo.ams.ui.filter.AllVideoFilter;
import com.telmezo.ams.ui.filter.Filter;

import java.util.LinkedList;
import java.util.List;

/**
 * The phone's videos (the "My videos" channel): all videos of the media server's video
 * directory.
 */
public class VideoSelector extends Selector {

    private List<Filter> filters;

    @Override
    protected void init() {
        // The filters must exist before the base init builds their tabs.
        filters = new LinkedList<Filter>();
        filters.add(new AllVideoFilter(this));

        super.init();
    }

    @Override
    protected List<Filter> getFilters() {
        return filters;
    }

    @Override
    protected String getContentType() {
        return "video/*";
    }

    /**
     * Local files.
     */
    @Override
    protected int getSourceType() {
        return 1;
    }

    /**
     * The single filter is not marked default, so it is run here.
     */
    @Override
    protected void executeDefaultFilter() {
        executeFilter(filters.get(0), true);
    }

    @Override
    protected boolean rootLevelIsOnLeft() {
        return false;
    }

    /**
     * Not used: the root level is not on the left.
     */
    @Override
    protected String getRootLevelInfo() {
        return null;
    }

    @Override
    protected String getLabel() {
        return getDisplayName();
    }
}
