/*
 * Shows the help screen for adjusting automatic music play, and leaves it when Bluetooth goes
 * away. The Bluetooth state receiver is registered in onStart and unregistered in onStop, so it
 * listens only while the screen is started. When the adapter reports that it is turning off or is
 * off, the receiver stops the seamless scan in the playback service and then triggers the
 * activity's back press.
 */
package com.lge.media.musicflow.settings.advanced;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.settings.BaseSettingsFragment;

public class AutoPlayAdjustHelpFragment extends BaseSettingsFragment {

    public static AutoPlayAdjustHelpFragment newInstance() {
        return new AutoPlayAdjustHelpFragment();
    }

    public AutoPlayAdjustHelpFragment() {
    }

    @Override
    protected String getTitle() {
        return getString(R.string.auto_music_play_adjust_help_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auto_play_adjust_help,container,false);

        setActionBarTitle(getString(R.string.auto_music_play_adjust_help_title));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is not left registered after the
        // screen stops.
        getActivity().registerReceiver(bluetoothStateReceiver, new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(bluetoothStateReceiver);
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A broadcast without the state extra yields -1, which matches neither off state
                // and is ignored, as are the on and turning-on states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                    // The scan is stopped before leaving, so it ends even though the back press
                    // removes this screen.
                    PlaybackService2.stopSeamlessScan();
                    getActivity().onBackPressed();
                }
            }
        }
    };
}
