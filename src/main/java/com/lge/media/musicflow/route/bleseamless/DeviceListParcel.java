/*
 * Carries a collection of BleDeviceInfo through a Parcel: writeToParcel writes it as a Parcelable
 * array, and CREATOR reads that array back into a new ArrayList.
 */
package com.lge.media.musicflow.route.bleseamless;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceListParcel implements Parcelable {

    private static final String TAG = "d";
    private Collection<BleDeviceInfo> devices;

    /**
     * Elements are created with this class's class loader and each one is cast back to
     * BleDeviceInfo.
     */
    private DeviceListParcel(Parcel in) {
        Parcelable[] readArray = in.readParcelableArray(getClass().getClassLoader());
        devices = new ArrayList<BleDeviceInfo>(readArray.length);
        for (int i = 0; i < readArray.length; i++) {
            devices.add((BleDeviceInfo) readArray[i]);
        }
    }

    /**
     * Keeps the caller's collection itself, not a copy, so later changes to it show up in
     * getDevices and writeToParcel.
     */
    public DeviceListParcel(Collection<BleDeviceInfo> devices) {
        synchronized (devices) {
            this.devices = devices;
        }
    }

    public Collection<BleDeviceInfo> getDevices() {
        return devices;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // toArray into a Parcelable array requires every element to be Parcelable, otherwise it
        // throws ArrayStoreException.
        Parcelable[] deviceArray = devices.toArray(new Parcelable[0]);
        dest.writeParcelableArray(deviceArray, flags);
    }

    public static final Creator<DeviceListParcel> CREATOR = new Creator<DeviceListParcel>() {

        @Override
        public DeviceListParcel createFromParcel(Parcel source) {
            return new DeviceListParcel(source);
        }

        @Override
        public DeviceListParcel[] newArray(int size) {
            return new DeviceListParcel[size];
        }
    };
}
