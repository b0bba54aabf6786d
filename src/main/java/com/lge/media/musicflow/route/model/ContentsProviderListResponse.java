/*
 * Filters the content provider lists in a reply so that the entry matching the R.string.juke label
 * is hidden, unless the shared_prefs developer flag or OnlineServiceFragment.needToAddJuke is set.
 * getCPlist works on plain names and getC4AList on OnlineServiceListItem entries.
 */
package com.lge.media.musicflow.route.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.OnlineServiceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

public class ContentsProviderListResponse extends MultiroomResponse<ContentsProviderListResponse.Data> {
	public class Data {
		public String[] cplist;
		public OnlineServiceListItem[] c4acplist;
	}

	public String[] getCPlist(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
		boolean showDeveloperMode = preferences.getBoolean(".developer.enabled", false);

		if (showDeveloperMode || OnlineServiceFragment.needToAddJuke) {
			return data.cplist;
		}

		ArrayList<String> arrayList = new ArrayList<>();

		// Drops names equal to the label; for example ["A", label] becomes ["A"].
		for (String item : data.cplist) {
			if (!context.getString(R.string.juke).equals(item)) {
				arrayList.add(item);
			}
		}

		// If filtering removed everything, as with a list holding only the label, the unfiltered
		// array is returned instead of an empty one.
		if (!arrayList.isEmpty()) {
			return Arrays.copyOf(arrayList.toArray(), arrayList.toArray().length, String[].class);
		} else {
			return data.cplist;
		}
	}

	public ArrayList<OnlineServiceListItem> getC4AList(Context context) {
		ArrayList<OnlineServiceListItem> arrayList = new ArrayList<>();
		// A null c4acplist yields an empty list rather than null.
		if (data.c4acplist != null) {
			Collections.addAll(arrayList, data.c4acplist);

			SharedPreferences preferences = context.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
			boolean showDeveloperMode = preferences.getBoolean(".developer.enabled", false);

			if (!showDeveloperMode && !OnlineServiceFragment.needToAddJuke) {
				Iterator<OnlineServiceListItem> iterator = arrayList.iterator();
				while (iterator.hasNext()) {
					OnlineServiceListItem item = iterator.next();
					// Only entries whose C4A flag is false are removed, and no fallback restores
					// them if the list ends up empty.
					if (!item.C4A && context.getString(R.string.juke).equals(item.cpName)) {
						iterator.remove();
					}
				}
			}
		}
		return arrayList;
	}
}
