/*
 * Shows a list of sleep-timer choices read from the timer_array resource and reports the tapped
 * row back to the fragment that opened it. onCreate fills optionLabels, and the adapter built in
 * createDialog displays that same list. onItemClick hands the row position to the target
 * fragment's onActivityResult under the "channel_result" extra, then closes the dialog.
 */
package com.lge.media.musicflow.settings.alarm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;

public class SleepTimerDialog extends MultiroomDialogFragment implements AdapterView.OnItemClickListener {
	
	private ArrayAdapter<String> adapter = null;
	private ListView listView = null;
	/**
	 * Backing list shared with the adapter and filled in onCreate, so the adapter shows exactly
	 * what has been added here.
	 */
	private ArrayList<String> optionLabels = new ArrayList<>();
	
	public static SleepTimerDialog newInstance() {
		return new SleepTimerDialog();
	}

	@Override
	protected View createDialog(AlertDialog.Builder builder) {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View titleView = DeviceUtils.createTitleView(getActivity(), getString(R.string.set_timer));
		builder.setCustomTitle(titleView);
		
		View dlgView = inflater.inflate(R.layout.dialog_common_list, null);
		
		if (dlgView != null) {
			listView = (ListView) dlgView.findViewById(android.R.id.list);
			adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_dialog_setting_list, optionLabels) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Reuses a recycled row when the list offers one and inflates a new row only
					// otherwise.
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.item_dialog_setting_list, parent, false);
					}
					
					TextView tvTitle = (TextView) convertView.findViewById(R.id.setting_list_item_title);
					tvTitle.setText(optionLabels.get(position));
					
					return convertView;
				}
			};
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Allowing state loss avoids the exception a plain dismiss raises once the
				// activity has already saved its state.
				dismissAllowingStateLoss();
			}
		});
		
		return dlgView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		for (String time : getResources().getStringArray(R.array.timer_array)) {
			optionLabels.add(time);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		// Only the row position is sent, not the label or a duration; the receiver maps it through
		// its own table. The target request code is echoed back so the receiver can tell which
		// dialog answered.
		data.putExtra("channel_result", position);
		getTargetFragment().onActivityResult(getTargetRequestCode(), 106, data);
		dismiss();
	}
}
