/*
 * Carries one speaker's setup data between components as a Parcelable. writeToParcel and the
 * Parcel constructor must keep the same field order: uuid as a string, then address as a
 * Serializable, then name, icon resource and type. CREATOR rebuilds instances through that
 * constructor.
 */
package com.lge.media.musicflow.speaker;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetSocketAddress;
import java.util.UUID;

/**
 * A speaker found or connected during setup: its id, socket address, the name and icon shown for
 * it, and its type (0 plays a test tone, 2 is a sound bar).
 */
public class SpeakerInfo implements Parcelable {
    public UUID uuid;
    public InetSocketAddress address;
    public String name;
    public int iconRes;
    public int type;

    public SpeakerInfo(UUID uuid, InetSocketAddress address, String name, int iconRes, int type) {
        this.uuid = uuid;
        this.address = address;
        this.name = name;
        this.iconRes = iconRes;
        this.type = type;
    }

    protected SpeakerInfo(Parcel in) {
        // UUID.fromString throws on text that is not a UUID, so the parcel must come from
        // writeToParcel.
        uuid = UUID.fromString(in.readString());
        address = (InetSocketAddress) in.readSerializable();
        name = in.readString();
        iconRes = in.readInt();
        type = in.readInt();
    }

    public static final Parcelable.Creator<SpeakerInfo> CREATOR = new Parcelable.Creator<SpeakerInfo>() {
        public SpeakerInfo createFromParcel(Parcel in) {
            return new SpeakerInfo(in);
        }

        public SpeakerInfo[] newArray(int size) {
            return new SpeakerInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // uuid must be non-null here because toString is called on it; name may be null, since
        // writeString accepts null.
        dest.writeString(uuid.toString());
        dest.writeSerializable(address);
        dest.writeString(name);
        dest.writeInt(iconRes);
        dest.writeInt(type);
    }

    @Override
    public String toString() {
        // For logs and debugging; null fields print as "null".
        return name + " (" + uuid + ", " + address + ", type " + type + ")";
    }
}
