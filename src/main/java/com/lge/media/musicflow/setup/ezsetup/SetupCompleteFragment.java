/*
 * Shows the result of a setup run for the speakers passed in the arguments. If the list is empty
 * it shows a failure view; otherwise it shows a list where each name can be edited and a test tone
 * played. onCreate loads four base names and seeds a counter for each from the highest "base N"
 * display name already among the routes. Speakers that do not already carry such a name then get
 * "base N+1", "base N+2" and so on. finishSetup pushes each speaker's name over the socket,
 * updates the matching routes and merges static flags into PrepareSetupActivity. It may then start
 * the sound bar or update-check screen before finishing. The failure buttons finish with result
 * 801, 810 or 800.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.SpeakerInfoModifyRequest;
import com.lge.media.musicflow.route.model.SpeakerInfoModifyResponse;
import com.lge.media.musicflow.route.model.TestToneRequest;
import com.lge.media.musicflow.settings.speaker.SpeakerNameDialog;
import com.lge.media.musicflow.setup.soundbar.SoundBarActivity;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;
import com.lge.media.musicflow.speaker.SpeakerInfo;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.recyclerview.BaseViewHolder;
import android.support.v7.widget.LinearLayoutManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class SetupCompleteFragment extends WifiSetupFragment implements MediaRouteService.RouteListener {
	/**
	 * Each counter holds the highest number used so far for its base name. It is pre-incremented
	 * when used, so the next name gets max+1.
	 */
	public int portableCount = 0;
	public int musicFlowCount = 0;
	public int bridgeCount = 0;
	public int barCount = 0;

	public String musicFlowName;
	public String portableName;
	public String bridgeName;
	public String barName;

	public TextView connectedText;
	private TextView titleView;

	private RecyclerView.Adapter<SpeakerViewHolder> speakerAdapter;
	private RecyclerView speakerList;

	/**
	 * onCreate replaces this list with the one from the arguments. The adapter, the name dialog
	 * result and finishSetup all use it, and adapter positions index straight into it.
	 */
	private ArrayList<SpeakerInfo> connectedSpeakers = new ArrayList<>();
	/**
	 * Set when a row is tapped and read in onActivityResult to know which speaker the returned
	 * name belongs to.
	 */
	private int selectedIndex;

	/**
	 * The list goes into the arguments rather than a field, so the framework hands it back when
	 * the fragment is recreated.
	 */
	public static SetupCompleteFragment newInstance(ArrayList<SpeakerInfo> speakers) {
		SetupCompleteFragment fragment = new SetupCompleteFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("arg_connected_speakers", speakers);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Names each speaker that does not already have its type's "base number" form. For example, if
	 * the routes include "B 2" where B is musicFlowName, musicFlowCount is 2, and a type 1 speaker
	 * named anything else becomes "B 3". Types 1 and 3 share one counter. Unknown types get the
	 * plain music_flow string with no number, which does not pass the numbered test for them next
	 * time.
	 */
	private void assignDisplayNames() {
		for (SpeakerInfo info : connectedSpeakers) {
			if (isNumberedNameOf(info.name, getDefaultNameForType(info.type))) {
				continue;
			}

			String name;
			switch (info.type) {
				case 3:
				case 1:
					name = musicFlowName + " " + (++musicFlowCount);
					break;
				case 5:
					name = portableName + " " + (++portableCount);
					break;
				case 0:
					name = bridgeName + " " + (++bridgeCount);
					break;
				case 2:
					name = barName + " " + (++barCount);
					break;
				default:
					name = getString(R.string.music_flow);
					break;
			}

			info.name = name;
		}
	}

	private void showSuccessView(View root) {
		root.findViewById(R.id.layout_connect_success).setVisibility(View.VISIBLE);
		root.findViewById(R.id.layout_network_error_whole).setVisibility(View.GONE);

		Button buttonLeft = (Button) root.findViewById(android.R.id.button1);
		buttonLeft.setText(R.string.setup_add_product);
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSetup(true);
			}
		});

		Button buttonRight = (Button) root.findViewById(R.id.btn_bottom_single);
		buttonRight.setText(R.string.setup_finish);
		buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSetup(false);
			}
		});

		titleView = (TextView) root.findViewById(android.R.id.title);
		titleView.setText(R.string.setup_complete_connections_title);
		titleView.setContentDescription(getString(R.string.setup_complete_connections_title)
				+ ", " + getString(R.string.label_title) + "1");

		speakerList = (RecyclerView) root.findViewById(android.R.id.list);
		speakerAdapter = new SpeakerAdapter(getActivity(), new BaseViewHolder.ItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// The dialog is targeted at this fragment with the modify request code, so the
				// chosen name comes back through onActivityResult at selectedIndex.
				selectedIndex = position;
				SpeakerNameDialog dialog = SpeakerNameDialog.newInstance(connectedSpeakers.get(position).name);
				dialog.setTargetFragment(SetupCompleteFragment.this, MultiroomDialogFragment.SPEAKER_INFO_MODIFY_DIALOG_REQUEST_CODE);
				dialog.show(getActivity().getSupportFragmentManager(), "custom_speaker_dialog");
			}

			@Override
			public void onItemLongClick(View view, int position) {

			}
		});

		speakerList.setAdapter(speakerAdapter);
		speakerList.setLayoutManager(new LinearLayoutManager(getActivity()));
		speakerList.setHasFixedSize(true);
		ViewCompat.setNestedScrollingEnabled(speakerList, true);

		// The plural form is chosen by the number of speakers, and the same number is filled into
		// the string.
		String connectionText = getResources().getQuantityString(R.plurals.setup_complete_connections,
				connectedSpeakers.size(), connectedSpeakers.size());
		connectedText = (TextView) root.findViewById(R.id.connected_text);
		connectedText.setText(connectionText);

		root.setFocusableInTouchMode(true);
		root.requestFocus();
		// Swallow the back key so the user cannot leave this screen with it
		root.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returns true for both down and up events of the back key, so Back is consumed.
				// All other keys pass through.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	/**
	 * Each button here sets a different result code (801, 810 or 800) and finishes; the caller
	 * decides what each code means.
	 */
	private void showFailureView(View root) {
		root.findViewById(R.id.layout_connect_success).setVisibility(View.GONE);
		root.findViewById(R.id.layout_network_error_whole).setVisibility(View.VISIBLE);
		root.findViewById(R.id.layout_network_error).setVisibility(View.VISIBLE);

		titleView = (TextView) root.findViewById(android.R.id.title);
		titleView.setText(R.string.setup_connection_fail);
		titleView.setContentDescription(getString(R.string.setup_connection_fail)
				+ ", " + getString(R.string.label_title) + "1");

		((TextView) root.findViewById(R.id.fail_text)).setText(R.string.setup_connection_fail);

		Button setupHelpButton = (Button) root.findViewById(R.id.setup_help_button);
		setupHelpButton.setText(R.string.manual_setup);
		setupHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivityReference.get().setResult(801);
				mActivityReference.get().finish();
			}
		});

		Button cancelButton = (Button) root.findViewById(R.id.cancel_btn);
		cancelButton.setText(android.R.string.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivityReference.get().setResult(810);
				mActivityReference.get().finish();
			}

		});

		Button searchAgainButton = (Button) root.findViewById(R.id.search_again_btn);
		searchAgainButton.setText(R.string.retry);
		searchAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivityReference.get().setResult(800);
				mActivityReference.get().finish();
			}
		});
	}

	/**
	 * Gives the base name used for numbering by type. The default returns the music_flow string,
	 * which equals musicFlowName once onCreate has run. These fields are null before onCreate.
	 */
	public String getDefaultNameForType(int sourceType) {
		switch (sourceType) {
			case 3:
			case 1:
				return musicFlowName;
			case 5:
				return portableName;
			case 0:
				return bridgeName;
			case 2:
				return barName;
			default:
				return getString(R.string.music_flow);
		}
	}

	@Override
	public void onBluetoothStateChanged(int prevState, int currState) {
	}

	@Override
	public void onNetworkStateChanged(NetworkInfo.State state) {
	}

	/**
	 * noReturnHome is true for "add product": the names are still sent and the flags merged, then
	 * the activity finishes with 800. Otherwise it may start the sound bar or update-check screen
	 * and then finishes with RESULT_OK. On an empty list the loop does nothing, and both flags
	 * keep their start values.
	 */
	public void finishSetup(boolean noReturnHome) {
		if (connectedSpeakers == null) {
			return;
		}

		// skipUpdateCheck stays true only if every speaker has type 0, while openSoundbar becomes
		// true if any speaker has type 2.
		boolean openSoundbar = false;
		boolean skipUpdateCheck = true;
		for (SpeakerInfo speaker : connectedSpeakers) {
			UUID id = speaker.uuid;
			InetSocketAddress address = speaker.address;

			SpeakerInfoCallback callback = new SpeakerInfoCallback(id, address);
			// The callback is stored under the speaker's address in the inherited cache before the
			// request goes out.
			mDataCallbackCache.put(address, callback);

			// The reply is handled by SpeakerInfoCallback, which follows up with a product-info
			// request only when the result is OK.
			AsyncSocketManager.getInstance().sendWithCallback(address, new SpeakerInfoModifyRequest(speaker.name), callback);

			// Scans every known route for a matching UUID. A match gets the speaker's address,
			// name and icon, is marked registered and new, and gets a Google Cast terms request if
			// its terms flag is false.
			for (Map.Entry<UUID, MusicFlowRoute> entry : MediaRouteService.getDevices().entrySet()) {
				if (entry.getKey().equals(id)) {
					MusicFlowRoute route = entry.getValue();
					route.setAddress(address.getAddress());
					route.setRegistered();
					route.setName(speaker.name);
					route.setIcon(speaker.iconRes);
					route.setNewDevice(true);

					if (!route.getGoogleTos()) {
						MediaBaseActivity.getMediaRouteService().requestGoogleCastTos(id, address, route);
					}
				}
			}

			if (speaker.type != 0) {
				skipUpdateCheck = false;
			}

			if (speaker.type == 2) {
				openSoundbar = true;
			}
		}

		// The list is emptied only when the update check will run. When every speaker is type 0 it
		// is kept, and onSaveInstanceState still saves it.
		if (!skipUpdateCheck) {
			connectedSpeakers.clear();
		}
		deviceList.clear();

		// The flags merge with values from earlier passes: finish and sound bar are OR-ed, so an
		// earlier true sticks. Skip is AND-ed, so any one pass that needs an update check turns
		// skipping off.
		PrepareSetupActivity.sFinishRequested = noReturnHome || PrepareSetupActivity.sFinishRequested;
		PrepareSetupActivity.sOpenSoundBar = openSoundbar || PrepareSetupActivity.sOpenSoundBar;
		PrepareSetupActivity.sSkipUpdateCheck = skipUpdateCheck && PrepareSetupActivity.sSkipUpdateCheck;
		// "Add product" returns here without starting either follow-up screen, even when they
		// would apply. Otherwise the sound bar takes precedence over the update check.
		if (noReturnHome) {
			mActivityReference.get().setResult(800);
			mActivityReference.get().finish();
			return;
		} else if (openSoundbar) {
			startActivity(new Intent(mActivityReference.get(), SoundBarActivity.class));
		} else if (!skipUpdateCheck) {
			startActivity(new Intent(mActivityReference.get(), SetupUpdateCheckActivity.class));
		}

		// Runs after any follow-up activity has started; "add product" has returned with 800 above.
		mActivityReference.get().setResult(Activity.RESULT_OK);
		mActivityReference.get().finish();
	}

	/**
	 * True only if name starts with baseName, its last space sits right after baseName, and the
	 * rest is numeric. With base "B": "B 12" has its last space at 1, which equals the length, and
	 * "12" is numeric, so it is true. "B X 3" has its last space at 3, so it is false. A base that
	 * contains spaces still works, because only the last space is checked.
	 */
	public boolean isNumberedNameOf(String name, String baseName) {
		return name != null && name.contains(baseName) && name.indexOf(baseName) == 0 &&
				name.lastIndexOf(" ") == baseName.length() && DeviceUtils.isNumeric(name.substring(name.lastIndexOf(" ") + 1));
	}

	/**
	 * Uses the same test as isNumberedNameOf over all route display names and keeps the largest
	 * number. A counter is only written when that number is above 0. If two base strings are
	 * equal, only the first field in the if-chain (music flow, portable, bar, bridge) is updated.
	 */
	public void updateCounterFrom(String baseName) {
		int maxValue = 0;
		for (MusicFlowRoute route : getMediaRouteMap().values()) {
			String name = route.getDisplayName();
			if (name != null && name.contains(baseName) && name.indexOf(baseName) == 0 &&
					name.lastIndexOf(" ") == baseName.length()) {
				String number = name.substring(name.lastIndexOf(" ") + 1);

				if (DeviceUtils.isNumeric(number)) {
					int value = Integer.parseInt(number);
					if (value > maxValue) {
						maxValue = value;
					}
				}
			}

		}

		if (maxValue > 0) {
			if (baseName.equals(musicFlowName)) {
				musicFlowCount = maxValue;
			} else if (baseName.equals(portableName)) {
				portableCount = maxValue;
			} else if (baseName.equals(barName)) {
				barCount = maxValue;
			} else if (baseName.equals(bridgeName)) {
				bridgeCount = maxValue;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case MultiroomDialogFragment.SPEAKER_INFO_MODIFY_DIALOG_REQUEST_CODE:
				// Only the modify-dialog request is handled: the returned "selected_name" replaces
				// the name at selectedIndex, and the list is redrawn.
				connectedSpeakers.get(selectedIndex).name = data.getStringExtra("selected_name");
				speakerAdapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base names must be loaded before the counters are seeded and names assigned, since
		// both compare against them.
		musicFlowName = getString(R.string.music_flow);
		portableName = getString(R.string.music_flow_portable);
		bridgeName = getString(R.string.bridge);
		barName = getString(R.string.music_flow_bar);

		updateCounterFrom(musicFlowName);
		updateCounterFrom(portableName);
		updateCounterFrom(bridgeName);
		updateCounterFrom(barName);

		Bundle args = getArguments();
		if (args != null) {
			connectedSpeakers = args.getParcelableArrayList("arg_connected_speakers");
			assignDisplayNames();
		} else if (savedInstanceState != null) {
			savedInstanceState.getParcelableArrayList("arg_connected_speakers");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_new_setup_complete, container, false);
		// An empty list means nothing connected, so the failure view is shown in place of the
		// speaker list.
		if (!connectedSpeakers.isEmpty()) {
			showSuccessView(root);
		} else {
			showFailureView(root);
		}

		DeviceUtils.setHidden(root.findViewById(R.id.root_layout));

		// titleView was set by whichever of the two view builders ran just above.
		setAccessibilityFocus(titleView);

		return root;
	}

	@Override
	public void onRouteAdded(MusicFlowRoute route) {
	}

	@Override
	public void onRouteRemoved(MusicFlowRoute route) {
	}

	@Override
	public void onRouteSelected(MusicFlowRoute route) {
	}

	@Override
	public void onRouteUnselected(MusicFlowRoute route) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key the arguments use.
		outState.putParcelableArrayList("arg_connected_speakers", connectedSpeakers);
	}

	@Override
	public void onStart() {
		super.onStart();
		SetupProcessActivity.setRegisteringStep();
	}


	/**
	 * Handles the reply to the name-change request for one speaker, whose id and address are kept
	 * for the follow-up.
	 */
	public class SpeakerInfoCallback implements AsyncSocketManager.ResponseCallback {
		private UUID speakerId;
		private InetSocketAddress speakerAddress;

		public SpeakerInfoCallback(UUID id, InetSocketAddress address) {
			this.speakerId = id;
			this.speakerAddress = address;
		}

		/**
		 * On an OK result it sends a product-info request carrying this device's unique id,
		 * without a callback. A non-OK result does nothing.
		 */
		public void onSpeakerInfoModified(SpeakerInfoModifyResponse response) {
			if (response.isResultOk()) {
				AsyncSocketManager.getInstance().send(
						speakerAddress, new ProductInfoRequest(
								false, MediaBaseActivity.getDeviceUniqueId()));
			}
		}

		@Override
		public void onMessageReceived(MultiroomResponse response) {
			// The cast relies on this callback being used only for SpeakerInfoModifyRequest in
			// finishSetup.
			onSpeakerInfoModified((SpeakerInfoModifyResponse) response);
		}
	}

	/**
	 * Reads connectedSpeakers directly rather than a copy, so edits show after
	 * notifyDataSetChanged.
	 */
	class SpeakerAdapter extends RecyclerView.Adapter {
		BaseViewHolder.ItemClickListener listener;
		Context context;

		public SpeakerAdapter(Context context, BaseViewHolder.ItemClickListener listener) {
			// Only the application context is kept, and rows are inflated from it.
			this.context = context.getApplicationContext();
			this.listener = listener;
		}

		public SpeakerViewHolder createHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.item_new_setup_complete_list, parent, false);
			return new SpeakerViewHolder(view, listener);
		}

		public void bindHolder(SpeakerViewHolder holder, final int position) {
			final SpeakerInfo speaker = connectedSpeakers.get(position);
			holder.speakerIcon.setBackgroundResource(speaker.iconRes);
			holder.speakerNameText.setText(speaker.name);
			holder.testToneButton.setContentDescription(getString(R.string.label_listen_to_sound,
					speaker.name));
			// Type 0 rows get a disabled tone button. Other rows send TestToneRequest(true) to the
			// speaker's address when tapped.
			if (speaker.type == 0) {
				holder.testToneButton.setBackgroundResource(R.drawable.ic_setup_tone_disable);
				holder.testToneButton.setEnabled(false);
			} else {
				holder.testToneButton.setBackgroundResource(R.drawable.ic_setup_tone);
				holder.testToneButton.setEnabled(true);
				holder.testToneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AsyncSocketManager.getInstance().send(speaker.address, new TestToneRequest(true));
					}
				});
			}

		}

		@Override
		public int getItemCount() {
			return connectedSpeakers.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindHolder((SpeakerViewHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}
	}

	class SpeakerViewHolder extends BaseViewHolder {
		TextView speakerNameText;
		ImageView speakerIcon;
		Button testToneButton;

		public SpeakerViewHolder(View itemView, BaseViewHolder.ItemClickListener listener) {
			super(itemView, listener, true);

			speakerIcon = (ImageView) itemView.findViewById(R.id.list_item_speaker_icon);
			speakerNameText = (TextView) itemView.findViewById(R.id.list_item_speaker_name);
			testToneButton = (Button) itemView.findViewById(R.id.list_item_test_tone_button);
		}
	}
}
