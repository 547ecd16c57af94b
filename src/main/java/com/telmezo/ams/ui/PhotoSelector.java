package com.telmezo.ams.ui;

import com.telmezo.ams.ui.filter.AllPhotosFilter;
import com.telmezo.ams.ui.filter.Filter;

import java.util.List;

/**
 * The phone's pictures (the "My photos" channel): all pictures of the media server's photo
 * directory, in a grid.
 */
public class PhotoSelector extends LocalMediaSelector {

    @Override
    protected void addFilters(List<Filter> filters) {
        filters.add(new AllPhotosFilter(this));
    }

    @Override
    protected String getContentType() {
        return "image/*";
    }

    /**
     * The single filter is not marked default, so it is run here.
     */
    @Override
    protected void executeDefaultFilter() {
        executeFilter(filters.get(0), true);
    }
}
