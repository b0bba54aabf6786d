/*
 * Dialog that lists the duration choices from duration_array. Tapping a row hands its index to the
 * target fragment through onActivityResult with result code 100, then closes. The adapter wraps
 * the same durations list that onCreate fills. The caller must set a target fragment before
 * showing the dialog.
 */
package com.lge.media.musicflow.settings.alarm;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;

/**
 * DurationDialog
 *
 */
public class DurationDialog extends MultiroomDialogFragment implements OnItemClickListener {

	private ArrayAdapter<String> adapter = null;
	private ListView listView = null;

	/**
	 * The adapter is built over this exact list object, so entries added in onCreate are the rows
	 * it shows.
	 */
	private ArrayList<String> durations = new ArrayList<String>();


	public static DurationDialog newInstance() {
		return new DurationDialog();

	}

	@Override
	protected View createDialog(AlertDialog.Builder builder) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.duration)));
		final View view = inflater.inflate(R.layout.dialog_common_list, null);
		// If inflation returns null, no list is set up and the dialog shows only its title and
		// Cancel.
		if (view != null) {
			listView = (ListView) view.findViewById(android.R.id.list);
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_dialog_setting_list, durations) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					// A recycled row view is reused; a new one is inflated only when convertView
					// is null.
					if (v == null) {
						LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.item_dialog_setting_list, parent, false);
					}
					((TextView) v.findViewById(R.id.setting_list_item_title)).setText(durations.get(position));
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
		String[] items = getResources().getStringArray(R.array.duration_array);
		for (String duration : items) {
			// Copies the array element by element, so list positions match array indexes.
			durations.add(duration);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent();
		// Only the index is sent, not the text. Tapping the third row sends 2, and the receiver
		// must map it back through the same array.
		intent.putExtra("duration_index", position);
		// The result is delivered straight to the target fragment, not through the activity.
		// getTargetFragment must therefore have been set by whoever showed this dialog.
		getTargetFragment().onActivityResult(getTargetRequestCode(), 100, intent);
		dismiss();

	}
}
