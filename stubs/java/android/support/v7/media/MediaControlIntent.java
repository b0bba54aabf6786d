// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

/**
 * Categories, actions and extras of media control intents. The values are the ones of the real
 * library, so intents built here are understood by real routes as well.
 */
public final class MediaControlIntent {

    public static final String CATEGORY_LIVE_AUDIO = "android.media.intent.category.LIVE_AUDIO";
    public static final String CATEGORY_REMOTE_PLAYBACK =
            "android.media.intent.category.REMOTE_PLAYBACK";

    public static final String ACTION_PLAY = "android.media.intent.action.PLAY";
    public static final String ACTION_SEEK = "android.media.intent.action.SEEK";
    public static final String ACTION_GET_STATUS = "android.media.intent.action.GET_STATUS";
    public static final String ACTION_PAUSE = "android.media.intent.action.PAUSE";
    public static final String ACTION_RESUME = "android.media.intent.action.RESUME";
    public static final String ACTION_STOP = "android.media.intent.action.STOP";

    public static final String EXTRA_SESSION_ID = "android.media.intent.extra.SESSION_ID";
    public static final String EXTRA_ITEM_ID = "android.media.intent.extra.ITEM_ID";
    public static final String EXTRA_ITEM_POSITION = "android.media.intent.extra.ITEM_POSITION";
    public static final String EXTRA_ITEM_METADATA = "android.media.intent.extra.ITEM_METADATA";

    private MediaControlIntent() {
    }
}
