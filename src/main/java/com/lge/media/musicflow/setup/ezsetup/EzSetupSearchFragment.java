/*
 * Finds nearby speakers over Bluetooth LE for one timed window, then opens setup sessions to the
 * ready ones and lists them, with unsupported devices in a second section. startScanning runs the
 * periodic scanner and a countdown timer, and scanStopRunnable ends the window after
 * searchDuration. stopScanning then passes the gathered readySpeakers to loadEntities, which
 * queues them in pendingEntities. processNextEntity prepares one queued entity at a time, and GATT
 * callbacks (onConnectionChanged → applyEntityResult) advance the queue. Scanner, route and GATT
 * callbacks post their list changes to the main-looper handler, and the volatile stopped and
 * inSubPage flags make late results release speakers instead of listing them.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.permission.PermissionActivity;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;
import com.lge.media.musicflow.route.bleseamless.DeviceListParcel;
import com.lge.media.musicflow.route.bleseamless.scan.BaseScanner;
import com.lge.media.musicflow.route.bleseamless.scan.PeriodicScanner;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.setup.ezsetup2.EzSetupGatt;
import com.lge.media.musicflow.setup.steps.CenterAnimatedImageView;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.widget.recyclerview.BaseViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class EzSetupSearchFragment
        extends WifiSetupFragment
        implements BaseScanner.ScanCallback2
{
    private static final String TAG2 = "f";
    private Context context;
    /**
     * Bound to the main looper, so posted scanner, route and GATT results change the lists and
     * adapters on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by startScanning with a delay of searchDuration. When the window ends, stopScanning
     * hands the collected ready speakers to loadEntities unless the page is stopped.
     */
    private final Runnable scanStopRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            stopScanning();
        }
    };
    private Button refreshButton;
    private BaseScanner bleScanner;
    /**
     * Created in onCreate; every scanIntervalMs (2000 ms) it calls scanSpeakers until stopScanning
     * cancels its ticks.
     */
    private CountdownTimer scanTimer;
    /**
     * Name prefixes for generated titles, loaded from string resources in resetCounters and
     * matched against route names in countExisting.
     */
    public String musicFlowName;
    public String portableName;
    public String bridgeName;
    public String soundbarName;
    private long scanIntervalMs = 2000L;
    /**
     * Default length of one scan window; onStart replaces it with the stored preference before any
     * scan starts.
     */
    private long searchDuration = 10000L;
    /**
     * onDevicesFound keeps only devices whose raw RSSI is strictly above this value, so with the
     * default -100 a reading of -100 is dropped.
     */
    private int rssiLowerLimit = -100;
    /**
     * Set by onStop, goBack and switchToManualSetup and cleared in onStart. While true,
     * stopScanning does not start connecting, and connection results release the speaker rather
     * than list it.
     */
    private volatile boolean stopped = false;
    /**
     * True from loadEntities until processNextEntity finds nothing more to prepare or hits the
     * connection limit; onDeviceDisconnected continues the queue only while it is true.
     */
    private volatile boolean scanning = false;
    /**
     * Set by showSetupFragment. Like stopped, it makes later connection and characteristic results
     * stop adding to the list.
     */
    private volatile boolean inSubPage = false;
    private CategoryAdapter categoryAdapter;
    private SpeakerListAdapter2 candidateAdapter;
    private SpeakerListAdapter2 unsupportedAdapter;
    private ProgressWheel progressWheel;
    /**
     * Shared by reference with categoryAdapter. The candidate category stays at index 0, and the
     * unsupported category is inserted at or removed from index 1 as its list fills or empties.
     */
    private List<Category> categories = new ArrayList();
    /**
     * Holds devices that addSpeaker classifies as neither type 0 nor type 2, and unregistered
     * routes are taken out of it again.
     */
    private SetupDeviceList unsupportedList = new SetupDeviceList();
    private Category unsupportedCategory;
    /**
     * Comes from the fragment arguments or is rebuilt in each scan. It holds type 0 devices that
     * are not yet in deviceList, at most one per address.
     */
    private ArrayList<BleDeviceInfo> readySpeakers;
    /**
     * notReadySpeakers and legacySpeakers are only read in onStart, which feeds them to addSpeaker
     * and then clears them.
     */
    private ArrayList<BleDeviceInfo> notReadySpeakers;
    private ArrayList<BleDeviceInfo> legacySpeakers;
    /**
     * Read from preferences in onStart; when true, addSpeaker ignores every device that is not
     * type 0.
     */
    private boolean candidateOnly = false;
    /**
     * The four counters hold the highest number already used in a generated title for each group.
     * countExisting seeds them from existing route names and assignTitle pre-increments them.
     */
    public int portableCount = 0;
    public int musicFlowCount = 0;
    public int bridgeCount = 0;
    public int soundbarCount = 0;
    /**
     * FIFO queue of SetupDevices waiting for a session. processNextEntity removes entries from the
     * front as it tries them.
     */
    ArrayList<SetupDevice> pendingEntities = new ArrayList();
    /**
     * Number of entities holding a session. applyEntityResult raises it on success, loadEntities
     * recounts it, and processNextEntity stops opening sessions once it reaches 4.
     */
    private AtomicInteger connectingCount = new AtomicInteger(0);

    /**
     * Formats bytes as upper-case two-digit hex joined by colons, for example {0x0A, 0xFF} gives
     * "0A:FF". Null or empty input gives null.
     */
    private String toHexString(byte[] value)
    {
        if ((value != null) && (value.length > 0))
        {
            String hex = String.format("%02X", value[0]);
            for (int i = 1; i < value.length; i++) {
                hex = hex + ":" + String.format("%02X", value[i]);
            }
            return hex;
        }
        return null;
    }

    /**
     * Handles one connection result on the main thread. While the page is still listing, a success
     * counts the entity, marks it available and preferred, lists it sorted and schedules
     * sendCancel 300 ms later; a failure sends connect(true) and drops it. Either way the next
     * queued entity is then tried. Once stopped or in the sub page, the entity is released and
     * removed whatever the outcome. A null entity returns before the adapters are refreshed.
     */
    private void applyEntityResult(final SetupDevice entity, boolean success)
    {
        if (entity == null) {
            return;
        }
        if ((!stopped) && (!inSubPage))
        {
            if (success)
            {
                connectingCount.incrementAndGet();
                entity.setAvailable(true);
                entity.setPreferred(true);
                deviceList.addUnique(entity);
                deviceList.sortDevices();

                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        entity.sendCancel();
                    }
                }, 300L);
            }
            else
            {
                entity.sendConnect(true);
                deviceList.remove(entity);
            }
            // The next session is only prepared after this one reports, so queued speakers are
            // opened one after another, not all at once.
            processNextEntity();
        }
        else
        {
            // After the page has stopped or moved on, even a successful connection is undone so
            // the speaker is not left held by this page.
            entity.sendConnect(true);
            deviceList.remove(entity);
        }

        candidateAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * Only setup type 0 entities are prepared. A session is created with the inherited broadcast
     * listener, and the method returns true only if the entity is ready afterwards. A type 0
     * entity that is not ready is removed from deviceList. Null and other types return false and
     * stay in the list.
     */
    private boolean prepareEntity(SetupDevice entity)
    {
        if ((entity != null) && (entity.getSetupType() == 0))
        {
            entity.createSession(context, getBroadcastListener());
            if (entity.isReady()) {
                return true;
            }
            deviceList.remove(entity);
        }
        return false;
    }

    /**
     * Sorts a scanned device by its classification. Type 0 leaves the unsupported list; it is
     * either refreshed in deviceList or remembered in readySpeakers for the next loadEntities, and
     * null is returned. Type 2 is ignored, and so is every other type when candidateOnly is set.
     * Otherwise an existing candidate already seen on the network is returned as is. If not, the
     * candidate is dropped and the device is added to or updated in unsupportedList, which is then
     * returned.
     */
    private SetupDevice addSpeaker(BleDeviceInfo device)
    {
        int type = SetupDevice.classifyDevice(device);
        if (type == 0)
        {
            if (unsupportedList.removeByBle(device))
            {
                // hideUnsupportedCategory returns true only when it removed the section row and
                // notified that removal itself. The adapters are refreshed here only when the row
                // stays.
                if (!hideUnsupportedCategory())
                {
                    unsupportedAdapter.notifyDataSetChanged();
                    categoryAdapter.notifyDataSetChanged();
                }
            }
            if (deviceList.findByBle(device) == null)
            {
                boolean found = false;
                // readySpeakers is a plain list, so the address check keeps repeated
                // advertisements of one speaker from queueing it twice.
                for (BleDeviceInfo info : readySpeakers) {
                    if (info.getAddress().equals(device.getAddress()))
                    {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    readySpeakers.add(device);
                }
            }
            else
            {
                deviceList.addOrUpdateFromBle(device);
            }
            return null;
        }
        if (type == 2) {
            return null;
        }
        if (candidateOnly) {
            return null;
        }
        SetupDevice entity = deviceList.findByBle(device);
        if (entity != null)
        {
            if (entity.isNetworkSeen()) {
                return entity;
            }
            // Moving a device that has not been seen on the network out of the candidates keeps it
            // from appearing in both sections.
            if (deviceList.remove(entity))
            {
                candidateAdapter.notifyDataSetChanged();
                categoryAdapter.notifyDataSetChanged();
            }
        }
        Pair<SetupDevice, Boolean> result = unsupportedList.addOrUpdateFromBle(device);
        // Only when the pair's second value is true does the unsupported section get shown,
        // re-sorted and redrawn.
        if (result.second)
        {
            showUnsupportedCategory();
            unsupportedList.sortDevices();
            unsupportedAdapter.notifyDataSetChanged();
            categoryAdapter.notifyDataSetChanged();
        }
        return result.first;
    }

    /**
     * Titles only entities whose network rank is 0. Group 5 uses the portable name, 1 and 3 the
     * Music Flow name, 2 the soundbar name and 0 the bridge name, each followed by the group's
     * next number. For example, with portableCount at 2 after countExisting, the next portable
     * becomes "<portable name> 3". Any other group gets the plain Music Flow string with no
     * number.
     */
    private void assignTitle(SetupDevice entity)
    {
        if (entity.getNetworkRank() == 0)
        {
            int groupId = entity.getGroupId();
            if (groupId == 5) {
                entity.setModelName(portableName + " " + ++portableCount);
            } else if ((groupId == 1) || (groupId == 3)) {
                entity.setModelName(musicFlowName + " " + ++musicFlowCount);
            } else if (groupId == 2) {
                entity.setModelName(soundbarName + " " + ++soundbarCount);
            } else if (groupId == 0) {
                entity.setModelName(bridgeName + " " + ++bridgeCount);
            } else {
                entity.setModelName(getString(R.string.music_flow));
            }
        }
    }

    /**
     * Only Music Flow routes are handled. An unregistered route moves from the unsupported section
     * to the candidates and gets a generated title when the pair's second value is true. A
     * registered route is removed from the candidates instead. Null is returned for non-Music Flow
     * and registered routes.
     */
    private SetupDevice addRouteEntity(MusicFlowRoute route)
    {
        if (route.isMusicFlow())
        {
            if (!route.isRegistered())
            {
                if (unsupportedList.removeByRoute(route))
                {
                    if (!hideUnsupportedCategory())
                    {
                        unsupportedAdapter.notifyDataSetChanged();
                        categoryAdapter.notifyDataSetChanged();
                    }
                }
                Pair<SetupDevice, Boolean> result = deviceList.addOrUpdateFromRoute(route);
                if (result.second)
                {
                    assignTitle(result.first);
                    deviceList.sortDevices();
                    candidateAdapter.notifyDataSetChanged();
                    categoryAdapter.notifyDataSetChanged();
                }
                return result.first;
            }
            removeRoute(route);
        }
        return null;
    }

    /**
     * stopped is set before stopScanning so the scan end does not start connecting. Held speakers
     * are then sent connect(false), and the activity finishes with result code 801.
     */
    private void switchToManualSetup()
    {
        scanning = false;
        stopped = true;
        stopScanning();
        deviceList.sendConnectAll(false);
        mActivityReference.get().setResult(801);
        mActivityReference.get().finish();
    }

    /**
     * Tries queued entities in order, removing each one from the queue whether it prepares or not.
     * It returns as soon as one prepares, leaving scanning true until that entity's connection
     * result arrives. An empty queue, four sessions already counted, or a queue in which nothing
     * prepares all end the scan state and bring back the refresh button.
     */
    private void processNextEntity()
    {
        Iterator<SetupDevice> it = pendingEntities.iterator();
        // At most four speakers are connected at the same time
        if ((!it.hasNext()) || (connectingCount.get() >= 4))
        {
            scanning = false;
            setScanningUi(false);
            return;
        }
        while (it.hasNext())
        {
            SetupDevice entity = it.next();
            it.remove();
            if (prepareEntity(entity)) {
                return;
            }
        }
        scanning = false;
        setScanningUi(false);
    }

    /**
     * Inserts the unsupported section at index 1 only when its list has entries and the section is
     * not shown yet, and notifies that exact position. Returns true only when it inserted.
     */
    private boolean showUnsupportedCategory()
    {
        if ((!unsupportedList.isEmpty()) && (!categories.contains(unsupportedCategory)))
        {
            categories.add(1, unsupportedCategory);
            categoryAdapter.notifyItemInserted(1);
            return true;
        }
        return false;
    }

    /**
     * Removes the section only when its list is empty. notifyItemRemoved(1) relies on
     * showUnsupportedCategory having put the section at index 1 behind the fixed candidate
     * section.
     */
    private boolean hideUnsupportedCategory()
    {
        if ((unsupportedList.isEmpty()) && (categories.remove(unsupportedCategory)))
        {
            categoryAdapter.notifyItemRemoved(1);
            return true;
        }
        return false;
    }

    /**
     * inSubPage is set before the transaction, so GATT results arriving during the switch release
     * speakers. deviceList.removeUnavailable runs before ConnectSpeakersFragment replaces this
     * page in R.id.container; the available flag is toggled by tapping a connected item.
     */
    private void showSetupFragment()
    {
        inSubPage = true;
        deviceList.removeUnavailable();
        SetupProcessActivity activity = (SetupProcessActivity)mActivityReference.get();
        if (activity != null)
        {
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ConnectSpeakersFragment.newInstance(), ConnectSpeakersFragment.TAG).commit();
        }
    }

    /**
     * Same shutdown order as switchToManualSetup, but held speakers get connect(true).
     * onBackPressed is posted so it runs after the current key, click or Bluetooth callback
     * returns.
     */
    private void goBack()
    {
        scanning = false;
        stopped = true;
        stopScanning();
        deviceList.sendConnectAll(true);

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mActivityReference.get().onBackPressed();
            }
        });
    }

    /**
     * Reloads the name prefixes, zeroes the counters and lets countExisting raise each counter to
     * the highest number already used by a known route, so new titles continue after the existing
     * ones.
     */
    private void resetCounters()
    {
        musicFlowName = getString(R.string.music_flow);
        portableName = getString(R.string.music_flow_portable);
        bridgeName = getString(R.string.bridge);
        soundbarName = getString(R.string.music_flow_bar);
        portableCount = 0;
        musicFlowCount = 0;
        bridgeCount = 0;
        soundbarCount = 0;

        countExisting(musicFlowName);
        countExisting(portableName);
        countExisting(bridgeName);
        countExisting(soundbarName);
    }

    /**
     * The page cannot work without Bluetooth.
     */
    @Override
    public void onBluetoothStateChanged(int oldState, int newState)
    {
        // STATE_TURNING_OFF is included so cleanup starts before the adapter is fully off.
        if ((newState == BluetoothAdapter.STATE_TURNING_OFF) || (newState == BluetoothAdapter.STATE_OFF)) {
            goBack();
        }
    }

    @Override
    public void onNetworkStateChanged(NetworkInfo.State state) {}

    /**
     * Filters in the callback: RSSI above rssiLowerLimit, device type group 1, non-empty name and
     * address, and not already connected. The surviving list is captured and posted so addSpeaker
     * runs on the main thread. Nothing is posted once the page is stopped.
     */
    @Override
    public void onDevicesFound(DeviceListParcel parcelableList)
    {
        final ArrayList<BleDeviceInfo> candidates = new ArrayList();
        for (BleDeviceInfo device : parcelableList.getDevices()) {
            if ((device.getRawRssi().intValue() > rssiLowerLimit) && (device
                    .getDeviceType().getGroup() == 1) && (!TextUtils.isEmpty(device
                    .getName())) && (!TextUtils.isEmpty(device.getAddress())) && (!isDeviceConnected(device))) {
                candidates.add(device);
            }
        }
        if (!stopped) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    for (BleDeviceInfo device : candidates) {
                        addSpeaker(device);
                    }
                }
            });
        }
    }

    /**
     * Logs and posts the route; the Music Flow check runs again inside the posted task before
     * addRouteEntity is called.
     */
    protected void onRouteChanged(final MusicFlowRoute route)
    {
        log.logWithLevel("Update speaker route info: " + route.toString(), 1);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (route.isMusicFlow()) {
                    addRouteEntity(route);
                }
            }
        });
    }

    /**
     * Only during the listing step. A disconnected speaker loses its preferred flag and leaves the
     * list. If that empties the list while no scan is running, the page goes back. While scanning,
     * the queue moves on to the next entity.
     */
    @Override
    public void onDeviceDisconnected(final EzSetupGatt gatt)
    {
        if (SetupProcessActivity.isListingStep())
        {
            log.log("Gatt service disconnected : " + gatt.getDeviceName());
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SetupDevice entity = deviceList.findByDevice(gatt.getDevice());
                    if (entity != null)
                    {
                        entity.setPreferred(false);
                        deviceList.remove(entity);
                        candidateAdapter.notifyDataSetChanged();
                        if ((deviceList.isEmpty()) && (!scanning) && (getActivity() != null)) {
                            getActivity().onBackPressed();
                        }
                    }
                    if (scanning) {
                        processNextEntity();
                    }
                }
            });
        }
    }

    /**
     * On a successful read, the characteristic value is stored as a colon-separated hex alias and
     * the entity is re-added and re-sorted. Failed reads, unknown devices, and results after stop
     * or in the sub page are ignored.
     */
    @Override
    public void onCharacteristicReadResult(final EzSetupGatt gatt, final BluetoothGattCharacteristic characteristic, final boolean success)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                SetupDevice entity = deviceList.findByDevice(gatt.getDevice());
                if ((stopped) || (inSubPage) || (entity == null)) {
                    return;
                }
                if (success)
                {
                    String address = toHexString(characteristic.getValue());
                    entity.addAlias(address);
                    deviceList.addUnique(entity);
                    deviceList.sortDevices();
                    Log.d(TAG2, "Add Bluetooth address: " + address);
                }
            }
        });
    }

    /**
     * Ignored outside the listing step; otherwise the result is posted to applyEntityResult, which
     * does nothing when the device is not in deviceList.
     */
    @Override
    public void onConnectionChanged(final EzSetupGatt gatt, final boolean isConnected)
    {
        if (SetupProcessActivity.isListingStep()) {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    SetupDevice entity = deviceList.findByDevice(gatt.getDevice());
                    applyEntityResult(entity, isConnected);
                }
            });
        }
    }

    /**
     * Builds an animated help dialog for the entity's group: 1 (with its own frames when the
     * serial number equals "NP8340"), 2 or 5. Any other group returns without showing a dialog.
     * Closing the dialog restarts scanning when the scanner is not running.
     */
    protected void showSetupGuide(final SetupDevice entity)
    {
        View dialogView = View.inflate(context, R.layout.dialog_new_setup_button_guide, null);
        TextView descView = (TextView)dialogView.findViewById(R.id.description);
        final CenterAnimatedImageView imageView = (CenterAnimatedImageView)dialogView.findViewById(R.id.image);
        imageView.setDuration(750L);
        switch (entity.getGroupId())
        {
            case 1:
                if (entity.getSerialNumber().equals("NP8340"))
                {
                    imageView.setFrames(new int[] { R.drawable.wiz_info_smart_audio_bg_h3 }, new int[] { R.drawable.wiz_info_smart_audio_lighting_white_h3_02, R.drawable.wiz_info_smart_audio_bg_h3 }, true);
                }
                else
                {
                    imageView.setFrames(new int[] { R.drawable.wiz_info_smart_audio_bg }, new int[] { R.drawable.wiz_info_smart_audio_lighting_white_01, R.drawable.wiz_info_smart_audio_bg }, true);
                }
                descView.setText(expandIcons(getResources(), getString(R.string.power_guide_smart_audio_tip2)), TextView.BufferType.SPANNABLE);
                break;
            case 2:
                imageView.setFrames(new int[] { R.drawable.wiz_info_soundbar_wifi }, new int[] { R.drawable.wiz_info_soundbar_wifi, R.drawable.wiz_info_soundbar_lighting_white }, true);
                descView.setText(expandIcons(getResources(), getString(R.string.power_guide_soundbar_tip2)), TextView.BufferType.SPANNABLE);
                break;
            case 5:
                imageView.setFrames(new int[] { R.drawable.wiz_info_portable_audio_bg, R.drawable.wiz_info_portable_audio_lighting_power_white, R.drawable.wiz_info_portable_audio_lighting_play_normal }, new int[] { R.drawable.wiz_info_portable_audio_lighting_f_normal, R.drawable.wiz_info_portable_audio_lighting_f_white }, true);

                descView.setText(expandIcons(getResources(), getString(R.string.power_guide_portable_tip2)), TextView.BufferType.SPANNABLE);
                break;
            default:
                return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        getActivity().getLayoutInflater();
        dialog.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.setup_help))).setView(dialogView).setNegativeButton(R.string.close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                if (!isBleConnected()) {
                    startScanning();
                }
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Starts the connection phase: the scan state and spinner are switched on, and each
     * unconnected setup type 0 device without a matching entry is wrapped, queued and listed.
     * Existing sessions are then counted before processNextEntity opens the first new one.
     */
    protected void loadEntities(List<BleDeviceInfo> devices)
    {
        setScanningUi(true);
        scanning = true;

        // Sorting in place sets the queue order and also reorders the caller's list, which is
        // usually readySpeakers.
        Collections.sort(devices);
        for (BleDeviceInfo device : devices) {
            if (!isDeviceConnected(device))
            {
                SetupDevice entity = new SetupDevice(device);
                if ((entity.getSetupType() == 0) && (!deviceList.hasMatchingDevice(entity)))
                {
                    pendingEntities.add(entity);
                    deviceList.addUnique(entity);
                }
            }
        }
        deviceList.sortDevices();
        candidateAdapter.notifyDataSetChanged();
        categoryAdapter.notifyDataSetChanged();

        // The count is rebuilt from the list, so entities from an earlier pass that still hold
        // sessions count toward the limit of four.
        connectingCount.set(0);
        for (Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            SetupDevice entity = (SetupDevice)iterator.next();
            if (entity.hasSession()) {
                connectingCount.incrementAndGet();
            }
        }
        processNextEntity();
    }

    /**
     * Accessibility focus moves to whichever view is shown.
     */
    protected void setScanningUi(boolean scanning)
    {
        if (scanning)
        {
            refreshButton.setVisibility(View.GONE);
            progressWheel.setVisibility(View.VISIBLE);
            setAccessibilityFocus(progressWheel);
        }
        else
        {
            refreshButton.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.GONE);
            setAccessibilityFocus(refreshButton);
        }
    }

    /**
     * Returns whether the BLE scanner is currently scanning.
     */
    protected boolean isBleConnected()
    {
        return bleScanner.isScanning();
    }

    /**
     * Each run starts with fresh readySpeakers and pendingEntities, so devices queued by an
     * earlier run are dropped. Removing the pending stop before reposting it keeps a repeated
     * refresh from ending early: refreshing at 0 s and again at 4 s with a 10 000 ms window stops
     * at 14 s, not 10 s.
     */
    protected void startScanning()
    {
        log.log("Start scanning");

        fetchAllProductInfo();
        setScanningUi(true);

        readySpeakers = new ArrayList();
        pendingEntities = new ArrayList();

        scanTimer.reset();
        scanTimer.start();
        bleScanner.start();

        handler.removeCallbacks(scanStopRunnable);
        handler.postDelayed(scanStopRunnable, searchDuration);
    }

    /**
     * During the listing step, gatt is only told to process its next command when the page is
     * stopped or in the sub page; otherwise the ready device waits.
     */
    @Override
    public void onDeviceReady(EzSetupGatt gatt)
    {
        if (SetupProcessActivity.isListingStep())
        {
            log.log("Gatt service connected : " + gatt.getDeviceName());
            if (stopped) {
                gatt.processNextCommand();
            }
            if (inSubPage) {
                gatt.processNextCommand();
            }
        }
    }

    /**
     * Returns true and refreshes both adapters only when deviceList actually held an entry for the
     * route.
     */
    protected boolean removeRoute(MusicFlowRoute route)
    {
        if (deviceList.removeByRoute(route))
        {
            candidateAdapter.notifyDataSetChanged();
            categoryAdapter.notifyDataSetChanged();
            Log.d(TAG2, "Remove Entity: " + route.toString());
            return true;
        }
        return false;
    }

    /**
     * Reached from the stop timer, onStop, goBack and switchToManualSetup. It cancels timer ticks
     * and the scanner, and only while not stopped passes the gathered readySpeakers to
     * loadEntities to start connecting.
     */
    protected void stopScanning()
    {
        log.log("Stop scanning");

        scanTimer.cancelTicks();
        bleScanner.stop();
        if (!stopped) {
            loadEntities(readySpeakers);
        }
    }

    /**
     * The positive button leaves for manual setup through switchToManualSetup; cancel only closes
     * the dialog.
     */
    protected void showLegacyDialog()
    {
        getActivity().getLayoutInflater();
        new AlertDialog.Builder(context).setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.setup_help))).setMessage(R.string.new_setup_guide_for_legacy_setup).setPositiveButton(R.string.manual_setup, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switchToManualSetup();
                dialogInterface.dismiss();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                dialogInterface.dismiss();
            }
        }).show();
    }

    /**
     * Finds the highest number already used after the prefix in known route names. A name matches
     * when it starts with the prefix, its last space sits right after the prefix, and the rest is
     * numeric. With prefix "Speaker", "Speaker 3" gives 3, while "Speaker Room 3" is skipped
     * because its last space is at 12, not 7. Only a result above zero overwrites the counter
     * belonging to that prefix.
     */
    public void countExisting(String name)
    {
        int max = 0;
        for (MusicFlowRoute route : getMediaRouteMap().values())
        {
            String routeName = route.getDisplayName();
            if ((routeName.contains(name)) && (routeName.indexOf(name) == 0) && (routeName.lastIndexOf(" ") == name.length()))
            {
                String tail = routeName.substring(routeName.lastIndexOf(" ") + 1);
                if (DeviceUtils.isNumeric(tail))
                {
                    int num = Integer.parseInt(tail);
                    if (num > max) {
                        max = num;
                    }
                }
            }
        }
        if (max > 0)
        {
            if (name.equals(musicFlowName)) {
                musicFlowCount = max;
            } else if (name.equals(portableName)) {
                portableCount = max;
            } else if (name.equals(soundbarName)) {
                soundbarCount = max;
            } else if (name.equals(bridgeName)) {
                bridgeCount = max;
            }
        }
    }

    @Override
    protected int getMenuResId()
    {
        return R.menu.ab_setup;
    }

    /**
     * Request 543 with RESULT_OK stores the returned credentials and proceeds. Request 24
     * comes from the permission activity started by the next button; it rechecks security and
     * prompts for a password when one is needed. Any other code or result returns without
     * proceeding.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 543)
        {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            String ssid = data.getStringExtra("wireless_ssid");
            String password = data.getStringExtra("wireless_password");
            String security = data.getStringExtra("wireless_authentication_type");
            // Credentials are kept on inherited fields and in networkInfo so the following setup
            // page uses them without asking again.
            this.ssid = ssid;
            passphrase = password;
            savedSecurityType = security;
            networkInfo.setWirelessCredentials(ssid, password);
            passwordPrompted = true;
        }
        else
        {
            if ((requestCode != 24) || (resultCode != Activity.RESULT_OK)) {
                return;
            }
            String security = findNetworkSecurity();
            if (!TextUtils.isEmpty(security))
            {
                showPasswordDialog(ssid, security, false);
                return;
            }
        }
        showSetupFragment();
    }

    /**
     * Builds the scanner with this fragment as its callback and a timer whose ticks call
     * scanSpeakers, then reads the argument lists. It creates one adapter per device list. Only
     * the candidate category is added here; the unsupported one is added when it first gets
     * entries.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        context = getActivity();
        resetCounters();
        bleScanner = new PeriodicScanner(BluetoothAdapter.getDefaultAdapter(), this);
        scanTimer = new CountdownTimer(new CountdownTimer.TickListener()
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                scanSpeakers();
            }

            @Override
            public void onFinished() {}
        }, scanIntervalMs);

        Bundle args = getArguments();
        if (args != null)
        {
            readySpeakers = args.getParcelableArrayList(".arg.ezsetup.ready");
            notReadySpeakers = args.getParcelableArrayList(".arg.ezsetup.not_ready");
            legacySpeakers = args.getParcelableArrayList(".arg.ezsetup.legacy");
        }
        candidateAdapter = new SpeakerListAdapter2(context, deviceList);
        candidateAdapter.setHasStableIds(true);
        candidateAdapter.setItemClickListener(new BaseViewHolder.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                SetupDevice entity = (SetupDevice)deviceList.get(position);
                // Only entities that already hold a session can be toggled; the available flag
                // decides what removeUnavailable keeps when moving on.
                if (entity.hasSession())
                {
                    entity.setAvailable(!entity.isAvailable());
                    candidateAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
                SetupDevice entity = (SetupDevice)deviceList.get(position);
                entity.sendTestTone();
            }
        });
        unsupportedAdapter = new SpeakerListAdapter2(context, unsupportedList);
        unsupportedAdapter.setItemClickListener(new BaseViewHolder.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position) {}

            @Override
            public void onItemLongClick(View view, int position)
            {
                // Long press on an unsupported device: setup type 1 opens the button guide, type 3
                // the legacy dialog, and other types do nothing.
                SetupDevice entity = (SetupDevice)unsupportedList.get(position);
                int setupType = entity.getSetupType();
                if (setupType == 1) {
                    showSetupGuide(entity);
                } else if (setupType == 3) {
                    showLegacyDialog();
                }
            }
        });
        Category category = new Category(getString(R.string.new_setup_candidate), deviceList, candidateAdapter, 0);
        unsupportedCategory = new Category(getString(R.string.new_setup_unsupport), unsupportedList, unsupportedAdapter, 1);

        categories.add(0, category);
        categoryAdapter = new CategoryAdapter(context, categories);
    }

    /**
     * Inflates the page, with one outer list of categories whose rows each hold their own inner
     * list. It also wires refresh, back, next and the overflow menu, and catches the Back key. The
     * item animator is disabled, so repeated notifyDataSetChanged calls redraw without animation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState)
    {
        View rootView = inflater.inflate(R.layout.fragment_new_setup_connect_speakers, container, false);

        TextView titleView = (TextView)rootView.findViewById(android.R.id.title);
        titleView.setText(R.string.new_setup_search_title);
        titleView.setContentDescription(getString(R.string.new_setup_search_title) + ", " + getString(R.string.label_title) + "1");

        progressWheel = ((ProgressWheel)rootView.findViewById(R.id.dialog_progress_wheel));

        RecyclerView listView = (RecyclerView)rootView.findViewById(android.R.id.list);
        listView.setAdapter(categoryAdapter);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setHasFixedSize(false);
        listView.setItemAnimator(null);
        listView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        refreshButton = ((Button)rootView.findViewById(R.id.refresh_button));
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Refresh drops entries that have expired by the current time and recounts title
                // numbers before a new scan starts.
                long now = new Date().getTime();
                if (deviceList.removeExpired(now)) {
                    candidateAdapter.notifyDataSetChanged();
                }
                if (unsupportedList.removeExpired(now)) {
                    unsupportedAdapter.notifyDataSetChanged();
                }
                categoryAdapter.notifyDataSetChanged();
                resetCounters();
                startScanning();
            }
        });
        ImageButton menuButton = (ImageButton)rootView.findViewById(R.id.overflow_menu);
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(this);

        Button goBackButton = (Button)rootView.findViewById(R.id.btn_bottom_left);
        goBackButton.setText(R.string.setup_prev);
        goBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });
        Button goNextButton = (Button)rootView.findViewById(R.id.btn_bottom_right);
        goNextButton.setText(R.string.setup_next);
        goNextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    // Next needs at least one available entity. After the Wi-Fi checks, a location
                    // permission leads either straight to the setup page or to a password prompt
                    // when the network has security. Without location permission,
                    // PermissionActivity is started with request 24, which onActivityResult
                    // handles.
                    if (deviceList.hasAvailable())
                    {
                        WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService("wifi");
                        // Setup continues only when Wi-Fi is enabled (or no manager is available)
                        // and the active network is Wi-Fi; otherwise the user is prompted.
                        if (((wifiManager == null) || (wifiManager.isWifiEnabled())) && (DeviceUtils.getActiveNetworkType(getActivity()) == ConnectivityManager.TYPE_WIFI))
                        {
                            if (PermissionUtils.hasLocationPermission(getContext()))
                            {
                                String security = findNetworkSecurity();
                                if (TextUtils.isEmpty(security)) {
                                    showSetupFragment();
                                } else {
                                    showPasswordDialog(ssid, security, false);
                                }
                            }
                            else if (!PermissionUtils.storageAllowed)
                            {
                                startActivityForResult(new Intent(getActivity(), PermissionActivity.class), 24);
                            }
                        }
                        else {
                            checkWifiAndPrompt();
                        }
                    }
                    else {
                        toastMessage(R.string.new_setup_select_products);
                    }
                }
            }
        });
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Back goes through goBack so scanning stops and speakers are released.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    goBack();
                    return true;
                }
                return false;
            }
        });
        DeviceUtils.setHidden(rootView.findViewById(R.id.root_layout));

        return rootView;
    }

    /**
     * Manual setup leaves the wizard. Close is only reported as handled here, and every other item
     * is left unhandled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        if (menuItem.getItemId() == R.id.manual_setup)
        {
            switchToManualSetup();
            return true;
        }
        return menuItem.getItemId() == R.id.action_close;
    }

    /**
     * Product info is requested before the route is processed; updateSpeakerList reruns the route
     * handling once the info arrives.
     */
    @Override
    public void onRouteAdded(MusicFlowRoute route)
    {
        fetchProductInfo(route.getUuid(), route);
        onRouteChanged(route);
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {}

    /**
     * Clears stopped, marks the listing step and loads the preference overrides. If Bluetooth is
     * off the page goes back. With ready speakers passed in, held speakers are released and the
     * list cleared, the ready ones are connected, and not-ready and legacy devices are sorted in
     * with addSpeaker. With nothing passed in and nothing available, a fresh scan starts.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        stopped = false;
        SetupProcessActivity.setListingStep();
        networkInfo.reset();
        fetchAllProductInfo();
        broadcastDeviceList();

        candidateOnly = mPreferences.getBoolean(".ezsetup.show.candidate_only", false);
        rssiLowerLimit = mPreferences.getInt(".ezsetup.rssi_lower_limit", -100);
        searchDuration = mPreferences.getLong(".ezsetup.search_duration", 10000L);
        EzSetupGatt.framingEnabled = mPreferences.getBoolean(".ezsetup.apply.packet_protocol", true);
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            mActivityReference.get().onBackPressed();
        }
        else if ((readySpeakers != null) && (!readySpeakers.isEmpty()))
        {
            deviceList.sendConnectAll(false);
            deviceList.clear();
            setScanningUi(true);
            if (!stopped) {
                loadEntities(readySpeakers);
            }
            for (BleDeviceInfo device : notReadySpeakers) {
                if (!isDeviceConnected(device)) {
                    addSpeaker(device);
                }
            }
            for (BleDeviceInfo device : legacySpeakers) {
                if (!isDeviceConnected(device)) {
                    addSpeaker(device);
                }
            }
            // Clearing the argument lists sends a later onStart to the scan branch instead of
            // reusing the same devices.
            readySpeakers.clear();
            notReadySpeakers.clear();
            legacySpeakers.clear();
        }
        else if (!deviceList.hasAvailable())
        {
            startScanning();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // stopped is set before stopScanning so that leaving the page does not start the
        // connection queue.
        stopped = true;
        stopScanning();
    }

    @Override
    protected synchronized void updateSpeakerList(UUID uuid, InetSocketAddress address, ProductInfoResponse model)
    {
        super.updateSpeakerList(uuid, address, model);
        // A successful answer for an unregistered product sends the route through onRouteChanged
        // again, so it can enter the candidate list.
        if ((model.isResultOk()) && (!model.isRegistered()))
        {
            MusicFlowRoute route = getMediaRouteMap().get(uuid);
            if (route != null) {
                onRouteChanged(route);
            }
        }
    }

    /**
     * The three lists travel as Parcelable arguments under the keys onCreate reads back.
     */
    public static EzSetupSearchFragment newInstance(ArrayList<BleDeviceInfo> readySpeakers, ArrayList<BleDeviceInfo> notReadySpeakers, ArrayList<BleDeviceInfo> legacySpeakers)
    {
        EzSetupSearchFragment fragment = new EzSetupSearchFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(".arg.ezsetup.ready", readySpeakers);
        args.putParcelableArrayList(".arg.ezsetup.not_ready", notReadySpeakers);
        args.putParcelableArrayList(".arg.ezsetup.legacy", legacySpeakers);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * One section of the outer list: a header title, the device list, the inner adapter drawing
     * it, and a type (0 for candidates, 1 for unsupported).
     */
    private class Category
    {
        String title;
        SetupDeviceList entities;
        SetupItemAdapter adapter;
        int type;

        public Category(String title, SetupDeviceList entities, SetupItemAdapter adapter, int type)
        {
            this.title = title;
            this.entities = entities;
            this.adapter = adapter;
            this.type = type;
        }
    }

    /**
     * Each row of the outer list pairs a header with a nested RecyclerView.
     */
    private class CategoryViewHolder
            extends RecyclerView.ViewHolder
    {
        TextView title;
        RecyclerView list;

        public CategoryViewHolder(View v)
        {
            super(v);
            title = ((TextView)v.findViewById(R.id.title));
            list = ((RecyclerView)v.findViewById(android.R.id.list));
            DeviceUtils.setHidden(v.findViewById(R.id.item_layout));
        }
    }

    /**
     * Outer adapter over the fragment's own categories list, so insertions and removals made by
     * the show and hide helpers appear once the matching notify call runs.
     */
    private class CategoryAdapter
            extends RecyclerView.Adapter
    {
        Context context;
        List<Category> categories;

        public CategoryAdapter(Context context, List<Category> categories)
        {
            this.context = context;
            this.categories = categories;
        }

        public CategoryViewHolder newCategoryViewHolder(ViewGroup parent, int viewType)
        {
            return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_new_setup_category, parent, false));
        }

        /**
         * A new LinearLayoutManager is set on every bind, along with the category's inner adapter,
         * so a recycled row shows the right section.
         */
        public void bindCategory(CategoryViewHolder holder, int position)
        {
            Category category = categories.get(position);

            holder.title.setText(category.title);
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.setup_title_text));
            holder.list.setAdapter(category.adapter);
            holder.list.setLayoutManager(new LinearLayoutManager(context));
            holder.list.setHasFixedSize(false);
        }

        @Override
        public int getItemCount()
        {
            return categories.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindCategory((CategoryViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return newCategoryViewHolder(parent, viewType);
        }
    }
}
