/*
 * Dialog for picking an alarm sound. The first entry of notification_sound_array is always
 * offered; the second is added only when the user playlist table returns rows. Choosing the first
 * entry reports alarm_type 0 to the target with result code 104. Choosing the second opens
 * PlaylistDialog, aimed at the fragment tagged "alarm_sound_dialog". Its reply arrives in this
 * class's onActivityResult, which forwards alarm_type 1 plus the playlist id and name with the
 * same code 104.
 */
package com.lge.media.musicflow.settings.alarm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.util.DeviceUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class NotificationSoundDialog extends MultiroomDialogFragment implements OnItemClickListener {

	private ArrayAdapter<String> adapter = null;
	private ListView listView = null;

	private ArrayList<String> soundOptions = new ArrayList<String>();


	public static NotificationSoundDialog newInstance() {
		return new NotificationSoundDialog();

	}

	@Override
	protected View createDialog(AlertDialog.Builder builder) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.notification_sound)));
		final View view = inflater.inflate(R.layout.dialog_common_list, null);
		if (view != null) {
			listView = (ListView) view.findViewById(android.R.id.list);
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_dialog_setting_list, soundOptions) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.item_dialog_setting_list, parent, false);
					}
					((TextView) v.findViewById(R.id.setting_list_item_title)).setText(soundOptions.get(position));
					return v;
				}
			};

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissAllowingStateLoss();
            }
        });

		return view;
	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] items = getResources().getStringArray(R.array.notification_sound_array);


		// items[0] is added unconditionally, so position 0 is always the first option.
		soundOptions.add(items[0]);
		Cursor cursor = null;
		try {
			// Every getHelper here is paired with the releaseHelper call at the end of this
			// method.
			PlaylistsDbHelper helper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);

			QueryBuilder builder = helper.getUserPlaylistDao().queryBuilder();
			builder.orderBy("order", false);
			// The query is compiled into an Android cursor only so the row count can be read. On
			// SQLException the cursor stays null, and only the first option is offered.
			cursor = ((AndroidCompiledStatement) builder.prepare()
					.compile(helper.getConnectionSource().getReadWriteConnection(), StatementType.SELECT)).getCursor();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// the playlist option is only offered when user playlists exist
		if (cursor != null && cursor.getCount() > 0)
			soundOptions.add(items[1]);
		// The cursor is closed as soon as its count has been read; its rows are never used here.
		if (cursor != null)
			cursor.close();
		// This still runs when the query failed, because the SQLException is caught above.
		OpenHelperManager.releaseHelper();


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Keys match the extras PlaylistDialog sends. The id falls back to -1 when the extra is
		// absent.
		long playlistId = data.getLongExtra("playlist_id", -1);
		String playlistName = data.getStringExtra("playlist_name");

		Intent intent = new Intent();
		// alarm_type 1 marks a playlist sound, while 0 is sent for the first option. The extra
		// keys are used exactly as written, so renaming one changes what a receiver finds.
		intent.putExtra("alarm_type", 1);
		intent.putExtra("alarm_playlit_id", playlistId);
		intent.putExtra("alarm_playlit_name", playlistName);

		// Both choices use result code 104, so only alarm_type tells them apart.
		getTargetFragment().onActivityResult(getTargetRequestCode(), 104, intent);
		dismiss();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {


		switch (position) {
		case 0:
			Intent intent = new Intent();
			intent.putExtra("alarm_type", 0);
			getTargetFragment().onActivityResult(getTargetRequestCode(), 104, intent);
			dismiss();
			break;
		case 1:

			PlaylistDialog dialog = PlaylistDialog.newInstance();
			// The playlist result goes to the fragment registered under "alarm_sound_dialog". That
			// is how it reaches this class's onActivityResult when this dialog was shown with that
			// tag. This dialog stays open until that result is forwarded.
			dialog.setTargetFragment(getFragmentManager().findFragmentByTag("alarm_sound_dialog"), ALARM_PLAYLIST_DIALOG_REQUEST_CODE);
			dialog.show(getActivity().getSupportFragmentManager(), "alarm_play_list_dialog");
			break;
		default:
			break;
		}

	}
}
