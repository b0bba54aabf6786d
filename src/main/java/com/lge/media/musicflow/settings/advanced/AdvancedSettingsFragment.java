/*
 * Advanced settings screen with a mesh network channel row and an auto music play section. Auto
 * music play depends on Bluetooth, location permission and the "seamless_play.enabled" preference.
 * onStart reloads the stored flag, syncs the switch, listens for Bluetooth state changes and sends
 * a ChannelInfoRequest to the route's speaker. The reply reaches onMultiroomResponse and is shown
 * on the UI thread. Toggling the switch either applies the value at once or first asks for
 * Bluetooth or permission, and onActivityResult finishes that flow. Row clicks relaunch
 * AdvancedActivity with a mode extra so it opens the matching screen directly.
 */
package com.lge.media.musicflow.settings.advanced;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.permission.PermissionActivity;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.model.ChannelInfoRequest;
import com.lge.media.musicflow.route.model.ChannelInfoResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.widget.SwitchCompatFix;

import java.net.InetSocketAddress;

public class AdvancedSettingsFragment extends BaseSettingsFragment {
    /**
     * The values 0, 1 and 2 go into "position_for_direct" and are compared by AdvancedActivity to
     * pick the screen to open.
     */
    public static int MODE_MESH_CHANNEL = 0;
    public static int MODE_AUTO_PLAY = MODE_MESH_CHANNEL + 1;
    public static int MODE_AUTO_PLAY_ADJUST = MODE_AUTO_PLAY + 1;

    /**
     * Stays null until a result-ok channel response arrives; onChannelClick uses it to choose
     * between the channel screen and the no-speaker dialog.
     */
    private int[] channels;
    /**
     * Assigned in onStart only when the route lookup returns a pair whose second value is true.
     */
    private InetSocketAddress socketAddress;
    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Mirrors the "seamless_play.enabled" preference: read in onCreate and onStart, written only
     * by setSeamlessEnabled.
     */
    private boolean seamlessEnabled = false;

    private SwitchCompatFix seamlessSwitch = null;
    private LinearLayout adjustLayout = null;
    private TextView sensitivityText = null;

    /**
     * Kept in a field so updateSwitch can detach and reattach this same instance around
     * programmatic changes.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener =  (buttonView, isChecked) -> {
        onSeamlessToggled(buttonView, isChecked);
    };


    /**
     * Bluetooth is checked before permission, and the toggle is stored only when both hold.
     * Otherwise a request goes out with code 0x0191 (Bluetooth) or 0x018 (permission), the two
     * codes onActivityResult handles.
     */
    private void onSeamlessToggled(CompoundButton buttonView, boolean isChecked) {
        if (bluetoothAdapter.isEnabled()) {
            if (PermissionUtils.hasLocationPermission(getContext())) {
                setSeamlessEnabled(isChecked);
                updateAdjustState();
            } else {
                Intent intent = new Intent(getActivity(), PermissionActivity.class);
                startActivityForResult(intent, 0x018);
            }
        } else {
            requestBluetoothEnable();
        }
    }

    /**
     * Only result-ok responses are used. The channel array is stored even when empty, but the
     * label, for example "6 ch", is shown only when at least one channel exists.
     */
    private void showChannels(ChannelInfoResponse response, InetSocketAddress address) {
        if (response.isResultOk()) {
            channels = response.getChannel();

            int currentChannel = response.getCurrentChannel();
            if (channels != null && channels.length > 0) {
                channelText.setVisibility(View.VISIBLE);
                channelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
                channelText.setText(currentChannel + " ch");
            }
        }
    }

    /**
     * Turning off or off unchecks the switch without touching the stored flag. A change to on
     * counts only when the previous state was turning on, and then the switch returns to the
     * stored flag. Both go through updateSwitch, so no prompt is triggered.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // A missing extra yields -1, which matches none of the handled states.
                        int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                        int currState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                        switch (currState) {
                            case BluetoothAdapter.STATE_TURNING_OFF:
                            case BluetoothAdapter.STATE_OFF:
                                updateSwitch(false);
                                break;
                            case BluetoothAdapter.STATE_ON:
                                if (prevState == BluetoothAdapter.STATE_TURNING_ON) {
                                    updateSwitch(seamlessEnabled);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };



    /**
     * Steps in order: update the field, tell PlaybackService2, persist the preference, send the
     * local start or stop broadcast, then sync the switch without firing its listener.
     */
    private void setSeamlessEnabled(boolean enabled) {
        seamlessEnabled = enabled;
        PlaybackService2.setSeamlessEnabled(enabled);
        mPreferences.edit().putBoolean("seamless_play.enabled", enabled).apply();
        String intentAction;
        if (enabled) {
            intentAction = "com.lge.media.musicflow.seamless.start";
        } else {
            intentAction = "com.lge.media.musicflow.seamless.stop";
        }
        sendLocalBroadcast(intentAction);
        updateSwitch(enabled);
    }

    /**
     * The listener is removed around setChecked so a programmatic change does not re-enter
     * onSeamlessToggled and prompt again. The null check covers calls from onStart or the receiver
     * before the view exists.
     */
    private void updateSwitch(boolean enabled) {
        if (seamlessSwitch != null) {
            seamlessSwitch.setOnCheckedChangeListener(null);
            seamlessSwitch.setChecked(enabled);
            seamlessSwitch.setOnCheckedChangeListener(checkedListener);
        }
    }


    public static AdvancedSettingsFragment newInstance() {
        return new AdvancedSettingsFragment();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_advanced);
    }

    @Override
    public void onMultiroomResponse(MultiroomResponse<?> response, InetSocketAddress socketAddress) {
        // A reply can arrive when the activity is already gone, so it is checked through the weak
        // reference. runOnUiThread lets the response be handled from any thread.
        if (mActivityReference != null && mActivityReference.get() != null) {
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    if (response instanceof ChannelInfoResponse) {
                        showChannels((ChannelInfoResponse) response, socketAddress);
                    }
                }
            };
            mActivityReference.get().runOnUiThread(runner);
        }
    }

    @Override
    public void setDescription(int resId) {
        // The passed id is replaced, so this screen always shows advanced_description.
        resId = R.string.advanced_description;
        super.setDescription(resId);
    }

    /**
     * The OK button only closes the dialog, and cancelling works too.
     */
    protected void showNoSpeakerDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.mesh_network_no_speaker_for_mesh_configuration))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    private TextView channelText;

    /**
     * Opens only on devices with Bluetooth LE while the flag is set and Bluetooth is on; otherwise
     * the click does nothing. updateAdjustState greys the row under these conditions plus location
     * permission.
     */
    private void onAutoPlayAdjustClick(View view) {
        if (DeviceUtils.hasBluetoothLe(getActivity())) {
            if (seamlessEnabled && bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(getActivity(), AdvancedActivity.class);
                intent.putExtra("position_for_direct", MODE_AUTO_PLAY_ADJUST);
                getActivity().startActivityForResult(intent, 0x009);
            }
        }
    }

    private void onAutoPlayClick(View view) {
        if (DeviceUtils.hasBluetoothLe(getActivity())) {
            Intent intent = new Intent(getActivity(), AdvancedActivity.class);
            intent.putExtra("position_for_direct", MODE_AUTO_PLAY);
            getActivity().startActivityForResult(intent, 0x009);
        }
    }

    /**
     * Needs a non-empty channel list from an earlier response. The address sent is the one stored
     * in onStart, and AdvancedActivity shows nothing without it.
     */
    private void onChannelClick(View view) {
        if (channels != null && channels.length > 0) {
            Intent intent = new Intent(getActivity(), AdvancedActivity.class);
            intent.putExtra("position_for_direct", MODE_MESH_CHANNEL);
            intent.putExtra("socket_address", socketAddress);
            getActivity().startActivityForResult(intent, 0x009);
        } else {
            showNoSpeakerDialog();
        }
    }

    /**
     * All three of stored flag, Bluetooth on and location permission give the black enabled look;
     * any one missing disables the row and turns the text gray.
     */
    private void updateAdjustState() {
        if (seamlessEnabled && bluetoothAdapter.isEnabled() && PermissionUtils.hasLocationPermission(getContext())) {
            sensitivityText.setTextColor(
                    android.support.v4.content.ContextCompat
                            .getColor(getActivity(), R.color.black));
            adjustLayout.setEnabled(true);
        } else {
            adjustLayout.setEnabled(false);
            sensitivityText.setTextColor(
                    android.support.v4.content.ContextCompat
                            .getColor(getActivity(), R.color.gray));
        }
    }


    private void requestBluetoothEnable() {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        mActivityReference.get().startActivityForResult(enableBtIntent, 0x0191);
    }

    /**
     * For 0x0191 (Bluetooth enable): OK with permission succeeds; OK without permission launches
     * PermissionActivity and waits for its 0x018 result; any other result unchecks the switch and
     * leaves the preference alone. For 0x018, success is simply RESULT_OK. Any other code is
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean success = false;
        if (requestCode == 0x0191) {
            if (resultCode == Activity.RESULT_OK) {
                if (PermissionUtils.hasLocationPermission(getContext())) {
                    success = true;
                } else {
                    Intent intent = new Intent(getActivity(), PermissionActivity.class);
                    startActivityForResult(intent, 0x018);
                    return;
                }
            }

            // For example, if the user declines the Bluetooth prompt, success stays false, the
            // switch goes back to unchecked and nothing is stored.
            if (!success) {
                updateSwitch(false);
                return;
            }
        } else if (requestCode == 0x018) {
            if (resultCode == Activity.RESULT_OK) {
                success = true;
            }
        } else {
            return;
        }

        // Reached after a permission result or a successful Bluetooth enable. A denied permission
        // therefore stores false and broadcasts the stop action.
        setSeamlessEnabled(success);
        updateAdjustState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastRefresh();
        // Read here for the first state and read again in onStart, so changes made on other
        // screens show up on return.
        seamlessEnabled = mPreferences.getBoolean("seamless_play.enabled", false);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_advance_settings, container, false);

        View header = rootView.findViewById(R.id.mesh_network_header_title);
        header.setContentDescription(
                getString(R.string.mesh_network) + ", " +
                        getString(R.string.label_title) + "2");

        header = rootView.findViewById(R.id.auto_music_play_header_title);
        header.setContentDescription(
                getString(R.string.auto_music_play) + ", " +
                        getString(R.string.label_title) + "2");

        LinearLayout channelLayout = (LinearLayout) rootView.findViewById(R.id.mesh_network_channel_layout);
        // Row positions passed to label_list_content are (1, 1) for the channel row and (2, 1) and
        // (2, 2) for the two auto music play rows.
        channelLayout.setContentDescription(
                getString(R.string.mesh_network_channel) + ", " +
                        getString(R.string.mesh_network_channel_description) + ", " +
                        getString(R.string.label_list_content, 1, 1));
        channelLayout.setOnClickListener(view -> {
                onChannelClick(view);
        });

        LinearLayout contentsLayout = (LinearLayout) rootView.findViewById(R.id.auto_music_play_contents_layout);
        contentsLayout.setContentDescription(
                getString(R.string.auto_music_play) + ", " +
                        getString(R.string.auto_music_play_description) + ", " +
                        getString(R.string.label_list_content, 2, 1));
        contentsLayout.setOnClickListener(view -> {
            onAutoPlayClick(view);
        });

        adjustLayout = (LinearLayout) rootView.findViewById(R.id.auto_music_play_adjust_layout);
        adjustLayout.setContentDescription(
                getString(R.string.auto_music_play_adjust) + ", " +
                        getString(R.string.auto_music_play_adjust_description) + ", " +
                        getString(R.string.label_list_content, 2, 2));
        adjustLayout.setOnClickListener(view -> {
            onAutoPlayAdjustClick(view);
        });

        channelText = (TextView) rootView.findViewById(R.id.setting_list_option_text_first);
        sensitivityText = (TextView) rootView.findViewById(R.id.textview_sensitivity_settings);
        seamlessSwitch = (SwitchCompatFix) rootView.findViewById(R.id.setting_switch);
        // The first checked state needs the flag, Bluetooth on and permission. It is set before
        // the listener is attached, so it cannot trigger onSeamlessToggled.
        seamlessSwitch.setCheckedAnimated(
                    seamlessEnabled &&
                    bluetoothAdapter.isEnabled() &&
                    PermissionUtils.hasLocationPermission(getContext()), false);
        seamlessSwitch.setOnCheckedChangeListener(checkedListener);
        seamlessSwitch.setContentDescription(getString(R.string.auto_music_play));

        // Devices without Bluetooth LE never see the auto music play section.
        if (DeviceUtils.hasBluetoothLe(getActivity())) {
            rootView.findViewById(R.id.auto_music_play_root_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.auto_music_play_root_layout).setVisibility(View.GONE);
        }
        updateAdjustState();
        setActionBarTitle(getString(R.string.settings_advanced));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so Bluetooth changes are handled only while
        // the screen is started.
        getActivity().registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        seamlessEnabled = mPreferences.getBoolean("seamless_play.enabled", false);
        if (seamlessSwitch != null) {
            // Unlike onCreateView, this sync checks only the flag and Bluetooth state, not
            // location permission.
            updateSwitch(seamlessEnabled && bluetoothAdapter.isEnabled());
        }

        Pair<InetSocketAddress, Boolean> pair = getDatabaseRouteSocketAddress(true);
        // With no pair, or a false second value, no channel request is sent and socketAddress
        // keeps its earlier value.
        if (pair != null && pair.second) {
            socketAddress = pair.first;
            // The reply comes back through onMultiroomResponse and fills the channel label.
            multiroomRequest = new ChannelInfoRequest();
            requestMultiroom(socketAddress);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(bluetoothReceiver);
    }
}
