/*
 * Provider for recent-search suggestions: the constructor registers its authority and query-only
 * mode with the framework base class, which records past queries.
 */
package com.telmezo.ams.content;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

	public final static String AUTHORITY = "com.telmezo.ams.content.SearchSuggestionsProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}

}
