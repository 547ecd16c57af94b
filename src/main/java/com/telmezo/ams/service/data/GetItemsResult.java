/*
 * Pairs a feed item array with a total count; the constructor sets both, because the class has no
 * setters.
 */
package com.telmezo.ams.service.data;

public class GetItemsResult
{
    private FeedItem[] items;
    
    private int total;
    
    public GetItemsResult(FeedItem[] items, int total)
    {
        this.items = items;
        this.total = total;
    }

    public FeedItem[] getItems()
    {
        return items;
    }
    
    public int getTotal()
    {
        return total;
    }
}
