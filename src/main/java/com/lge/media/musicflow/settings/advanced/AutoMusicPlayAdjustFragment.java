/*
 * Screen for tuning the signal-strength threshold used by auto music play. A 0–12 seek bar maps to
 * a dBm threshold that is saved in preferences and passed to MediaRouteService. BLE scan results
 * from BleSeamlessClient are filtered by that threshold, and the first matching device in sorted
 * order is shown with its icon and a sound. A Handler loop lights distance bars one by one up to a
 * limit taken from the seek bar. The screen goes back by itself after two minutes without
 * interaction, when Bluetooth turns off, or on start if the feature, Bluetooth or location
 * permission is unavailable.
 */
package com.lge.media.musicflow.settings.advanced;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.bleseamless.BleSeamlessClient;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.util.SoundEffectPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class AutoMusicPlayAdjustFragment extends BaseSettingsFragment implements BleSeamlessClient.BleSeamlessListener {
    private static final String TAG = "b";
    private TextView detectedText = null;
    private TextView thresholdText = null;

    private List<ImageView> distanceBars;
    /**
     * Static, so shared by every instance: barIndex is the next bar to light, and litBarLimit is
     * the highest bar index that may be lit.
     */
    static int barIndex = 0;
    static int litBarLimit = 0;

    private ImageView speakerIcon;

    private BleSeamlessClient seamlessService = null;

    /**
     * Threshold in dBm; a device counts only when its signal is strictly above it.
     */
    private int rssiThreshold;

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "AutoMusicPlayAdjustFragment timed out.");
            getActivity().onBackPressed();
        }
    };

    /**
     * Holds the fragment through a weak reference so queued messages do not keep it alive. Message
     * 101 drives the bar animation, and the same handler also carries the auto-close timeout.
     */
    private static class DistanceAnimationHandler extends Handler {
        private WeakReference<AutoMusicPlayAdjustFragment> ownerRef;

        public DistanceAnimationHandler(AutoMusicPlayAdjustFragment fragment) {
            super();
            ownerRef = new WeakReference<>(fragment);
        }

        public void startBarAnimation() {
            // Clearing with null removes every pending message and callback, including
            // timeoutRunnable, so the timeout must be scheduled again afterwards.
            removeCallbacksAndMessages(null);
            barIndex = 0;
            // handleMessage resends this message every 200 ms, so one send starts an endless loop
            // until the handler is cleared.
            sendEmptyMessage(101);
        }

        public void stopBarAnimation() {
            removeCallbacksAndMessages(null);
            AutoMusicPlayAdjustFragment.barIndex = 0;
        }


        @Override
        public void handleMessage(Message msg) {
            AutoMusicPlayAdjustFragment fragment = ownerRef.get();
            // Once the fragment is collected, the message is not resent and the loop ends.
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 101:
                    fragment.advanceBar();
                    sendEmptyMessageDelayed(101, 200);
                    break;
                default:
                    break;
            }
        }
    }

    private DistanceAnimationHandler handler = new DistanceAnimationHandler(this);

    /**
     * Replaces any pending timeout. All callers pass 2 × 60 × 1000 = 120000 ms, logged as 120 sec.
     */
    private void scheduleAutoClose(long timeout) {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, timeout);
        Log.i(TAG, TAG + " will be closed in " + (timeout / 1000) + " sec.");
    }

    private void showDetectedDevice(BleDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            detectedText.setText(R.string.auto_music_play_adjust_not_detected);
            setSpeakerIcon(-1);
        } else {
            // Category 1 gives black text, 2 gives blue, and anything else light gray.
            switch (deviceInfo.getDeviceType().getCategory()) {
                case 1:
                    detectedText.setTextColor(Color.BLACK);
                    break;
                case 2:
                    detectedText.setTextColor(Color.BLUE);
                    break;
                default:
                    detectedText.setTextColor(Color.LTGRAY);
                    break;

            }

            String text = getString(R.string.auto_music_play_adjust_detected) + "\n";
            text += deviceInfo.getName();
            if (developerMode) {
                // Only in developer mode, with the signal strength appended as whole dBm.
                text += " [" + (int) deviceInfo.getSignalStrength() + " dBm]";
            }
            detectedText.setText(text);
            setSpeakerIcon(deviceInfo.getDeviceType().getIconResId());
            // onDevicesFound calls this for every scan callback that finds a match, so the sound
            // plays on each such callback.
            SoundEffectPlayer.getInstance(getActivity()).play(SoundEffectPlayer.SoundEffect.TAG, 1);
        }
    }

    // Each seek bar step lowers the RSSI threshold by 3 dBm, starting at -27 dBm.
    private int progressToRssi(int progress) {
        // For example, progress 6 gives -27 - 18 = -45 dBm, the stored default.
        return -27 - progress * 3;
    }

    private int rssiToProgress(int rssi) {
        // This reverses the mapping with integer division, then clamps to the seek bar's 0–12
        // range. For example, -45 gives 18 / 3 = 6, -50 gives 23 / 3 = 7, -70 gives 14 and is
        // clamped to 12, and -20 gives 0.
        int progress = (-27 - rssi) / 3;
        if (progress <= 0) {
            progress = 0;
        } else if (progress > 12) {
            progress = 12;
        }

        return progress;
    }

    public static AutoMusicPlayAdjustFragment newInstance() {
        return new AutoMusicPlayAdjustFragment();
    }

    private synchronized void updateBarLimit(int progress) {
        // Scales progress 0–12 to a bar index 0–4 by integer division: 6 gives 2, 11 gives 3 and
        // 12 gives 4. A higher progress means a lower threshold and more bars lit. It locks the
        // same monitor as advanceBar.
        litBarLimit = progress * 4 / 12;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.auto_music_play_adjust);
    }

    private void setSpeakerIcon(int iconResId) {
        // -1 hides the icon but keeps its space in the layout.
        if (iconResId == -1) {
            speakerIcon.setVisibility(View.INVISIBLE);
        } else {
            speakerIcon.setVisibility(View.VISIBLE);
            speakerIcon.setImageResource(iconResId);
        }
    }

    /**
     * Each tick shows the next bar if its index is within the limit. One tick after passing the
     * last bar, all bars are hidden and the count restarts. With five bars and a limit of 2, bars
     * 0–2 appear over three ticks, two ticks light nothing, and the sixth clears, giving a 1.2 s
     * cycle.
     */
    private synchronized void advanceBar() {
        if (barIndex < distanceBars.size()) {
            if (barIndex <= litBarLimit) {
                distanceBars.get(barIndex).setVisibility(View.VISIBLE);
            }
            ++barIndex;
        } else {
            for (ImageView imageView : distanceBars) {
                imageView.setVisibility(View.INVISIBLE);
            }
            barIndex = 0;
        }
    }

    @Override
    public void onDevicesFound(Collection<BleDeviceInfo> devices) {
        // The incoming collection is copied into a list so it can be sorted by BleDeviceInfo's
        // natural ordering.
        List<BleDeviceInfo> deviceList = new ArrayList<>();
        deviceList.addAll(devices);
        Collections.sort(deviceList);
        for (BleDeviceInfo device : deviceList) {
            // Devices of category -1 are skipped whatever their signal.
            if (device.getDeviceType().getCategory() != -1 &&
                    device.getSignalStrength() > rssiThreshold) {
                showDetectedDevice(device);
                return;
            }
        }
        // With no match, the screen shows the not-detected text and hides the icon.
        showDetectedDevice(null);
    }

    @Override
    public void onScanStopped() {
    }

    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        seamlessService = BleSeamlessClient.getInstance();
        // The default of -45 dBm corresponds to seek bar progress 6.
        rssiThreshold = mPreferences.getInt("seamless_play.rssi_threshold", -45);
        developerMode = mPreferences.getBoolean(".developer.enabled", false);
        distanceBars = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_auto_music_play, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private static boolean developerMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auto_play_adjust, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the screen restarts the two-minute timer.
                scheduleAutoClose(2 * 60 * 1000);
            }
        });

        speakerIcon = (ImageView) rootView.findViewById(R.id.speaker);
        // The list is created in onCreate, so it is cleared here in case the view is built again
        // for the same instance.
        distanceBars.clear();
        distanceBars.add((ImageView) rootView.findViewById(R.id.distance_1));
        distanceBars.add((ImageView) rootView.findViewById(R.id.distance_2));
        distanceBars.add((ImageView) rootView.findViewById(R.id.distance_3));
        distanceBars.add((ImageView) rootView.findViewById(R.id.distance_4));
        distanceBars.add((ImageView) rootView.findViewById(R.id.distance_5));
        litBarLimit = distanceBars.size() - 1;

        for (ImageView imageView : distanceBars) {
            imageView.setVisibility(View.INVISIBLE);
        }

        detectedText = (TextView) rootView.findViewById(R.id.detected_speaker);

        thresholdText = (TextView) rootView.findViewById(R.id.threshold);
        if (developerMode) {
            thresholdText.setText(rssiThreshold + " dBm");
        }

        final SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.sensitivity);
        // The max of 12 matches the clamp in rssiToProgress.
        seekBar.setMax(12);
        int progress = rssiToProgress(rssiThreshold);
        // Progress and bar limit are set before the listener is attached, so setup does not write
        // the preference or push the threshold.
        updateBarLimit(progress);
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change is saved and sent to MediaRouteService, whether or not the user made
                // it.
                rssiThreshold = progressToRssi(progress);
                MediaRouteService.setRssiThreshold(rssiThreshold);
                mPreferences.edit().putInt("seamless_play.rssi_threshold", rssiThreshold).apply();
                if (developerMode) {
                    thresholdText.setText(rssiThreshold + " dBm");
                }
                updateBarLimit(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The auto-close timer is paused while the thumb is held and restarted when it is
                // released.
                handler.removeCallbacks(timeoutRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleAutoClose(2 * 60 * 1000);
            }
        });

        seekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Built each time node info is requested, so the spoken text uses the seek bar's
                // current progress.
                info.setContentDescription(
                        getString(
                                R.string.label_auto_music_play_adjust,
                                12, seekBar.getProgress(), 0, 12));
            }
        });
        setActionBarTitle(getString(R.string.auto_music_play_adjust));
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.page_help) {
            // The help screen replaces the container and goes on the back stack; state loss is
            // allowed so the commit does not throw after state is saved.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AutoPlayAdjustHelpFragment.newInstance())
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the handler also cancels the auto-close timeout while paused.
        handler.stopBarAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // startBarAnimation clears the pending timeout, so the timeout is scheduled again right
        // after it.
        handler.startBarAnimation();
        scheduleAutoClose(2 * 60 * 1000);
    }

    @Override
    public void onStart() {
        super.onStart();
        developerMode = mPreferences.getBoolean(".developer.enabled", false);
        
        // If any of these three does not hold, the screen backs out. They are the same conditions
        // the settings screen checks before opening it.
        if (!mPreferences.getBoolean("seamless_play.enabled", false) ||
                !BluetoothAdapter.getDefaultAdapter().isEnabled() ||
                !PermissionUtils.hasLocationPermission(getActivity())) {
            getActivity().onBackPressed();
        }

        IntentFilter btFilter = new IntentFilter();
        btFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(bluetoothReceiver, btFilter);

        seamlessService.addListener(this, 0);
        try {
            seamlessService.connect();
        } catch (RemoteException e) {
            Log.w(TAG, "BleSeamlessService not bound.");
            getActivity().onBackPressed();
        }

        handler.startBarAnimation();
        scheduleAutoClose(2 * 60 * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops the media play service and marks playback for release.
        MediaBaseActivity.getMediaPlayService().stop();
        PlaybackService2.markReleasePending();

        // Undoes the listener and receiver registration made in onStart.
        seamlessService.removeListener(this);
        getActivity().unregisterReceiver(bluetoothReceiver);
    }

    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (btState) {
                    // Bluetooth turning off or off closes the screen, because scanning needs it.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF:
                        getActivity().onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        }
    };
}
