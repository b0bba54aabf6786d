/*
 * Builds catalog search requests for albums, artists and tracks by filling the inherited catalog
 * search URL templates and passing the result to the inherited sendGetURL. Each search method
 * first URL-encodes the criterion as UTF-8. It then puts the encoded criterion in place of the
 * {criterion} placeholder. Last, it swaps the template's pageIndex=0 pair for the requested page.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.api;

import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class JukeSearchAPIs extends JukeBaseAPIs {
	// PRIVATE CONSTANTS
	private static final String SEARCH_CRITERION     = "{criterion}";
	private static final String PAGE_INDEX_STR       = "pageIndex=";
	/**
	 * String.replace matches only this exact page-zero pair, so a template holding any other page
	 * value would keep it unchanged.
	 */
	private static final String SEARCH_PAGE_INDEX    = PAGE_INDEX_STR + "0";

	// PUBLIC STATIC METHODS
	/**
	 * Search albums by criterion from the catalogAlbumSearchURL.
	 */
	public static void searchAlbums(EmbeddedBaseFragment fragment, String criterion, int indexPage)
					throws UnsupportedEncodingException {
		// Encoding keeps spaces and reserved characters from breaking the query string, for
		// example "a b&c" becomes "a+b%26c".
		criterion = URLEncoder.encode (criterion, "UTF-8");

		// The criterion is replaced first, which is harmless because '=' is encoded as %3D. An
		// encoded criterion can therefore never contain pageIndex=0, so the second replace touches
		// only the template's own page pair.
		sendGetURL (fragment, catalogAlbumSearchURL.replace (SEARCH_CRITERION, criterion)
						                         .replace (SEARCH_PAGE_INDEX, PAGE_INDEX_STR + Integer.toString (indexPage)));
	}

	/**
	 * Search artists by criterion from the catalogArtistSearchURL.
	 */
	public static void searchArtists(EmbeddedBaseFragment fragment, String criterion, int indexPage)
					throws UnsupportedEncodingException {
		criterion = URLEncoder.encode (criterion, "UTF-8");
		
		sendGetURL (fragment, catalogArtistSearchURL.replace (SEARCH_CRITERION, criterion)
		                                          .replace (SEARCH_PAGE_INDEX, PAGE_INDEX_STR + Integer.toString (indexPage)));
	}

	/**
	 * Search tracks by criterion from the catalogTrackSearchURL.
	 */
	public static void searchTracks(EmbeddedBaseFragment fragment, String criterion, int indexPage)
					throws UnsupportedEncodingException {
		criterion = URLEncoder.encode (criterion, "UTF-8");
		
		sendGetURL (fragment, catalogTrackSearchURL.replace (SEARCH_CRITERION, criterion)
		                                         .replace (SEARCH_PAGE_INDEX, PAGE_INDEX_STR + Integer.toString (indexPage)));
	}
}
