package com.telmezo.ams.ui;

import com.telmezo.ams.ui.filter.AllVideoFilter;
import com.telmezo.ams.ui.filter.Filter;

import java.util.List;

/**
 * The phone's videos (the "My videos" channel): all videos of the media server's video
 * directory.
 */
public class VideoSelector extends LocalMediaSelector {

    @Override
    protected void addFilters(List<Filter> filters) {
        filters.add(new AllVideoFilter(this));
    }

    @Override
    protected String getContentType() {
        return "video/*";
    }

    /**
     * The single filter is not marked default, so it is run here.
     */
    @Override
    protected void executeDefaultFilter() {
        executeFilter(filters.get(0), true);
    }
}
