/*
 * Adds and deletes OnlineService rows through an ORMLite DAO taken from the shared playlists
 * database helper. Each new row gets a sort order one above the current highest, so new rows go to
 * the end of the ordering. SQL errors are printed and swallowed, so callers get no sign of a
 * failure.
 */
package com.lge.media.musicflow.musiccover;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;

import java.sql.SQLException;
import java.util.Collection;

public class OnlineServiceStore {
	private Dao<OnlineService, Long> dao;

	public OnlineServiceStore(Context context) {
		PlaylistsDbHelper dbHelper = OpenHelperManager.getHelper(context, PlaylistsDbHelper.class);
		dao = dbHelper.getMusicCoverDao();
	}

	private int getMaxOrder() {
		// An empty table or a failed query both give -1 here, so the next add gets order 0.
		int maxOrder = -1;
		try {
			QueryBuilder<OnlineService, Long> queryBuilder = dao.queryBuilder();
			// Sorting the order column in descending order puts the row with the highest value
			// first.
			queryBuilder.orderBy("order", false);
			OnlineService last = queryBuilder.queryForFirst();
			if (last != null)
				maxOrder = last.getSortOrder();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return maxOrder;
	}

	public void add(String packageName, String name, int iconId, boolean isChecked, boolean isEmbedded) {
		try {
			OnlineService service = new OnlineService(
					packageName, name, iconId, isChecked, isEmbedded, getMaxOrder() + 1);
			dao.create(service);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void removeByIds(Collection<Long> ids) {
		try {
			dao.deleteIds(ids);
		} catch(SQLException e) {
			e.printStackTrace();
		}
	}

}
