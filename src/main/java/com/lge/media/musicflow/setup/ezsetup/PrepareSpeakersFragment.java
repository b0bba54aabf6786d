/*
 * Runs the first setup screen, where the user readies the speakers and taps Next to move on to the
 * BLE scan screen. Next goes through onNextClicked: Bluetooth must be on, and on API 23 and later
 * location permission must be granted and the GPS provider enabled. A missing permission or
 * disabled GPS starts a prompt, and an OK result comes back through onActivityResult into
 * onNextClicked, so the checks run again in the same order. On API 23 and later the inherited
 * Google API client is created in onCreate, connected in onStart, disconnected in onStop and
 * dropped in onDestroy.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.permission.PermissionActivity;
import com.lge.media.musicflow.util.PermissionUtils;

public class PrepareSpeakersFragment extends SetupStepFragment {
	public static final String TAG = "k";

	private TextView titleText;

	public static PrepareSpeakersFragment newInstance() {
		return new PrepareSpeakersFragment();
	}

	/**
	 * Swaps in the power guide with a back-stack entry, so Back returns to this screen; nothing
	 * happens if the activity reference is already cleared.
	 */
	private void showHelpFragment() {
		PrepareSetupActivity activity = (PrepareSetupActivity) mActivityReference.get();
		if (activity != null) {
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, PowerGuideFragment.newInstance(),
					PowerGuideFragment.TAG).addToBackStack(null).commitAllowingStateLoss();
		}
	}

	@Override
	public void onBluetoothStateChanged(int prevState, int currState) {
	}

	/**
	 * onNextClicked always passes true here. commitAllowingStateLoss keeps the transaction from
	 * throwing if it is committed after the activity has saved its state.
	 */
	public void showNextFragment(boolean tryRestartBt) {
		PrepareSetupActivity activity = (PrepareSetupActivity) mActivityReference.get();
		if (activity != null) {
			activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, BleScanFragment.newInstance(tryRestartBt),
					BleScanFragment.TAG).addToBackStack(null).commitAllowingStateLoss();
		}
	}

	/**
	 * The order matters: Bluetooth first, then permission, then GPS. Each failed step prompts and
	 * returns without navigating, and only a pass through all of them reaches showNextFragment.
	 */
	public void onNextClicked() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter.isEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!PermissionUtils.hasLocationPermission(getContext())) {
					// Request code 24 is matched in onActivityResult, which retries Next only on
					// RESULT_OK.
					startActivityForResult(new Intent(getActivity(), PermissionActivity.class), 24);
					return;
				} else {
					final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
					// With no location service the tap does nothing: there is no prompt and no
					// navigation.
					if (locationManager == null)
						return;

					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						// The user has to get past this step again before the scan screen opens,
						// because of the return below.
						checkLocationSetting();
						return;
					}
				}
			}

			showNextFragment(true);
		} else {
			showBluetoothRequestDialog(this);
		}
	}

	@Override
	protected int getMenuResId() {
		return R.menu.ab_setup;
	}

	@Override
	protected void checkWifiAndPrompt() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success, 9983 falls through to the same retry as the location request. Any other
		// result sends step 701, the same step the manual_setup menu item sends.
		switch (requestCode) {
			case 9983:
				if (resultCode != Activity.RESULT_OK) {
					updateActivityStep(701);
					return;
				}
				// falls through: on success continue like the other requests
			case REQUEST_LOCATION_SETTINGS:
				if (resultCode == Activity.RESULT_OK) {
					onNextClicked();
				}
				break;
			case 24:
				if (resultCode == Activity.RESULT_OK) {
					onNextClicked();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The client is only set up on API 23 and later, which matches the guards in onStart,
		// onStop and onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			setGoogleApiClient(getActivity().getApplicationContext());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_new_setup_prepare_speakers, container, false);

		titleText = (TextView) root.findViewById(android.R.id.title);
		titleText.setText(R.string.new_setup_prepare_speakers_title);
		// The spoken description adds the title label and "1" after the title text.
		titleText.setContentDescription(getString(R.string.new_setup_prepare_speakers_title)
				+ ", " + getString(R.string.label_title) + "1");

		root.findViewById(R.id.txt_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHelpFragment();
			}
		});

		Button buttonPrev = (Button) root.findViewById(android.R.id.button1);
		buttonPrev.setText(R.string.setup_prev);
		buttonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev hands off to the activity's own back handling, which pops whatever this
				// screen was pushed over.
				mActivityReference.get().onBackPressed();
			}
		});

		Button buttonNext = (Button) root.findViewById(android.R.id.button2);
		buttonNext.setText(R.string.setup_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextClicked();
			}
		});

		return root;
	}

	@Override
	public void onDestroy() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (googleApiClient != null) {
				googleApiClient = null;
			}
		}

		super.onDestroy();
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.manual_setup) {
			updateActivityStep(701);
			return true;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Connect the client.
			if (googleApiClient != null && !googleApiClient.isConnected()) {
				googleApiClient.connect();
			}
		}

		// Accessibility focus moves to the title on every start, not just the first one.
		setAccessibilityFocus(titleText);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (googleApiClient != null) {
				googleApiClient.disconnect();
			}
		}
	}
}
