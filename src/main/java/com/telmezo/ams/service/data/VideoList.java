/*
 * Holds a page of layouts with query, search and display flags, plus a creation time and a
 * time-to-live that decide when it is stale. addLayout links each layout back to this list, and
 * hasContent looks only at the first layout.
 */
package com.telmezo.ams.service.data;

import java.util.LinkedList;
import java.util.List;

public class VideoList extends BaseItem {
    
    private String query;
    private List<Layout> layouts = new LinkedList<Layout>();
    private boolean isSearch;
    private boolean showTabbar;
    private boolean showExploreMore;
    private Category category;
    /**
     * Kept in milliseconds, because isExpired compares it with System.currentTimeMillis. Left at
     * 0, the list counts as expired at once.
     */
    private long creationTime;
    private int ttl = 5 * 60; // In seconds. 5 min is default TTL.
    private String hash;

    public VideoList() { };
    
    public VideoList(String id, String title) {
        setId(id);
        setTitle(title);
    }


    public List<Layout> getLayouts() {
        return layouts;
    }

    public void setLayouts(List<Layout> layouts) {
        this.layouts = layouts;
    }

    public boolean isSearch() {
        return isSearch;
    }

    public void setSearch(boolean isSearch) {
        this.isSearch = isSearch;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }
    
    public void addLayout(Layout layout) {
        layout.setVideoList(this);
        layouts.add(layout);
    }
    
    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public boolean isShowTabbar() {
        return showTabbar;
    }

    public void setShowTabbar(boolean showTabbar) {
        this.showTabbar = showTabbar;
    }

    public boolean isShowExploreMore() {
        return showExploreMore;
    }

    public void setShowExploreMore(boolean showExploreMore) {
        this.showExploreMore = showExploreMore;
    }
    
    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * ttl is in seconds and is scaled to milliseconds in long arithmetic, so large values cannot
     * overflow int. For example, creationTime 1,000,000 with ttl 300 expires once the clock passes
     * 1,300,000.
     */
    public boolean isExpired() {
        return (creationTime + ttl * 1000L < System.currentTimeMillis());
    }

    @Override
    public String toString() {
        return "VideoList [query=" + query + ", showTabbar="
                + showTabbar + ", showExploreMore=" + showExploreMore
                + ", getId()=" + getId() + ", getTitle()=" + getTitle() + "]";
    }

    /**
     * True only when the first layout has at least one item. If the first layout is empty and a
     * later one is not, this still reports no content.
     */
    public boolean hasContent() {
        return (layouts != null && !layouts.isEmpty() 
                && layouts.get(0).getItems() != null 
                && layouts.get(0).getItems().size() > 0);
    }
   
    public boolean isEmpty() {
        return !hasContent();
    }
}
