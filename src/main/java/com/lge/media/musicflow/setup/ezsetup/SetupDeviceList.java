/*
 * Keeps the speakers found during setup as a raw list of SetupDevice entries, and merges BLE
 * sightings and network routes into one entry per speaker by matching aliases. The addOrUpdate and
 * refresh methods look a device up with the find methods, then create or update it. The remove
 * methods prune entries by identity, staleness or availability, and sortDevices orders them by
 * SetupDevice.compareRank. Methods that change the list, or walk it to act on devices, lock on the
 * list itself; the lookup and check methods take no lock of their own.
 */
package com.lge.media.musicflow.setup.ezsetup;

import android.bluetooth.BluetoothDevice;
import android.support.v4.util.Pair;

import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.bleseamless.BleDeviceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Elements are cast to SetupDevice throughout, so anything else stored here would fail on the
 * first walk.
 */
public class SetupDeviceList extends ArrayList {
    private static final String TAG = SetupDeviceList.class.getSimpleName();
    private volatile boolean active = false;
    private volatile boolean completed = false;

    public SetupDeviceList() {
        super();
    }

    /**
     * Starts a connection pass over the listed devices: active and not completed.
     */
    public void initialize() {
        // Marks the list active and not completed.
        active = true;
        completed = false;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * For each device in list order, the address is tried before the name, and the first device
     * whose alias matches either one wins. Matching is by suffix, after the identifier's first
     * character is dropped.
     */
    public SetupDevice findByDevice(BluetoothDevice deviceInfo) {
        for (Object obj : this) {
            SetupDevice device = (SetupDevice)obj;
            if (device.matchesAlias(deviceInfo.getAddress())) {
                return device;
            } else if (device.matchesAlias(deviceInfo.getName())) {
                return device;
            }
        }

        return null;
    }

    public SetupDevice findByBle(BleDeviceInfo deviceInfo) {
        for (Object obj : this) {
            SetupDevice device = (SetupDevice)obj;
            if (device.matchesAlias(deviceInfo.getAddress())) {
                return device;
            } else if (device.matchesAlias(deviceInfo.getName())) {
                return device;
            }
        }

        return null;
    }

    /**
     * Tries the BT address, then the UUID, then the friendly name for each device; the route's
     * UUID must be non-null.
     */
    public SetupDevice findByRoute(MusicFlowRoute route) {
        for (Object obj : this) {
            SetupDevice device = (SetupDevice)obj;
            if (device.matchesAlias(route.getBtAddress())) {
                return device;
            } else if (device.matchesAlias(route.getUuid().toString())) {
                return device;
            } else if (device.matchesAlias(route.getBtFriendlyName())) {
                return device;
            }
        }

        return null;
    }

    public void resetSessions(boolean force) {
        synchronized(this) {
            for (Object obj : this) {
                SetupDevice device = (SetupDevice)obj;
                // Without force, devices already seen on the network keep their session as it is.
                if (force || !device.isNetworkSeen()) {
                    device.resetSession();
                }
            }
        }
    }

    public boolean hasAvailable() {
        boolean result = false;
        for (Object obj : this) {
            SetupDevice device = (SetupDevice)obj;
            if (device.isAvailable()) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean allNetworkSeen() {
        // True for an empty list; devices marked unavailable never make it false.
        boolean result = true;

        for (Object obj : this) {
            SetupDevice device = (SetupDevice)obj;
            if (device.isAvailable() && !device.isNetworkSeen()) {
                result = false;
                break;
            }
        }

        return result;
    }

    public boolean removeExpired(long time) {
        boolean result = false;
        Iterator<SetupDevice> it = this.iterator();
        synchronized (this) {
            while (it.hasNext()) {
                SetupDevice setupDevice = it.next();
                // Flags are expired first, so in the same pass a device stale on both sides and
                // without a connected session is removed.
                setupDevice.expireStaleFlags(time);
                if (!setupDevice.isNetworkSeen() &&
                        !setupDevice.isBleSeen() &&
                        !setupDevice.hasSession()) {
                    it.remove();
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean hasMatchingDevice(SetupDevice other) {
        boolean result = false;

        for (Object obj : this) {
            SetupDevice device = (SetupDevice)obj;
            if (device.sharesAlias(other)) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public boolean add(Object object) {
        return addUnique((SetupDevice)object);
    }

    public Pair<SetupDevice, Boolean> addOrUpdateFromBle(BleDeviceInfo deviceInfo) {
        synchronized (this) {
            boolean addedToList = false;
            SetupDevice device = findByBle(deviceInfo);
            if (device == null) {
                addedToList = true;
                device = new SetupDevice(deviceInfo);
                // Bypasses addUnique, because findByBle has just found no device matching the
                // address or the name.
                super.add(device);
            } else {
                device.updateFromBle(deviceInfo);
            }

            // The Boolean is true only when a new device was created.
            return Pair.create(device, addedToList);
        }
    }

    public Pair<SetupDevice, Boolean> addOrUpdateFromRoute(MusicFlowRoute route) {
        synchronized (this) {
            boolean addedToList = false;
            SetupDevice device = findByRoute(route);
            if (device == null) {
                addedToList = true;
                device = new SetupDevice(route);
                super.add(device);
            } else {
                // The result of the update is dropped here; refreshFromRoute is the method that
                // reports it.
                device.updateFromNetwork(route);
            }

            return Pair.create(device, addedToList);
        }
    }

    public void sendConnectAll(boolean forceRetry) {
        synchronized (this) {
            for (Object obj : this) {
                SetupDevice device = (SetupDevice)obj;
                device.sendConnect(forceRetry);
            }
        }
    }

    public boolean hasDirectReady() {
        boolean result = false;
        for (Object obj : this) {
            SetupDevice device = (SetupDevice) obj;
            // A device counts as directly ready when it has rank 0 and is available.
            if ((device.getNetworkRank() == 0) && device.isAvailable()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public Pair<SetupDevice, Boolean> refreshFromRoute(MusicFlowRoute route) {
        boolean addedToList = false;
        synchronized (this) {
            SetupDevice device = findByRoute(route);
            if (device != null) {
                // Unlike addOrUpdateFromRoute, an unknown route is not added, and the pair then
                // holds null and false. For a known route, the Boolean says whether
                // updateFromNetwork changed anything.
                addedToList = device.updateFromNetwork(route);
            }
            return Pair.create(device, addedToList);
        }
    }

    public boolean removeByBle(BleDeviceInfo deviceInfo) {
        boolean result = false;

        synchronized (this) {
            SetupDevice device = findByBle(deviceInfo);
            if (device != null) {
                // remove compares with equals, which SetupDevice does not override, so this
                // removes that exact instance.
                result = remove(device);
            }
        }
        return result;
    }

    public void sortDevices() {
        synchronized (this) {
            // Uses compareTo, so the order is the one SetupDevice.compareRank gives.
            Collections.sort(this);
        }
    }

    public boolean removeByRoute(MusicFlowRoute route) {
        boolean result = false;
        synchronized (this) {
            SetupDevice device = findByRoute(route);
            if (device != null) {
                result = remove(device);
            }
        }

        return result;
    }

    public boolean removeUnavailable() {
        Iterator<SetupDevice> it = this.iterator();

        boolean result = false;
        synchronized (this) {
            while (it.hasNext()) {
                SetupDevice setupDevice = it.next();
                if (!setupDevice.isAvailable()) {
                    // Each unavailable device gets a forced connect call before it leaves the
                    // list.
                    setupDevice.sendConnect(true);
                    it.remove();
                    result = true;
                }
            }
        }

        return result;
    }

    public boolean addUnique(SetupDevice device) {
        synchronized (this) {
            // The check and the add happen under one lock, so a concurrent addUnique or
            // addOrUpdate cannot slip in between them.
            return hasMatchingDevice(device) ? false : super.add(device);
        }
    }
}
