/*
 * Lets the user assign the left and right surround channels to speakers other than a given master,
 * then reports the choice to its target fragment. newInstance packs the master UUID and speaker
 * list into the arguments. onCreate unpacks them into the shared speakers list, filters and resets
 * that list, and sorts it. createDialog binds the same list to SurroundAdapter, whose radio
 * buttons write checked and channel straight into it; each change recomputes a channel mask that
 * drives the status image and the OK button, and OK hands the edited list and master UUID back
 * through the target fragment's onActivityResult.
 */
package com.lge.media.musicflow.speaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Multi Channel 설정 다이얼로그
 */
public class SurroundChannelDialog extends MultiroomDialogFragment {

	private ImageView statusImage;

	/**
	 * Shared by onCreate, the adapter, the row listeners and the OK handler; every edit made in a
	 * row lands on these objects, which OK then returns.
	 */
	public ArrayList<SpeakerInfo2> speakers;
	public UUID masterUuid;
	public int masterGroupId; // 없을 경우 0
	
	/**
	 * Multi Channel 설정 다이얼로그 Instance 생성.
	 * 
	 * @param masterDeviceId 마스터 UUID
	 * @param speakers 스피커 목록
	 * @return 새로운 {@link SurroundChannelDialog} 인스턴스
	 */
    public static SurroundChannelDialog newInstance(UUID masterDeviceId, List<SpeakerInfo2> speakers) {
    	SurroundChannelDialog fragment = new SurroundChannelDialog();
    	
        Bundle args = new Bundle();
        // The UUID travels as a string and is parsed back in onCreate; the speakers are put into a
        // new ArrayList for the bundle.
        args.putString("master_uuid", masterDeviceId.toString());
        args.putParcelableArrayList("speaker_info", new ArrayList<SpeakerInfo2>(speakers));
        fragment.setArguments(args);
        
        return fragment;
    }
	
	@Override
	protected View createDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        
        builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.surround_channel_title)));

		View view = inflater.inflate(R.layout.dialog_surround_channel, null);

		if (view != null) {
			SurroundAdapter adapter = new SurroundAdapter(getActivity());
			
			ListView listView = (ListView)view.findViewById(android.R.id.list);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setAdapter(adapter);
			ViewCompat.setNestedScrollingEnabled(listView, true);
		}

		statusImage = (ImageView)view.findViewById(R.id.surround_channel_status);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				// Sends the whole filtered list, carrying each speaker's checked flag and channel
				// as edited in the rows.
				intent.putParcelableArrayListExtra("grouping_list_result", speakers);
				intent.putExtra("grouping_master_id_list_result", masterUuid);
				// Needs a target fragment set by the caller; getTargetFragment() returns null
				// otherwise, and this line then throws.
				getTargetFragment().onActivityResult(getTargetRequestCode(), 110, intent);
				dialog.dismiss();
			}
        	
        });

        DeviceUtils.setHidden(view.findViewById(R.id.select_rear_speaker_text_view));

        return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance across configuration changes means onCreate does not run again,
		// so the reset below does not wipe the user's channel choices.
		setRetainInstance(true);
		
		Bundle args = getArguments();
		masterUuid = UUID.fromString(args.getString("master_uuid"));
		
		speakers = args.getParcelableArrayList("speaker_info");

		// Removes the master, recording its groupId in masterGroupId, and every modelType 2 speaker.
		// masterGroupId stays 0 if the master is absent. Removing through the iterator avoids
		// ConcurrentModificationException.
		Iterator<SpeakerInfo2> iterator = speakers.iterator();
		while (iterator.hasNext()) {
			SpeakerInfo2 speaker = iterator.next();
			
			if (masterUuid.equals(speaker.deviceUuid)) {
				masterGroupId = speaker.groupId;
				iterator.remove();
				continue;
			}
			
			if(speaker.modelType == 2) {
				iterator.remove();			
			}
		}

		// Starts every row unselected. Speakers whose role is not INDIVIDUAL also lose their
		// channel, and the adapter disables their rows.
		for (SpeakerInfo2 info : speakers) {
			info.checked = false;

            if (info.role != ProductInfoResponse.Role.INDIVIDUAL) {
                info.channel = 0;
            }
		}

		// Orders rows by name; speakers with equal names are ordered by
		// DeviceUtils.compareAddresses on their addresses.
		Collections.sort(speakers, new Comparator<SpeakerInfo2>() {

			private int compareSpeakers(SpeakerInfo2 lhs, SpeakerInfo2 rhs) {
				if (lhs.name.equals(rhs.name)) {
					return DeviceUtils.compareAddresses(lhs.address.getAddress(), rhs.address.getAddress());
				}
				
				return lhs.name.compareTo(rhs.name);
			}

			@Override
			public int compare(SpeakerInfo2 lhs, SpeakerInfo2 rhs) {
				return compareSpeakers(lhs, rhs);
			}
		});
	}
	
	@Override
	public void onStart() {
		// updateStatusImage needs the dialog's positive button, which exists only after
		// super.onStart() has shown the dialog.
		super.onStart();
		updateStatusImage();
	}
	
	/**
	 * ORs together the channel of each checked speaker, with 1 for left and 2 for right, and
	 * ignores unchecked speakers. With one speaker on left and another on right, 1 | 2 = 3, and
	 * the loop stops early because no further bits can be added.
	 */
	private int getChannelMask() {
		int mask = 0;
		
		for (SpeakerInfo2 speaker : speakers) {
			if(speaker.checked == false)
				continue;
			
			mask |= speaker.channel;
			
			if(mask == 0x3)
				break;
		}
		
		return mask;
	}
	
	/**
	 * OK is enabled only when the mask is 3, meaning both left and right are assigned; any other
	 * mask keeps it disabled.
	 */
	private void updateStatusImage() {
		int mask = getChannelMask();
		
		// Values outside 0 to 3 match no case and leave the previous image in place.
		switch(mask) {
		case 0:
			statusImage.setImageResource(R.drawable.wiz_connect_surround_none);
			break;
		case 1:
			statusImage.setImageResource(R.drawable.wiz_connect_surround_left);
			break;
		case 2:
			statusImage.setImageResource(R.drawable.wiz_connect_surround_right);
			break;
		case 3:
			statusImage.setImageResource(R.drawable.wiz_connect_surround_both);
			break;
		}
		
		((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mask == 3);
	}
	
	/**
	 * Backed by the shared speakers list, so calling notifyDataSetChanged after a listener edit
	 * redraws every row from the updated objects.
	 */
	private class SurroundAdapter extends ArrayAdapter<SpeakerInfo2> {
		
		public SurroundAdapter(Context context) {
			super(context, R.layout.item_grouping_list, speakers);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			
			// Rows are recycled, so each branch below resets the enabled state, the checks and the
			// listener rather than relying on the row's previous contents.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_surround_list, parent, false);
			}
			
			final SpeakerInfo2 speaker = speakers.get(position);
			
			LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.item_layout);
			ImageView image = (ImageView)convertView.findViewById(R.id.slave_list_item_image);
			image.setBackgroundResource(ProductModel.getNormalIconRes(speaker.modelName));
            image.setVisibility(View.VISIBLE);

			TextView title = (TextView)convertView.findViewById(R.id.slave_list_item_title);
			title.setText(speaker.name);
			
			convertView.findViewById(R.id.surround_left_radio).setContentDescription(speaker.name + ",L");
			convertView.findViewById(R.id.surround_right_radio).setContentDescription(speaker.name + ",R");
			
			RadioGroup radioGroup = (RadioGroup)convertView.findViewById(R.id.radio_group);

            // Rows for speakers whose role is not INDIVIDUAL cannot be assigned: all their radio
            // buttons are disabled and cleared.
            if (speaker.role != ProductInfoResponse.Role.INDIVIDUAL) {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    radioGroup.getChildAt(i).setEnabled(false);
                }

                // Detaching the listener before clearCheck or check keeps these programmatic
                // changes from firing a listener left on a recycled row, which would edit a
                // different speaker.
                radioGroup.setOnCheckedChangeListener(null);
                radioGroup.clearCheck();
                layout.setContentDescription(getString(R.string.label_surround_nothing_selected, speaker.name));
            } else {
                for (int i = 0; i < radioGroup.getChildCount(); i++) {
                    radioGroup.getChildAt(i).setEnabled(true);
                }

                // Detached for the same reason, so restoring the saved channel with check() does
                // not re-enter onCheckedChanged.
                radioGroup.setOnCheckedChangeListener(null);

                if (speaker.checked) {
                    if (speaker.channel == 1) {
                        radioGroup.check(R.id.surround_left_radio);
                        layout.setContentDescription(getString(R.string.label_surround_l_selected, speaker.name));
                    } else if (speaker.channel == 2) {
                        radioGroup.check(R.id.surround_right_radio);
                        layout.setContentDescription(getString(R.string.label_surround_r_selected, speaker.name));
                    }
                } else {
                    radioGroup.clearCheck();
                    layout.setContentDescription(getString(R.string.label_surround_nothing_selected, speaker.name));
                }

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // Each channel goes to at most one speaker: another checked speaker
                        // already on the tapped side is unchecked and reset to 0. For example, if
                        // A holds left and the user taps left on B, A becomes unchecked with
                        // channel 0 and B gets channel 1.
                        for (SpeakerInfo2 otherSpeaker : speakers) {
                            if (otherSpeaker.checked == false || otherSpeaker == speaker)
                                continue;

                            if (checkedId == R.id.surround_left_radio) {
                                if (otherSpeaker.channel == 1) {
                                    otherSpeaker.checked = false;
                                    otherSpeaker.channel = 0;
                                }
                            } else if (checkedId == R.id.surround_right_radio) {
                                if (otherSpeaker.channel == 2) {
                                    otherSpeaker.checked = false;
                                    otherSpeaker.channel = 0;
                                }
                            }
                        }

                        speaker.checked = true;
                        speaker.channel = (checkedId == R.id.surround_left_radio) ? 1 : 2;

                        // Redraws the rows so that a speaker displaced above shows as unselected,
                        // then refreshes the image and the OK button.
                        SurroundAdapter.this.notifyDataSetChanged();
                        updateStatusImage();
                    }
                });
            }
			
			return convertView;
		}
		
		
	}
}
