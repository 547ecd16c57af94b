/*
 * Base for filters over local content. They report LOCAL_CONTENT and no icon path, and BaseFilter
 * never calls toggleAds for them.
 */
package com.telmezo.ams.ui.filter;

import android.app.Activity;

public abstract class LocalContentFilter extends BaseFilter {

    public LocalContentFilter(Activity activity) {
        super(activity);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getType()
     */
    @Override
    public FilterType getType() {
        return FilterType.LOCAL_CONTENT;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmezo.ams.ui.filter.Filter#getIconPath()
     */
    @Override
    public String getIconPath() {
        return null;
    }

    /* (non-Javadoc)
     * @see com.telmezo.ams.ui.filter.BaseFilter#getId()
     */
    @Override
    public int getId() {
        // The root id's hash, which BaseFilter.equals compares.
        return getRootId().hashCode();
    }

}
