// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

import android.os.Bundle;

/**
 * Playback state of a media item. The status lives in a bundle, so it can travel in messages
 * (asBundle / fromBundle). A position or duration that was never set reads as -1 (unknown).
 */
public final class MediaItemStatus {

    public static final int PLAYBACK_STATE_PENDING = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PAUSED = 2;
    public static final int PLAYBACK_STATE_BUFFERING = 3;
    public static final int PLAYBACK_STATE_FINISHED = 4;
    public static final int PLAYBACK_STATE_CANCELED = 5;
    public static final int PLAYBACK_STATE_INVALIDATED = 6;
    public static final int PLAYBACK_STATE_ERROR = 7;

    private static final String KEY_PLAYBACK_STATE = "playbackState";
    private static final String KEY_CONTENT_POSITION = "contentPosition";
    private static final String KEY_CONTENT_DURATION = "contentDuration";

    private final Bundle mBundle;

    private MediaItemStatus(Bundle bundle) {
        mBundle = bundle;
    }

    public int getPlaybackState() {
        return mBundle.getInt(KEY_PLAYBACK_STATE, PLAYBACK_STATE_ERROR);
    }

    public long getContentPosition() {
        return mBundle.getLong(KEY_CONTENT_POSITION, -1);
    }

    public long getContentDuration() {
        return mBundle.getLong(KEY_CONTENT_DURATION, -1);
    }

    public Bundle asBundle() {
        return mBundle;
    }

    /** Returns null for a null bundle. */
    public static MediaItemStatus fromBundle(Bundle bundle) {
        return bundle != null ? new MediaItemStatus(bundle) : null;
    }

    @Override
    public String toString() {
        return "MediaItemStatus{ playbackState=" + getPlaybackState()
                + ", contentPosition=" + getContentPosition()
                + ", contentDuration=" + getContentDuration() + " }";
    }

    public static final class Builder {
        private final Bundle mBundle = new Bundle();

        public Builder(int playbackState) {
            mBundle.putInt(KEY_PLAYBACK_STATE, playbackState);
        }

        public Builder setContentPosition(long positionMilliseconds) {
            mBundle.putLong(KEY_CONTENT_POSITION, positionMilliseconds);
            return this;
        }

        public Builder setContentDuration(long durationMilliseconds) {
            mBundle.putLong(KEY_CONTENT_DURATION, durationMilliseconds);
            return this;
        }

        /** Each status gets its own copy, so the builder can go on being used. */
        public MediaItemStatus build() {
            return new MediaItemStatus(new Bundle(mBundle));
        }
    }
}
