// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Describes one route of a provider. The id is the provider's own id; the router makes it unique
 * by putting the provider's component name in front.
 */
public final class MediaRouteDescriptor {

    /**
     * Unlike the support library, whose descriptor keeps its values in a bundle and offers
     * asBundle, fromBundle, isEnabled and more fields, this stub holds only these values in plain
     * fields.
     */
    private final String mId;
    private final String mName;
    private final String mDescription;
    private final List<IntentFilter> mControlFilters;
    private final int mPlaybackType;
    private final int mPlaybackStream;
    private final int mVolumeHandling;
    private final int mVolume;
    private final int mVolumeMax;
    private final Bundle mExtras;

    private MediaRouteDescriptor(Builder b) {
        mId = b.mId;
        mName = b.mName;
        mDescription = b.mDescription;
        mControlFilters = Collections.unmodifiableList(new ArrayList<>(b.mControlFilters));
        mPlaybackType = b.mPlaybackType;
        mPlaybackStream = b.mPlaybackStream;
        mVolumeHandling = b.mVolumeHandling;
        mVolume = b.mVolume;
        mVolumeMax = b.mVolumeMax;
        mExtras = b.mExtras;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<IntentFilter> getControlFilters() {
        return mControlFilters;
    }

    public int getPlaybackType() {
        return mPlaybackType;
    }

    public int getPlaybackStream() {
        return mPlaybackStream;
    }

    public int getVolumeHandling() {
        return mVolumeHandling;
    }

    public int getVolume() {
        return mVolume;
    }

    public int getVolumeMax() {
        return mVolumeMax;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    @Override
    public String toString() {
        return "MediaRouteDescriptor{ id=" + mId + ", name=" + mName
                + ", playbackType=" + mPlaybackType + ", volume=" + mVolume + "/" + mVolumeMax
                + " }";
    }

    public static final class Builder {
        private final String mId;
        private final String mName;
        private String mDescription;
        private final ArrayList<IntentFilter> mControlFilters = new ArrayList<>();
        private int mPlaybackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
        private int mPlaybackStream = -1;
        private int mVolumeHandling = MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED;
        private int mVolume;
        private int mVolumeMax;
        private Bundle mExtras;

        public Builder(String id, String name) {
            if (id == null) {
                throw new IllegalArgumentException("id must not be null");
            }
            mId = id;
            mName = name;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder addControlFilters(Collection<IntentFilter> filters) {
            if (filters == null) {
                throw new IllegalArgumentException("filters must not be null");
            }
            for (IntentFilter filter : filters) {
                if (filter == null) {
                    throw new IllegalArgumentException("filter must not be null");
                }
                if (!mControlFilters.contains(filter)) {
                    mControlFilters.add(filter);
                }
            }
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            mPlaybackType = playbackType;
            return this;
        }

        public Builder setPlaybackStream(int playbackStream) {
            mPlaybackStream = playbackStream;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            mVolumeHandling = volumeHandling;
            return this;
        }

        public Builder setVolume(int volume) {
            mVolume = volume;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            mVolumeMax = volumeMax;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public MediaRouteDescriptor build() {
            return new MediaRouteDescriptor(this);
        }
    }
}
