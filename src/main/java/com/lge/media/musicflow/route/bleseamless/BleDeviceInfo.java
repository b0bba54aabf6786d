/*
 * Holds one scanned BLE device: its address and name, a raw RSSI, an RSSI adjusted by the speaker
 * model's compensation, a separately set signal strength, and a private copy of the scan record.
 * The speaker model is looked up from the device name both on construction and after unparcelling.
 * Sorting and toString use the signal strength, not either RSSI value. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.lge.media.musicflow.route.bleseamless;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class BleDeviceInfo implements Parcelable, Comparable {

    // Member fields
    private String address;
    private String name;
    /**
     * Raw RSSI plus the model's compensation when a model is known; otherwise equal to rawRssi.
     */
    private Integer rssi;
    private Integer rawRssi;
    /**
     * Stays 0.0 until setSignalStrength is called or a parcel supplies a value; compareRssi and
     * toString read this, not rssi.
     */
    private double signalStrength;
    private byte[] scanRecord;
    /**
     * Kept equal to scanRecord.length, or 0 when there is no record; writeToParcel uses it to
     * decide whether any bytes follow.
     */
    private int scanRecordLength;

    private SpeakerModel deviceType;

    public final static Creator<BleDeviceInfo> CREATOR = new Creator<BleDeviceInfo>() {
        public BleDeviceInfo createFromParcel(Parcel in) {
            return new BleDeviceInfo(in);
        }

        public BleDeviceInfo[] newArray(int size) {
            return new BleDeviceInfo[size];
        }
    };


    public BleDeviceInfo(final BluetoothDevice bluetoothDevice, final int rssi, final byte[] scanRecord) {
        this.address = bluetoothDevice.getAddress();
        this.name = bluetoothDevice.getName();

        // Both start as the unadjusted value even when a model is found below; only setDeviceType
        // or setRawRssi add the compensation.
        this.rawRssi = this.rssi = rssi;

        this.deviceType = SpeakerModel.fromName(this.name);

        if (scanRecord == null) {
            scanRecordLength = 0;
            this.scanRecord = null;
        } else {
            scanRecordLength = scanRecord.length;
            // Cloned so that later writes to the caller's array do not change this record.
            this.scanRecord = scanRecord.clone();
        }
    }

    protected BleDeviceInfo(final Parcel in) {
        this.address         = in.readString();
        this.name            = in.readString();
        this.rawRssi         = in.readInt();
        this.rssi            = in.readInt();
        this.signalStrength  = in.readDouble();

        // The model is not parcelled but rebuilt from the name, and rssi keeps its parcelled value
        // rather than being recomputed.
        this.deviceType = SpeakerModel.fromName(this.name);

        scanRecordLength = in.readInt();
        // A length of 0 means no bytes were written, so scanRecord stays null.
        if (scanRecordLength > 0) {
            scanRecord = new byte[scanRecordLength];
            in.readByteArray(scanRecord);
        }
    }

    /**
     * Compares the argument first, so the higher strength sorts ahead: this 2.0, other 5.0 gives a
     * positive result, and other comes first.
     */
    public int compareRssi(final BleDeviceInfo other) {
        return Double.compare(other.signalStrength, this.signalStrength);
    }

    @Override
    public int compareTo(Object  o) {
        // Sorts by descending signal strength; an argument that is not a BleDeviceInfo throws
        // ClassCastException.
        return this.compareRssi((BleDeviceInfo)o);
    }

    public String getAddress() {
        return address;
    }

    public void setSignalStrength(final double signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setRawRssi(final int rssi) {
        this.rawRssi = rssi;
        this.rssi = rssi;
        if( this.deviceType != null ) {
            // Example: a raw value of -70 with a compensation of 5 gives an rssi of -65.
            this.rssi = rssi + this.deviceType.getRssiCompensation();
        }
    }

    public void setDeviceType(SpeakerModel deviceType) {
        // A null model is ignored, so the previous model and rssi are kept.
        if( deviceType != null ) {
            this.deviceType = deviceType;
            this.rssi = this.rawRssi + this.deviceType.getRssiCompensation();
        }
    }

    public void setScanRecord(final byte[] scanRecord) {
        if (scanRecord == null) {
            scanRecordLength = 0;
            this.scanRecord = null;
        } else {
            scanRecordLength = scanRecord.length;
            this.scanRecord = scanRecord.clone();
        }
    }

    public String getName() {
        return name;
    }

    public Integer getRawRssi() {
        return rawRssi;
    }

    public Integer getRssi() {
        return rssi;
    }

    public int describeContents() {
        return 0;
    }

    public double getSignalStrength() {
        return signalStrength;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public SpeakerModel getDeviceType() {
        return this.deviceType;
    }

    public String toString() {
        // Locale.US keeps a dot as the decimal separator, giving for example "RSSI -63.5 dBm"
        // whatever the device locale.
        return String.format(Locale.US, "%s [%s], RSSI %.1f dBm", name, address, signalStrength);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeInt(this.rawRssi);
        dest.writeInt(this.rssi);
        dest.writeDouble(this.signalStrength);
        dest.writeInt(this.scanRecordLength);
        if (scanRecordLength > 0) {
            // writeByteArray also writes the array's own length, and the readByteArray call on the
            // reading side expects it to match scanRecordLength.
            dest.writeByteArray(this.scanRecord);
        }
    }
}
