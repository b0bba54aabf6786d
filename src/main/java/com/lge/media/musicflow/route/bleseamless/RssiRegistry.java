/*
 * Keeps one RssiFilter per device address and feeds each scan result into it; takeUpdatedDevices
 * returns the devices whose filters received samples since the previous call.
 */
package com.lge.media.musicflow.route.bleseamless;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RssiRegistry {
    private static final String TAG = "c";
    private Map<String, RssiFilter> filters;

    public RssiRegistry() {
        filters = new HashMap<String, RssiFilter>();
    }

    public synchronized Collection<BleDeviceInfo> takeUpdatedDevices() {
        Map<String, RssiFilter> newFilters = new HashMap<String, RssiFilter>();
        ArrayList<BleDeviceInfo> updated = new ArrayList<BleDeviceInfo>();
        synchronized (filters) {
            // Each filter is refreshed before hasSamples is read, so a filter whose samples all
            // aged out is dropped from the rebuilt map; the filters that remain are disabled until
            // updateDevice adds a sample.
            for (String address : filters.keySet()) {
                RssiFilter filter = filters.get(address);
                if (filter.isEnabled()) {
                    filter.refreshEstimate();
                    updated.add(filter.getDevice());
                }
                if (filter.hasSamples()) {
                    filter.setEnabled(false);
                    newFilters.put(address, filter);
                }
            }
            filters = newFilters;
        }
        return updated;
    }

    public synchronized void updateDevice(BleDeviceInfo device) {
        // The first BleDeviceInfo seen for an address stays the tracked object; later results only
        // add a reading and copy their scan record onto it.
        if (filters.containsKey(device.getAddress())) {
            RssiFilter filter = filters.get(device.getAddress());
            filter.recordRssi(device.getRssi());
            filter.getDevice().setScanRecord(device.getScanRecord());
        } else {
            filters.put(device.getAddress(), new RssiFilter(device));
        }
    }
}
