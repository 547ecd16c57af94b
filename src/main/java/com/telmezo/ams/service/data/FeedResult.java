/*
 * Plain holder that pairs a list of feed items with a total result count; both stay null or zero
 * until their setters are called.
 */
package com.telmezo.ams.service.data;

import java.util.List;

public class FeedResult
{
    private List<FeedItem> items;
    
    private int totalResults;

    public int getTotalResults()
    {
        return totalResults;
    }

    public List<FeedItem> getItems()
    {
        return items;
    }
    
    public void setTotalResults(int totalResults)
    {
        this.totalResults = totalResults;
    }

    public void setItems(List<FeedItem> items)
    {
        this.items = items;
    }

}
