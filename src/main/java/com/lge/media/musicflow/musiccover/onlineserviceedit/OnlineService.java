/*
 * A parcelable record for one row of the editable streaming-service list: package name, display
 * name, icon resource, and the checked, local and "_c4a" flags. The public constructor builds a
 * record from values, and the private one rebuilds it from a parcel. writeToParcel writes the
 * fields in the order the parcel constructor reads them, so the two must change together. The
 * nested ServiceProvider enum ties each provider's display-name string resource to a list icon, a
 * cover drawable and a cast-support flag. Its static lookups match a name case-insensitively and
 * fall back to the default album-art drawable.
 */
package com.lge.media.musicflow.musiccover.onlineserviceedit;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.media.musicflow.R;

public final class OnlineService implements Parcelable {

    /**
     * Parcelable factory; createFromParcel delegates to the private parcel constructor, which
     * reads the fields in writeToParcel's order.
     */
    public static final Creator<OnlineService> CREATOR = new Creator() {
        public OnlineService createFromParcel(Parcel in) {
            return new OnlineService(in);
        }

        public OnlineService[] newArray(int size) {
            return new OnlineService[size];
        }
    };
    public String packageName;
    public String name;
    public int iconResId;
    public boolean checked;
    public boolean local;
    /**
     * Set from the name suffix by the public constructor; a parceled copy restores the stored
     * value instead of recomputing it.
     */
    public boolean isC4a;
    /**
     * isUnchanged reports true while this is 0. Neither constructor assigns it, and it is not
     * written to the parcel, so a copy read back always starts at 0.
     */
    public int state = 0;

    /**
     * Booleans travel as ints, and only the value 1 reads back as true. The read order must stay
     * identical to writeToParcel or the fields shift into each other.
     */
    private OnlineService(Parcel source) {
        this.packageName = source.readString();
        this.name = source.readString();
        this.iconResId = source.readInt();
        this.checked = source.readInt() == 1;
        this.local = source.readInt() == 1;
        this.isC4a = source.readInt() == 1;
    }

    public OnlineService(String packageName, String name, boolean checked, boolean isLocal) {
        this.packageName = packageName;
        this.name = name;
        this.checked = checked;
        this.local = isLocal;
        // A null name yields false instead of throwing. For example, "Radio_c4a" gives true and
        // "Radio" gives false.
        this.isC4a = name != null && name.endsWith("_c4a");
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Zero means no icon was assigned, and the public constructor never sets one. Callers
     * therefore get the default album-art drawable rather than an invalid resource id.
     */
    public int getIconResId() {
        if (this.iconResId == 0) {
            return R.drawable.ic_album_art_default;
        }
        return this.iconResId;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public int describeContents() {
        return 0;
    }

    public boolean isLocal() {
        return this.local;
    }

    public boolean isC4a() {
        return this.isC4a;
    }

    public boolean isUnchanged() {
        return this.state == 0;
    }

    public String toString() {
        return "Name: " + this.name + ", Icon: " + this.iconResId + ", IsChecked: " + this.checked;
    }

    /**
     * The write order must match the parcel constructor's read order. The state field is
     * deliberately not part of the parcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.packageName);
        dest.writeString(this.name);
        dest.writeInt(this.iconResId);
        dest.writeInt(this.checked ? 1 : 0);
        dest.writeInt(this.local ? 1 : 0);
        dest.writeInt(this.isC4a ? 1 : 0);
    }

    /**
     * Each constant holds a list icon, a cover drawable, whether the provider supports casting,
     * and its display-name string resource. Lookups compare against the localized string, so
     * matching depends on the current resources.
     */
    public enum ServiceProvider {
        DEEZER(R.drawable.ic_cover_cp_deezer, R.drawable.set_online_service_cp_deezer, true, R.string.deezer),
        IHEARTRADIO(R.drawable.ic_cover_cp_iheart, R.drawable.set_online_service_cp_iheart, true, R.string.iheartradio),
        RHAPSODY(R.drawable.ic_cover_cp_rhapsody, R.drawable.set_online_service_cp_rhapsody, true, R.string.rhapsody),
        NAPSTER(R.drawable.ic_cover_cp_napster, R.drawable.set_online_service_cp_napster, true, R.string.napster),
        TUNEIN(R.drawable.ic_cover_cp_tunein, R.drawable.set_online_service_cp_tunein, true, R.string.tunein),
        SPOTIFY(R.drawable.ic_cover_cp_spotify, R.drawable.global_streaming_spotify, true, R.string.spotify),
        JUKE(R.drawable.ic_cover_cp_juke, R.drawable.set_online_service_cp_juke, true, R.string.juke),
        GOOGLEPLAYMUSIC(R.drawable.ic_cover_cp_googleplaymusic, R.drawable.set_online_service_cp_googleplaymusic, false, R.string.google_play_music),
        PANDORA(R.drawable.ic_cover_cp_pandora, R.drawable.set_online_service_cp_pandora, false, R.string.pandora),
        RDIO(R.drawable.ic_cover_cp_rdio, R.drawable.set_online_service_cp_rdio, false, R.string.rdio),
        SONGZA(R.drawable.ic_album_art_default, R.drawable.ic_album_art_default, false, R.string.songza),
        BUGSMUSIC(R.drawable.ic_cover_cp_bugs, R.drawable.set_online_service_cp_bugs, false, R.string.bugs_music),
        NPRONE(R.drawable.ic_cover_cp_npr, R.drawable.set_online_service_cp_npr, false, R.string.npr_one),
        BEYONDPOD(R.drawable.ic_cover_cp_beyondpod, R.drawable.set_online_service_cp_beyondpod, false, R.string.beyond_pod),
        MUSIXMATCH(R.drawable.ic_cover_cp_musicmatch, R.drawable.set_online_service_cp_musicmatch, false, R.string.musix_match),
        SOUNDTRACKER(R.drawable.ic_album_art_default, R.drawable.ic_album_art_default, false, R.string.sound_tracker),
        KKBOX(R.drawable.ic_cover_cp_kkbox, R.drawable.set_online_service_cp_kkbox, false, R.string.kkbox);

        public int iconResId;
        public int coverResId;
        public boolean castSupported;
        public int nameResId;

        ServiceProvider(int icon, int cover, boolean cast, int name) {
            this.iconResId = icon;
            this.coverResId = cover;
            this.castSupported = cast;
            this.nameResId = name;
        }

        /**
         * Resolves each constant's name through the given Resources and returns the first
         * case-insensitive match in declaration order. It returns null when none matches, and a
         * null name never matches.
         */
        public static ServiceProvider fromName(String name, Resources res) {
            ServiceProvider[] providers = values();
            int count = providers.length;

            for (int i = 0; i < count; ++i) {
                ServiceProvider provider = providers[i];
                if (provider.getName(res).equalsIgnoreCase(name)) {
                    return provider;
                }
            }

            return null;
        }

        /**
         * Both conditions must hold. A name that matches a constant declared with castSupported
         * false still returns false.
         */
        public static boolean isCastProvider(String serviceName, Context context) {
            ServiceProvider[] providers = values();
            int count = providers.length;

            for (int p = 0; p < count; ++p) {
                ServiceProvider provider = providers[p];
                String name = context.getResources().getString(provider.nameResId);
                if (provider.castSupported && name.equalsIgnoreCase(serviceName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Unlike isCastProvider, this ignores the cast flag, so any declared provider name
         * matches.
         */
        public static boolean matchesName(String serviceName, Context context) {
            ServiceProvider[] providers = values();
            int count = providers.length;

            for (int i = 0; i < count; ++i) {
                ServiceProvider provider = providers[i];
                String name = context.getResources().getString(provider.nameResId);
                if (name.equalsIgnoreCase(serviceName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the icon only for a cast-capable match. A non-cast match or no match gives the
         * default album-art drawable, so the result is never zero.
         */
        public static int getIconResIdForCast(String serviceName, Context context) {
            ServiceProvider[] providers = values();
            int count = providers.length;

            for (int i = 0; i < count; ++i) {
                ServiceProvider provider = providers[i];
                String name = context.getResources().getString(provider.nameResId);
                if (provider.castSupported && name.equalsIgnoreCase(serviceName)) {
                    return provider.iconResId;
                }
            }

            return R.drawable.ic_album_art_default;
        }

        /**
         * Same lookup as getIconResIdForCast without the cast filter, so any matching provider
         * returns its icon.
         */
        public static int getIconResIdForName(String serviceName, Context context) {
            ServiceProvider[] providers = values();
            int count = providers.length;

            for (int i = 0; i < count; ++i) {
                ServiceProvider provider = providers[i];
                String name = context.getResources().getString(provider.nameResId);
                if (name.equalsIgnoreCase(serviceName)) {
                    return provider.iconResId;
                }
            }

            return R.drawable.ic_album_art_default;
        }

        /**
         * Returns the cover drawable only for a cast-capable provider, otherwise the default
         * album-art drawable. Constants declared with the default art return it even when they
         * match.
         */
        public static int getCoverResIdForCast(String serviceName, Context context) {
            ServiceProvider[] providers = values();
            int count = providers.length;

            for (int i = 0; i < count; ++i) {
                ServiceProvider provider = providers[i];
                String name = context.getResources().getString(provider.nameResId);
                if (provider.castSupported && name.equalsIgnoreCase(serviceName)) {
                    return provider.coverResId;
                }
            }

            return R.drawable.ic_album_art_default;
        }

        /**
         * Cover lookup without the cast filter, used when the name is already known to match a
         * provider.
         */
        public static int getCoverResIdForName(String serviceName, Context context) {
            ServiceProvider[] providers = values();
            int count = providers.length;

            for (int i = 0; i < count; ++i) {
                ServiceProvider provider = providers[i];
                String name = context.getResources().getString(provider.nameResId);
                if (name.equalsIgnoreCase(serviceName)) {
                    return provider.coverResId;
                }
            }

            return R.drawable.ic_album_art_default;
        }

        public String getName(Resources res) {
            return res.getString(this.nameResId);
        }
    }
}
