/*
 * Contract between a browsing screen and a content source. It covers navigation by current and
 * previous container ids, paged loading into a caller's list, active and loading flags, and
 * display data such as title, icon and type. BaseFilter supplies the shared navigation and loading
 * behavior.
 */
package com.telmezo.ams.ui.filter;

import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.List;

public interface Filter {
    public String getPreviousId();
    public void setCurrentId(String currentId);
    public String getCurrentId();
    public boolean isLoading();
    public boolean hasMore(int currentTotal);
    public void setLoading(boolean isLoading);
    /**
     * BaseFilter appends the items from 1-based startIndex onward into data.
     */
    public void execute(List<ControllerItem> data, String query, int startIndex);
    public void setActive(boolean active);
    public boolean isActive();
    public boolean isDefault();
    
    public boolean isVisible();
    public boolean isSearchHandler();
    
    public int getImageResource();
    public String getRootId();
    public String getTitle();
    public FilterType getType();
    public String getIconPath();
}
