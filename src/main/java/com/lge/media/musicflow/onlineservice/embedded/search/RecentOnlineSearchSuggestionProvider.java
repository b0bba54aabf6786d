/*
 * Serves this app's recent online searches; AUTHORITY and MODE are reused by OnlineSearchActivity,
 * which stores a query with a second text line.
 */
package com.lge.media.musicflow.onlineservice.embedded.search;

import android.content.SearchRecentSuggestionsProvider;

public class RecentOnlineSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.lge.media.musicflow.onlineservice.embedded.search.RecentOnlineSearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES ;

    public RecentOnlineSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
