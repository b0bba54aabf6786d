/*
 * Dialog listing the speakers passed in its arguments, each row showing a name and a model icon.
 * Tapping a speaker sends an AlarmListRequest to that speaker's address and records the row. When
 * an OK AlarmListResponse arrives, a reply listing more than six alarms shows a warning toast and
 * the dialog stays open. Otherwise the recorded position goes to the target with result code 105
 * and the dialog closes.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.model.AlarmListRequest;
import com.lge.media.musicflow.route.model.AlarmListResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class SpeakerDialog extends MultiroomDialogFragment implements OnItemClickListener {

	private ArrayAdapter<SpeakerInfo2> adapter = null;
	private ListView listView = null;
	private ArrayList<SpeakerInfo2> speakers = new ArrayList<SpeakerInfo2>();
	/**
	 * Bridges the tap and the asynchronous reply. A second tap before the reply overwrites it, so
	 * the reply is credited to the latest tap.
	 */
	private int selectedPosition = 0;


	/**
	 * The list goes into the arguments as a Serializable so the dialog can rebuild it after
	 * recreation. Its elements must therefore serialize when the bundle is saved.
	 */
	public static SpeakerDialog newInstance(ArrayList<SpeakerInfo2> list) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("speaker_list", list);
		SpeakerDialog fragment = new SpeakerDialog();
		fragment.setArguments(bundle);
		return fragment;

	}

	@Override
	protected View createDialog(AlertDialog.Builder builder) {

		final LayoutInflater inflater = getActivity().getLayoutInflater();
		builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.navigation_category_speakers)));
		final View view = inflater.inflate(R.layout.dialog_common_list, null);
		if (view != null) {
			listView = (ListView) view.findViewById(android.R.id.list);
			adapter = new ArrayAdapter<SpeakerInfo2>(getActivity(), R.layout.item_dialog_setting_list, speakers) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView;
					if (v == null) {
						v = inflater.inflate(R.layout.item_dialog_setting_list, parent, false);
					}
					((TextView) v.findViewById(R.id.setting_list_item_title)).setText(speakers.get(position).name);

					ImageView imageview = (ImageView) v.findViewById(R.id.list_item_image);
					imageview.setVisibility(View.VISIBLE);
					// ProductModel maps the speaker's modelName to a drawable resource, used as
					// the row image's background.
					int productModelIndex = ProductModel.getIconRes(speakers.get(position).modelName);
					imageview.setBackgroundResource(productModelIndex);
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
		// This replaces the empty list the field started with. The adapter wraps whichever list
		// the field holds when createDialog runs.
		speakers = (ArrayList<SpeakerInfo2>) getArguments().getSerializable("speaker_list");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		selectedPosition = position;
		// mCurrentRequest and writeToSocket come from the base dialog. The reply is expected back
		// through updateData.
		mCurrentRequest = new AlarmListRequest();
		writeToSocket(speakers.get(position).address);


	}

	@Override
	public void updateData(final MultiroomResponse<?> multiroomResponse, InetSocketAddress address) {
		// Work is skipped once the activity reference is gone. Otherwise it is posted to the UI
		// thread, because it shows a toast, calls the target fragment and dismisses the dialog.
		if (mActivityReference != null && mActivityReference.get() != null) {
			mActivityReference.get().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// Other response types and non-OK results are ignored, leaving the dialog open
					// for another tap.
					if (multiroomResponse instanceof AlarmListResponse ) {
						AlarmListResponse res = (AlarmListResponse) multiroomResponse;
						if (res.isResultOk()) {

							// More than six entries blocks the choice: a reply with 7 alarms shows
							// the toast, while one with 6 proceeds.
							if (res.getAlarmInfo().length > 6) {

								Toast.makeText(mActivityReference.get().getApplicationContext(), R.string.alarm_warning_comment, Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent();
								intent.putExtra("alarm_speaker_position", selectedPosition);
								// Only the index is sent, so the receiver must read it against the
								// same list, in the same order, that it passed to newInstance.
								getTargetFragment().onActivityResult(getTargetRequestCode(), 105, intent);
								// dismissAllowingStateLoss is used because the reply can arrive
								// after the activity has saved its state.
								dismissAllowingStateLoss();
							}

						}

					}
				}
			});
		}

	}

}
