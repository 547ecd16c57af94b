package com.telmezo.ams.ui;

import android.content.Intent;
import android.provider.SearchRecentSuggestions;

import com.telmezo.ams.ui.filter.Filter;
import com.telmezo.ams.ui.filter.UPnPBrowser;

import java.util.LinkedList;
import java.util.List;

public abstract class RemoteSelector extends Selector
{   
    private List<Filter> filters;
    
    //Filters
    protected UPnPBrowser browser;
    
    
    /**
     * The filter list is built with the UPnP browser as its only entry before the inherited init
     * runs.
     */
    protected void init() 
    {   
        this.filters = new LinkedList<Filter>();
        
        browser = new UPnPBrowser(this);
        this.filters.add(browser);
        
        super.init();
    }
    
    protected List<Filter> getFilters()
    {
        return this.filters;
    }
    
    protected String getContentType()
    {
        return "video/*";
    }
    
    protected void onResume()
    {
        super.onResume();
    }
    
    protected void onNewIntent(Intent intent)
    {
        // The root id from the current intent is copied onto the new one before it replaces it, so
        // a search keeps browsing from the same root. This requires the current intent to carry
        // extras.
        intent.putExtra("com.telmezo.ams.rootId", getIntent().getExtras().getString("com.telmezo.ams.rootId"));
        setIntent(intent);
        handleIntent(intent);
    }
    
    private void handleIntent(Intent intent)
    {
        // Only search intents update the inherited query and the recent-suggestions list; any
        // other intent reopens the results with the query already held.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
        {   
            query = intent.getStringExtra("query");
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    "com.telmezo.ams.content.SearchSuggestionsProvider", 1);
            suggestions.saveRecentQuery(query, null);
        }
        openSearchResults();
    }
    
    protected int getSourceType()
    {
        return 2;
    }
    
    protected boolean rootLevelIsOnLeft()
    {
        return false;
    }    
}
