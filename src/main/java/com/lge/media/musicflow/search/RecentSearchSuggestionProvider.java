/*
 * Stores recent queries with a second line; its authority and mode must match those used in
 * MusicSearchActivity.
 */
package com.lge.media.musicflow.search;

import android.content.SearchRecentSuggestionsProvider;

public class RecentSearchSuggestionProvider extends
		SearchRecentSuggestionsProvider {
	public RecentSearchSuggestionProvider() {
		setupSuggestions("com.lge.media.musicflow.search.RecentSearchSuggestionProvider",
				DATABASE_MODE_QUERIES | DATABASE_MODE_2LINES);
	}
}
