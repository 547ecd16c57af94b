package com.telmezo.ams.ui;

import com.telmezo.ams.ui.filter.Filter;

import java.util.LinkedList;
import java.util.List;

/**
 * A channel of the phone's own media (the "My photos", "My videos" and "My music" channels):
 * local files of the media server, with the filters of the subclass as tabs and no root level on
 * the left.
 */
public abstract class LocalMediaSelector extends Selector {

    protected List<Filter> filters;

    /**
     * Adds the filters of this media, in tab order.
     */
    protected abstract void addFilters(List<Filter> filters);

    @Override
    protected void init() {
        // The filters must exist before the base init builds their tabs.
        filters = new LinkedList<Filter>();
        addFilters(filters);

        super.init();
    }

    @Override
    protected List<Filter> getFilters() {
        return filters;
    }

    /**
     * Local files.
     */
    @Override
    protected int getSourceType() {
        return 1;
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
