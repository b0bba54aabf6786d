/*
 * Lists registered, non-bridge speakers found on the network with their current sleep timer and
 * lets the user change one. updateSpeakerList collects speakers into speakerItems and sends each
 * new one a SleepInfoRequest, and handleSleepInfoResponse turns the answers into sorted SleepEntry
 * rows. Tapping a row records selectedPosition and opens SleepTimerDialog, whose answer arrives in
 * onActivityResult, which sends a SleepSetRequest; a successful DefaultResponse then writes
 * selectedMinutes into that row. A timer started in onResume clears and rebuilds the lists every
 * minute, and route callbacks add or drop speakers. Network callbacks are moved onto the UI thread
 * before they touch the lists or the adapter.
 */
package com.lge.media.musicflow.settings.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.SleepInfoRequest;
import com.lge.media.musicflow.route.model.SleepInfoResponse;
import com.lge.media.musicflow.route.model.SleepSetRequest;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SpeakerInfo2;
import com.lge.media.musicflow.util.DeviceUtils;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SleepTimerFragment extends BaseSettingsFragment implements MediaRouteService.RouteListener {

	private ArrayList<SleepEntry> sleepEntries = new ArrayList<>();
	private int lastIndex = -1;

	private int fifteenMinutes = 15;
	private int thirtyMinutes = 30;
	private int fortyFiveMinutes = 45;
	private int sixtyMinutes = 60;
	private int twoHours = 120;
	/**
	 * Indexed directly by the dialog's row position, so timer_array must list its choices in this
	 * same order. For example, row 3 selects 45 minutes, and the -1 in slot 0 is shown by getView
	 * as the off label.
	 */
	private int[] timerOptions = new int[] {-1, fifteenMinutes, thirtyMinutes, fortyFiveMinutes, sixtyMinutes, twoHours};

	/**
	 * Row tapped last; a later SleepSetRequest and its DefaultResponse both apply to this row, so
	 * only one pending change is tracked at a time.
	 */
	private int selectedPosition = 0;
	/**
	 * Minutes carried by the pending SleepSetRequest, copied into the row once the speaker
	 * confirms.
	 */
	private int selectedMinutes = 0;
	
	private final int refreshIntervalMs = 60 * 1000;
	/**
	 * One Timer per resumed period: onResume replaces it, and onDestroyView cancels and nulls it.
	 */
	private Timer refreshTimer = new Timer();
	
	public static class SleepEntry implements Serializable{
		public SpeakerInfo2 speaker = null;
		public int minutes = 0;

		SleepEntry(SpeakerInfo2 speaker, int minutes) {
			this.speaker = speaker;
			this.minutes = minutes;
		}
	}

	public SleepTimerFragment() {
	}

	/**
	 * The response carries no timer value, so the pending selectedMinutes is written into the row
	 * at selectedPosition, and sAddress is not consulted. If the result is not ok, the row keeps
	 * its old value.
	 */
	private void handleDefaultResponse(DefaultResponse response, InetSocketAddress sAddress) {
		if (response.isResultOk()) {
			sleepEntries.get(selectedPosition).minutes = selectedMinutes;
			sleepEntries.set(selectedPosition, sleepEntries.get(selectedPosition));
			adapter.notifyDataSetChanged();
		}
	}
	
	private void handleSleepInfoResponse(SleepInfoResponse response, InetSocketAddress sAddress) {
		if (response.isResultOk()) {
			for (SpeakerInfo2 speaker : speakerItems) {
				// Matching uses the full socket address, host and port, and each speaker at that
				// address gets its own entry.
				if (speaker.address.equals(sAddress)) {
					sleepEntries.add(new SleepEntry(speaker, response.getTime()));
					// Orders rows by speaker name and breaks ties by IP address, so speakers with
					// the same name keep a stable order.
					Collections.sort(sleepEntries, new Comparator() {
						private int compareEntries(SleepEntry lhs, SleepEntry rhs) {
							if (lhs.speaker.name.equals(rhs.speaker.name))
								return DeviceUtils.compareAddresses(lhs.speaker.address.getAddress(), rhs.speaker.address.getAddress());
							return lhs.speaker.name.compareTo(rhs.speaker.name);
						}
						
						@Override
						public int compare(Object lhs, Object rhs) {
							return compareEntries((SleepEntry) lhs, (SleepEntry) rhs);
						}
					});
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs on the Timer's background thread, so all list and adapter work is posted to the UI
	 * thread. Each run drops every row and speaker and starts discovery again from scratch.
	 */
	class TimerResetTask extends TimerTask {
		@Override
		public void run() {
			if (mActivityReference != null && mActivityReference.get() != null) {
				mActivityReference.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepEntries.clear();
						speakerItems.clear();
						multiroomRequest = new SleepInfoRequest();
						fetchAllProductInfo();
						broadcastRefresh();
					}
				});
			}
		}
	}

	private void removeRoute(final MusicFlowRoute route) {
		if (mActivityReference == null || mActivityReference.get() == null)
			return;

		final InetAddress address = route.getAddress();

		mActivityReference.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < sleepEntries.size(); i++) {
					// After a removal the index steps back, so the element that shifted into slot
					// i is checked too. For example, with matches at 0 and 1, removing 0 moves the
					// second match to 0, which i-- revisits. Only the IP part is compared, so the
					// port does not matter.
					if (sleepEntries.get(i).speaker.address.getAddress().equals(address))
						sleepEntries.remove(i--);
				}
				
				onItemsChanged();
			}
		});
	}

	public static SleepTimerFragment newInstance() {
		return new SleepTimerFragment();
	}

	@Override
	protected String getTitle() {
		return getString(R.string.sleep_timer);
	}

	@Override
	public void createAdapter(View v) {
		adapter = new ArrayAdapter<SleepEntry>(getActivity(), R.layout.item_setting_list, sleepEntries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;

				if (null == convertView) {
					LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.item_setting_list, null);
				} else {
					row = convertView;
				}

				TextView tvTitle = (TextView) row.findViewById(R.id.setting_list_item_title);
				tvTitle.setText(sleepEntries.get(position).speaker.name);

				// Negative minutes, such as the -1 off option, show the off label; any other value
				// is shown as the bare number, e.g. "30".
				String timeText = sleepEntries.get(position).minutes < 0 ? getString(R.string.off) : String.valueOf(sleepEntries.get(position).minutes);
				TextView tvOptionFirst = (TextView) row.findViewById(R.id.setting_list_option_text_first);
				tvOptionFirst.setVisibility(View.VISIBLE);
				tvOptionFirst.setText(timeText);

				ImageView icon = (ImageView) row.findViewById(R.id.list_item_image);
				icon.setVisibility(View.VISIBLE);
				icon.setBackgroundResource(ProductModel.getIconRes(sleepEntries.get(position).speaker.modelName));

				return row;
			}
		};
	}

	@Override
	public void onMultiroomResponse(final MultiroomResponse<?> multiroomResponse, final InetSocketAddress sAddress) {
		if (mActivityReference == null || mActivityReference.get() == null)
			return;
		
		mActivityReference.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (multiroomResponse instanceof SleepInfoResponse)
					handleSleepInfoResponse((SleepInfoResponse) multiroomResponse, sAddress);
				else if (multiroomResponse instanceof DefaultResponse)
					handleDefaultResponse((DefaultResponse) multiroomResponse, sAddress);
			}
		});
	}
	
	@Override
	public void setDescription(int resId) {
		// Ignores resId and always passes the timer description.
		super.setDescription(R.string.timer_description);
	}

	@Override
	protected void onItemsChanged() {
		if (mActivityReference != null && mActivityReference.get() != null) {
			mActivityReference.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Sorts speakers by name and uses the UUID's string form to order duplicates;
					// sleepEntries is sorted separately, as answers arrive.
					Collections.sort(speakerItems, new Comparator() {
						private int compareSpeakers(SpeakerInfo2 lhs, SpeakerInfo2 rhs) {
							String left;
							String right;
							
							if (lhs.name.equals(rhs.name)) {
								left = lhs.deviceUuid.toString();
								right = rhs.deviceUuid.toString();
							}
							else {
								left = lhs.name;
								right = rhs.name;
							}
							
							return left.compareTo(right);
						}
						
						@Override
						public int compare(Object lhs, Object rhs) {
							return compareSpeakers((SpeakerInfo2) lhs, (SpeakerInfo2) rhs);
						}
					});
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MultiroomDialogFragment.TIMER_DIALOG_REQUEST_CODE) {
			// -1 means the extra was absent, and in that case nothing is sent.
			int optionIndex = data.getIntExtra("channel_result", -1);
			if (optionIndex != -1) {
				selectedMinutes = timerOptions[optionIndex];
				// multiroomRequest is shared state and must be set before requestMultiroom, which
				// sends it to the speaker in the tapped row.
				multiroomRequest = new SleepSetRequest(timerOptions[optionIndex]);
				requestMultiroom(sleepEntries.get(selectedPosition).speaker.address);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MediaRouteService.addRouteListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MediaRouteService.removeRouteListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling stops the background task from posting work after the view is gone; once the
		// field is null, onResume skips the cancel and just creates a new Timer.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedPosition = position;
		SleepTimerDialog dialog = SleepTimerDialog.newInstance();
		dialog.setTargetFragment(this, MultiroomDialogFragment.TIMER_DIALOG_REQUEST_CODE);
		dialog.show(getActivity().getSupportFragmentManager(), "timer_setting_dialog");
	}

	@Override
	public void onResume() {
		super.onResume();
		// stop a timer left over from an earlier resume before starting a new one
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		refreshTimer = new Timer();
		// The first run comes one full interval (60 s) after resuming, and later runs follow every
		// 60 s.
		refreshTimer.schedule(new TimerResetTask(), refreshIntervalMs, refreshIntervalMs);
	}
	
	@Override
	public void onRouteAdded(MusicFlowRoute route) {
		refreshSpeaker(route);
	}

	@Override
	public void onRouteRemoved(MusicFlowRoute route) {
		// The speaker entry is dropped first, then removeRoute removes the matching sleep rows and
		// refreshes the list.
		removeSpeakerItem(route);
		removeRoute(route);
	}

	@Override
	public void onRouteSelected(MusicFlowRoute route) {
	}

	@Override
	public void onRouteUnselected(MusicFlowRoute route) {
	}

	@Override
	public void onStart() {
		super.onStart();
		fetchAllProductInfo();
		broadcastRefresh();
	}
	
	@Override
	protected void updateSpeakerList(final UUID deviceUuid, final InetSocketAddress sAddress, final ProductInfoResponse response) {
		// Posting to the main looper keeps list and adapter changes on the UI thread, whichever
		// thread delivered the product info.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// add newly found speakers to the list and ask for their sleep timer
				if (response.isResultOk() && response.isRegistered()) {
					if (!response.isBridge()) {
						boolean isNew = true;

						for (SpeakerInfo2 speaker : speakerItems) {
							// Speakers are identified here by device UUID, so a known speaker is
							// refreshed in place and not queried again; only a new one triggers a
							// SleepInfoRequest.
							if (speaker.deviceUuid.equals(deviceUuid)) {
								isNew = false;
								speaker.updateFromResponse(response);
								break;
							}
						}

						if (isNew) {
							SpeakerInfo2 info = new SpeakerInfo2(deviceUuid, response, sAddress);
							speakerItems.add(info);
							
							// Set just before requestMultiroom because the request that gets sent
							// is read from this shared field.
							multiroomRequest = new SleepInfoRequest();
							requestMultiroom(sAddress);
						}
					}

					onItemsChanged();
				}
			}
		});
	}
}
