/*
 * Holds one speaker's state for the speaker screens and passes it between components by Parcel. It
 * is filled from a route through updateFromDevice, from a product reply through
 * updateFromResponse, or as a placeholder TX-master group entry; the two update methods set
 * different field sets and leave the rest as they were. Only part of the fields travel through
 * writeToParcel, and the Parcel constructor must read them in exactly the same order and types.
 * Equality and hashing go by deviceUuid alone.
 */
package com.lge.media.musicflow.speaker;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.volume.VolumeConverter;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * The SpeakerInfo2 object is used to store data for a particular speaker.
 */
public class SpeakerInfo2 implements Parcelable, Serializable {
    public boolean checked = false;
    public boolean pending;
    public boolean busy;
    public int priority;
    public int sortOrder;
    public String name;
    public String statusText = "";
    public String extraInfo = "";
    public String subtitle = "";
    public String modelName;
    public String bluetoothAddress = "";
    public UUID deviceUuid;
    public ProductInfoResponse.Role role;
    public InetSocketAddress address;
    public int groupId;
    public int channel;
    public int iconRes;
    /**
     * Defaults to PAUSE's code, 1.
     */
    public int playState = PlaybackState.PAUSE.code;
    public int functionType;
    public int groupColor;
    public int networkType;
    public int modelType;
    public int volume;
    public int[] functionList;
    public boolean mute = false;
    public boolean ledEnabled = false;
    public boolean demoMode;
    public boolean enabled = false;
    public int modelNumber;
    public boolean reconnecting = false;
    /**
     * Speaker list state: TX master row selected, slave swiped out of its group, grouping not
     * offered, and what the speaker plays (title, artist, album art, radio, cp type and format).
     */
    public boolean txSelected = false;
    public boolean removed = false;
    public boolean groupingUnavailable = false;
    public String title;
    public String artist;
    public String albumArt;
    public boolean radio = false;
    public int cpType;
    public int format;


    /**
     * Builds a placeholder group entry with a fresh random id and TX_MASTER role, using groupType
     * as its function; name and iconRes are set only for the four group types checked below,
     * otherwise they stay null and 0.
     */
    public SpeakerInfo2(int groupId, int groupType, Context context) {
        this.deviceUuid = UUID.randomUUID();
        this.groupId = groupId;
        this.role = ProductInfoResponse.Role.TX_MASTER;
        this.functionType = groupType;
        if (groupType == SourceType.BLURAY.id) {
            this.name = context.getResources().getString(R.string.bluray_disc_player);
            this.iconRes = ProductModel.indexOfNameRes(R.string.bluray_disc_player);
        } else if (groupType == SourceType.HOME_THEATER.id) {
            this.name = context.getResources().getString(R.string.bluray_disc_home_theater_system);
            this.iconRes = ProductModel.indexOfNameRes(R.string.bluray_disc_home_theater_system);
        } else if (groupType == SourceType.SOUND_PLATE.id) {
            this.name = context.getResources().getString(R.string.sound_plate);
            this.iconRes = ProductModel.indexOfNameRes(R.string.sound_plate);
        } else if (groupType == SourceType.SOUND_BAR.id) {
            this.name = context.getResources().getString(R.string.sound_bar);
            this.iconRes = ProductModel.indexOfNameRes(R.string.sound_bar);
        }
    }

    public SpeakerInfo2(UUID deviceId, MusicFlowRoute mediaRoute) {
        this.updateFromDevice(deviceId, mediaRoute);
    }

    /**
     * Overwrites the product fields from a reply and clears reconnecting; deviceUuid and address
     * are left unchanged, and volume goes through VolumeConverter rather than being copied.
     */
    public void updateFromResponse(ProductInfoResponse product) {
        ProductInfoResponse.Info productInfoData = product.getProductInfo();
        this.name = productInfoData.name;
        this.iconRes = productInfoData.icon;
        this.functionList = productInfoData.functionlist;
        this.functionType = productInfoData.function;
        this.groupId = productInfoData.groupid;
        this.role = product.getRole();
        this.bluetoothAddress = product.getBluetoothAddress();
        this.groupColor = productInfoData.groupcolor;
        this.networkType = product.getNetworkType();
        this.ledEnabled = productInfoData.ledset;
        this.modelType = product.getModelType();
        this.volume = VolumeConverter.convert(productInfoData.vol);
        this.channel = productInfoData.channel;
        this.demoMode = productInfoData.demo;
        this.modelName = product.getModelName();
        this.mute = productInfoData.mute;
        this.reconnecting = false;
        this.modelNumber = product.getModelNumber();
    }

    public SpeakerInfo2(UUID deviceUuid, ProductInfoResponse productInfo, InetSocketAddress address) {
        this.deviceUuid = deviceUuid;
        this.address = address;
        updateFromResponse(productInfo);
    }

    /**
     * Copies identity, group, volume, mute, channel, address, role and model number from the
     * route; icon, function and function list are not touched, so they keep earlier values.
     */
    public void updateFromDevice(UUID deviceUuid, MusicFlowRoute route) {
        this.deviceUuid = deviceUuid;
        this.name = route.getDisplayName();
        this.modelName = route.getModelName();
        this.modelType = route.getModelType();
        this.groupId = route.getGroupId();
        this.volume = route.getVolume();
        this.mute = route.isMute();
        this.channel = route.getChannel();
        this.address = route.getSocketAddress();
        this.role = route.getRole();
        this.modelNumber = route.getModelNumber();
    }

    public static final Parcelable.Creator<SpeakerInfo2> CREATOR
            = new Parcelable.Creator<SpeakerInfo2>() {
        public SpeakerInfo2 createFromParcel(Parcel in) {
            return new SpeakerInfo2(in);
        }

        public SpeakerInfo2[] newArray(int size) {
            return new SpeakerInfo2[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them; changing one side without the other
     * misaligns every later field. Fields not parcelled, such as title, statusText or
     * bluetoothAddress, come back with their defaults.
     */
    public SpeakerInfo2(Parcel in) {
        address = (InetSocketAddress) in.readSerializable();
        deviceUuid = UUID.fromString(in.readString());
        name = in.readString();
        iconRes = in.readInt();
        // createIntArray gives null when a null array was written, so a missing function list
        // survives the round trip.
        functionList = in.createIntArray();
        checked = in.readInt() == 1;
        groupId = in.readInt();
        // Role travels by enum name, so role must be non-null when writing and the name must match
        // a constant when reading.
        role = ProductInfoResponse.Role.valueOf(in.readString());
        functionType = in.readInt();
        groupColor = in.readInt();
        networkType = in.readInt();
        ledEnabled = in.readInt() == 1;
        modelType = in.readInt();
        volume = in.readInt();
        channel = in.readInt();
        demoMode = in.readInt() == 1;
        modelName = in.readString();
        mute = in.readInt() == 1;
        modelNumber = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as 1 or 0 ints; deviceUuid must be non-null because its string form
        // is written.
        dest.writeSerializable(address);
        dest.writeString(deviceUuid.toString());
        dest.writeString(name);
        dest.writeInt(iconRes);
        dest.writeIntArray(functionList);
        dest.writeInt(checked ? 1 : 0);
        dest.writeInt(groupId);
        dest.writeString(role.name());
        dest.writeInt(functionType);
        dest.writeInt(groupColor);
        dest.writeInt(networkType);
        dest.writeInt(ledEnabled ? 1 : 0);
        dest.writeInt(modelType);
        dest.writeInt(volume);
        dest.writeInt(channel);
        dest.writeInt(demoMode ? 1 : 0);
        dest.writeString(modelName);
        dest.writeInt(mute ? 1 : 0);
        dest.writeInt(modelNumber);
    }

    /**
     * Entries are the same speaker when their device ids match, so a parcelled copy equals the
     * entry it was made from.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpeakerInfo2)) {
            return false;
        }
        SpeakerInfo2 other = (SpeakerInfo2) o;
        return deviceUuid != null ? deviceUuid.equals(other.deviceUuid) : other.deviceUuid == null;
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals so equal entries hash alike; a null id hashes to 0.
        return deviceUuid != null ? deviceUuid.hashCode() : 0;
    }
}
