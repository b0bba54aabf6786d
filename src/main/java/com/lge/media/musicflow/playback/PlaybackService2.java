/*
 * Abstract Android service base that keeps one playback queue, current index, position and
 * seamless-play flags in static fields, so every instance and every static caller share them.
 * Subclasses supply the transport (play, pause, seek, resume, stop, refreshStatus, enqueue), while
 * this class turns their route status and prepared-track events into media-session state,
 * metadata, notification and pre-Lollipop lock-screen updates, plus callbacks to registered
 * fragments. The skip methods and the session callback pick an index and call play(int, long).
 * skipPrevious, onTrackPrepared and a successful skipNext stop the seamless BLE scan and mark a
 * release pending; the next PLAYING status turns that into a check one second later. onCreate must
 * run before the callbacks that read preferences or audioManager.
 */
package com.lge.media.musicflow.playback;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaItemStatus;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lge.media.musicflow.MediaActionReceiver;
import com.lge.media.musicflow.MediaApplication;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MediaPreferences;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.JukeTokenItem;
import com.lge.media.musicflow.lockscreen.LockScreenController;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.mostplayed.MostPlayedEntry;
import com.lge.media.musicflow.playlists.timeline.PlayTimelineEntry;
import com.lge.media.musicflow.route.bleseamless.A2dpManager;
import com.lge.media.musicflow.route.bleseamless.BleSeamlessClient;
import com.lge.media.musicflow.speaker.SourceType;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.DeviceUtils.MediaScanListener;
import com.lge.media.musicflow.util.PermissionUtils;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements PlaybackListener so publishStatus and onTrackPrepared can call on this service the
 * same callbacks they fan out to clients; here those callbacks drive the lock screen and the media
 * session.
 */
public abstract class PlaybackService2 extends Service implements AudioManager.OnAudioFocusChangeListener, PlaybackListener {

	protected enum StopReason {
		UserRequest, FocusLoss, PlayFinish
	}

	/**
	 * Returned from onBind; an in-process client gets the service object itself through
	 * getService.
	 */
	public class ServiceBinder extends Binder {
		private PlaybackService2 service;

		public ServiceBinder(final PlaybackService2 service) {
			this.service = service;
		}

		public PlaybackService2 getService() {
			return this.service;
		}
	}

	private enum AudioFocusState {
		NoFocusNoDuck, NoFocusCanDuck, Focused;
	}

	public enum RepeatMode {
		NONE, ONE, ALL
	}

	/** 딜레이 업데이트 변수 */
	private Runnable delayedUpdate = new Runnable() {
		@Override
		public void run() {
			refreshStatus();
		}
	};

	/**
	 * Static and fetched only once, in onCreate; recordTimeline and recordMostPlayed depend on it
	 * being set.
	 */
	private static PlaylistsDbHelper databaseHelper = null;

	private static final String sessionTag = "b";

	/**
	 * Created in onCreate, which then restores the saved queue, or lazily by saveState.
	 */
	protected static MediaPreferences playlistController = null;

	/**
	 * enqueue and loadState assign a new list to this field rather than changing it in place, so a
	 * reference obtained from getPlaylist can go stale after either call.
	 */
	protected static List<AudioItem> playlist = Collections.synchronizedList(new LinkedList<AudioItem>());

	/**
	 * -1 means no current track; getCurrentTrack resets any value at or past the end to 0 when the
	 * list is not empty.
	 */
	protected static int currentIndex = -1;

	/**
	 * Last known position in milliseconds, updated from route status in publishStatus and reset to
	 * 0 when a route reports FINISHED.
	 */
	protected static long position = 0;

	/**
	 * True between onBind and onUnbind; skipNext calls stopSelf at the end of a non-repeating
	 * queue only when this is false.
	 */
	private static boolean bound = false;

	private static boolean stopAfterEnd = false;

	public static int sourceId = 0;

	public static SourceType routeType = SourceType.DLNA;

	public static boolean active = false;

	private static boolean radioMode = false;

	/**
	 * Cache read by getPlayingTrack; it changes only through setCurrentTrack, loadState, or when
	 * it is null at lookup time, so it can differ from playlist.get(currentIndex).
	 */
	private static AudioItem currentItem = null;

	/**
	 * 잠금 해제시 Lock Screen UI를 제어하는 변수
	 */
	protected static LockScreenController lockScreenController = null;

	protected static MediaSessionCompat mediaSession = null;

	protected static MediaNotificationController notificationController = null;

	protected static boolean isSeamlessEnabled() {
		return seamlessEnabled;
	}

	/** 업데이트 여부 확인 대기열 */
	protected static AtomicBoolean updatePending = new AtomicBoolean(false);

	/** 업데이트 되는 클라이언트 콜백 객체 */
	protected static WeakHashMap<Fragment, PlaybackListener> clientCallbacks = new WeakHashMap<>();

	/**
	 * 이전 시퀀스 매니져
	 */
	protected static BleSeamlessClient seamlessManager = null;

	protected static A2dpManager seamlessRouter = null;

	/**
	 * Set only by markReleasePending and cleared by updateSeamlessScan and stopSeamlessScan;
	 * flushReleasePending turns it into one scheduled seamless check.
	 */
	private static boolean releasePending = false;

	protected static boolean seamlessEnabled = false;

	/**
	 * 이전 시퀀스 시작 변수
	 */
	protected static boolean seamlessPlay = false;

	/**
	 * The no-argument Handler constructor binds to the looper of the thread that first initializes
	 * this class.
	 */
	private static PlaybackHandler handler = new PlaybackHandler();

	/**
	 * Message 1 is the only one acted on; it runs checkSeamlessPlay on the handler's thread.
	 */
	static class PlaybackHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			if (msg.what == 1) {
				checkSeamlessPlay();
			}
		}
	};

	/**
	 * Schedules one check 1000 ms ahead; while one is already queued the call adds nothing, so
	 * calls within that second do not push the check later.
	 */
	public static synchronized void updateSeamlessScan() {
		releasePending = false;
		if (!handler.hasMessages(1)) {
			final long next = 1000;
			handler.sendEmptyMessageDelayed(1, next);
		}
	}

	/**
	 * Removes every queued message and callback from the static handler before stopping seamless
	 * play, so a pending check cannot start it again.
	 */
	public static synchronized void stopSeamlessScan() {
		releasePending = false;
		handler.removeCallbacksAndMessages(null);
		stopSeamless();
	}

	public static synchronized void onIdle() {
	}

	/**
	 * stopSeamlessScan clears releasePending, so the flag has to be set after it; swapping the two
	 * lines would leave it false.
	 */
	public static synchronized void markReleasePending() {
		stopSeamlessScan();
		releasePending = true;
	}

	private PowerManager.WakeLock wakeLock = null;

	protected AudioManager audioManager;

	protected boolean muted = false;

	protected SharedPreferences preferences = null;

	protected boolean shuffle = false;

	protected RepeatMode repeatMode = RepeatMode.NONE;

	protected StopReason stopReason = StopReason.UserRequest;

	private AudioFocusState focusState = AudioFocusState.NoFocusNoDuck;

	protected MediaMetadataCompat metadata = null;

	protected MediaSessionCallback sessionCallback = new MediaSessionCallback();

	private ServiceBinder binder = new ServiceBinder(this);

	private Handler uiHandler = new Handler();

	/** 업데이트 딜레이 변수 */
	protected int updateDelay = 250;

	/**
	 * Builds each shared object only if it is missing, so a second service instance reuses them;
	 * the lock-screen controller exists only on API 14 to 20, and connectToSession runs on every
	 * call.
	 */
	private void initMediaSession() {
		if (notificationController == null) {
			notificationController = new MediaNotificationController(getApplicationContext());
		}

		if (Build.VERSION_CODES.ICE_CREAM_SANDWICH <= Build.VERSION.SDK_INT
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (lockScreenController == null) {
				lockScreenController = new LockScreenController(this);
			}
		}

		if (mediaSession == null) {
			mediaSession = new MediaSessionCompat(getApplicationContext(), sessionTag, new ComponentName(this,
					MediaActionReceiver.class), null);
			mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
			// State 4 falls to the default branch of setPlaybackState, so a new session starts as
			// STATE_STOPPED at the stored position.
			setPlaybackState(4, getPosition());
		}

		notificationController.connectToSession();
	}

	/**
	 * Nulling the static field lets the next initMediaSession build a new session.
	 */
	private void releaseMediaSession() {
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
	}

	/**
	 * Runs from the handler message; with no live service from MediaBaseActivity or no location
	 * permission the check does nothing, and a RemoteException from the BLE client is ignored.
	 */
	private static void checkSeamlessPlay() {
		if (seamlessEnabled) {
			PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
			if (service == null || !PermissionUtils.hasLocationPermission(service)) {
				return;
			}

			if (seamlessPlay && service.isPlaying()) {
				try {
					seamlessManager.startPlay();
				} catch (RemoteException e) {
				}
			}
		}
	}

	private static void stopSeamless() {
		if (seamlessEnabled) {
			try {
				seamlessManager.stopPlay();
			} catch (RemoteException e) {
			}
		}
	}

	/**
	 * Called from publishStatus on a PLAYING status; it is the only step from a pending release to
	 * a scheduled seamless check.
	 */
	private static synchronized void flushReleasePending() {
		if (releasePending) {
			updateSeamlessScan();
		}
	}

	public static void setCurrentIndex(final int index) {
		currentIndex = index;
	}

	public static void setFunction(final int id, final boolean fromLocal) {
		routeType = SourceType.fromIdAndSelect(id, fromLocal);
	}

	/**
	 * A null fragment throws IllegalArgumentException; a fragment that is not registered is
	 * ignored.
	 */
	public static void removePlaybackListener(final Fragment activity) {
		if (activity != null) {
			if (clientCallbacks.containsKey(activity)) {
				clientCallbacks.remove(activity);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Null arguments throw IllegalArgumentException; when the fragment is already registered its
	 * first listener is kept and the new one is dropped.
	 */
	public static void addPlaybackListener(final Fragment activity, final PlaybackListener callback) {
		if (activity != null && callback != null) {
			if (!clientCallbacks.containsKey(activity)) {
				clientCallbacks.put(activity, callback);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}

	public static void setCurrentTrack(final AudioItem item) {
		currentItem = item;
	}

	public static void setSourceType(final SourceType type) {
		routeType = type;
	}

	/**
	 * Partial wake lock named after the concrete class; it is not reference counted, so one
	 * release undoes any number of acquires, and both helpers check isHeld first.
	 */
	private void createWakeLock(final String name) {
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
		wakeLock.setReferenceCounted(false);
	}

	public static void setGroupId(final int id) {
		sourceId = id;
	}

	public static void setRadioMode(final boolean radio) {
		radioMode = radio;
	}

	public static boolean isRadioMode() {
		return radioMode;
	}

	public static void setPosition(final long ms) {
		position = ms;
	}

	/**
	 * 미디어 커버 이미지 ImageView Target
	 */
	private Target albumArtTarget = new Target() {
		@Override
		public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
			if (metadata != null) {
				if (bitmap != null && bitmap.getConfig() != null) {
					// Stores a mutable copy in the bitmap's own config; a bitmap with no config
					// stores no art at all.
					metadata = new MediaMetadataCompat.Builder(metadata).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap.copy(bitmap.getConfig(), true)).build();
				} else {
					metadata = new MediaMetadataCompat.Builder(metadata).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null).build();
				}
				if (mediaSession != null) {
					mediaSession.setMetadata(metadata);
				}
			}
		}

		@Override
		public void onPrepareLoad(Drawable errorDrawable) {

		}

		@Override
		public void onBitmapFailed(final Drawable errorDrawable) {
			if (metadata != null) {
				metadata = new MediaMetadataCompat.Builder(metadata).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null).build();
				if (mediaSession != null) {
					mediaSession.setMetadata(metadata);
				}
			}
		}
	};

	/**
	 * 이미지 로더(Picasso)로 경로 지정하여 커버 이미지 읽어오기
	 */
	private void loadAlbumArt(final Uri uri) {
		// A null or empty URI starts no load, so the current art stays; with the error drawable
		// set, a failed load reaches onBitmapFailed, which clears the art.
		if (uri != null && !uri.toString().isEmpty()) {
			Picasso.with(this).load(uri).error(R.drawable.ic_album_art_default).into(albumArtTarget);
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; only the MEDIA_CLOSE action is
	 * handled, by shutting the service down.
	 */
	protected BroadcastReceiver intentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.lge.media.musicflow.action.MEDIA_CLOSE".equals(action)) {
				shutdown();
			}
		}
	};


	public static void setActive(final boolean active) {
		PlaybackService2.active = active;
	}

	/**
	 * Only sources for which isCpOffline is true advertise skip next and previous; others offer
	 * pause, play and play-from-media-id. With no session token the state goes to the notification
	 * controller, and with no session nothing is sent.
	 */
	private void applyPlaybackState(final int state, final long position) {
		final long actions = getSourceType().isCpOffline() ? PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
				| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
				: PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
						| PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
		final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
		builder.setActions(actions);
		builder.setState(state, position, 0f);
		if (mediaSession != null) {
			if (mediaSession.getSessionToken() == null) {
				notificationController.updatePlaybackState(builder.build(), this);
			} else {
				mediaSession.setPlaybackState(builder.build());
			}
		}
	}

	/**
	 * Out-of-range indices, including -1, return null instead of throwing.
	 */
	public static AudioItem getItemAt(final int index) {
		return 0 <= index && index < playlist.size() ? playlist.get(index) : null;
	}

	/**
	 * Only JukeTokenItem entries load tokens; other items and out-of-range indices are ignored.
	 */
	public static void loadTokensAt(final int index) {
		if (0 <= index && index < playlist.size()) {
			final AudioItem item = playlist.get(index);
			if (item instanceof JukeTokenItem) {
				((JukeTokenItem) item).loadTokens();
			}
		}
	}

	/**
	 * Sets seamlessPlay, the preference-backed switch; seamlessEnabled stays whatever onCreate
	 * found for Bluetooth LE.
	 */
	public static void setSeamlessEnabled(final boolean play) {
		seamlessPlay = play;
	}

	/**
	 * For example, with 3 items and currentIndex 5, the index becomes 0 and the first item is
	 * returned; with an empty list the index is left alone and null is returned.
	 */
	public static AudioItem getCurrentTrack() {
		if (!playlist.isEmpty()) {
			if (currentIndex >= playlist.size()) {
				currentIndex = 0;
			}
		}
		return currentIndex >= 0 && currentIndex < playlist.size() ? playlist.get(currentIndex) : null;
	}

	public static int getCurrentIndex() {
		return currentIndex;
	}

	public static long getPosition() {
		return position;
	}

	public static AudioItem getPlayingTrack() {
		// The first lookup is cached; later calls return the cached item until setCurrentTrack
		// replaces it.
		if (currentItem == null) {
			currentItem = getCurrentTrack();
		}
		return currentItem;
	}

	public static List<AudioItem> getPlaylist() {
		return playlist;
	}

	public static SourceType getSourceType() {
		return routeType;
	}

	public static int getGroupId() {
		return sourceId;
	}

	public static boolean isActive() {
		return active;
	}

	public static MediaSessionCompat.Token getSessionToken() {
		if (mediaSession != null) {
			return mediaSession.getSessionToken();
		}
		return null;
	}

	/**
	 * Republishes metadata and a playing (1) or paused (2) state, and starts the notification only
	 * while the app is in the background; with no cached track nothing happens.
	 */
	public void onClientStopped() {
		if (currentItem != null) {
			updateMetadata(currentItem);
			setPlaybackState(isPlaying() ? 1 : 2, position);
			if (!MediaApplication.isInForeground()) {
				notificationController.start(this);
			}
		}
	}

	/**
	 * Removes the notification and takes the service out of the foreground, also removing its
	 * notification.
	 */
	public void onClientResumed() {
		notificationController.stop();
		stopForeground(true);
	}

	/**
	 * Lock-screen update only below Lollipop, with the lock_screen_on_off preference set and an
	 * online-service source; a completed track shows as paused at the current position.
	 */
	@Override
	public void onPlaybackCompleted() {
		if (preferences.getBoolean("lock_screen_on_off", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (lockScreenController != null && getSourceType().isOnlineService()) {
				lockScreenController.updateState(PlaybackStateCompat.STATE_PAUSED, position);
			}
		}
	}

	protected void notifyClientsError() {
		if (clientCallbacks != null) {
			final Collection<PlaybackListener> callbacks = clientCallbacks.values();
			for (final PlaybackListener callback : callbacks) {
				callback.onPlaybackError();
			}
		}
	}
	
	@Override
	public void onPlaybackError() {

	}

	/**
	 * A queue whose first item has media type 1 is not saved; otherwise the whole list, index and
	 * position are written.
	 */
	public void saveState() {
		if (getPlaylist().size() > 0) {
			if (getPlaylist().get(0).getMediaType() == 1) {
				return;
			}
		}
		final MediaPreferences.PlaybackState state = new MediaPreferences.PlaybackState(getPlaylist(), getCurrentIndex(), getPosition());
		if (playlistController == null) {
			playlistController = new MediaPreferences(this);
		}
		playlistController.saveState(state);
	}

	/**
	 * A missing saved state clears the stored preferences; otherwise index, position and list are
	 * restored in that order, and the cached track is taken through getCurrentTrack, which can
	 * reset an out-of-range index to 0.
	 */
	public void loadState() {
		final MediaPreferences.PlaybackState state = playlistController.loadState();
		if (state == null) {
			playlistController.clearPreferences();
		} else {
			setCurrentIndex(state.currentTrack);
			setPosition(state.currentPosition);

			playlist = state.tracks;
			currentItem = getCurrentTrack();
		}
	}

	protected void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	protected void acquireWakeLock() {
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	public abstract void play(int index, long position);

	/**
	 * Either path plays a one-item queue at index 0; a non-external URI first waits for the
	 * asynchronous media scan, and play runs from the scan listener.
	 */
	public void openUri(final Uri uri) {
		if (DeviceUtils.isExternalAudioUri(uri)) {
			AudioItem item = new AudioItem(this, uri);
			List<AudioItem> list = new ArrayList<>(1);
			list.add(item);
			play(list, 0);
		} else {
			DeviceUtils.scanForMediaId(getApplicationContext(), uri, new MediaScanListener() {
				@Override
				public void onMediaIdReady(long mediaId) {
					AudioItem item = new AudioItem(PlaybackService2.this, mediaId, null);
					List<AudioItem> list = new ArrayList<>(1);
					list.add(item);
					play(list, 0);
				}
			});
		}
	}

	/**
	 * Forwards a route status to the clients and the media session; pending and buffering states are ignored.
	 */
	protected void publishStatus(final MediaItemStatus status) {
		// PLAYING only moves the position and notifies onSeek, leaving the session state as it is;
		// for example, after a skip marks a release pending, the first PLAYING status schedules
		// the seamless check one second later.
		final int state;
		switch (status.getPlaybackState()) {
		case MediaItemStatus.PLAYBACK_STATE_PENDING:
		case MediaItemStatus.PLAYBACK_STATE_BUFFERING:
			return;
		case MediaItemStatus.PLAYBACK_STATE_PLAYING:
			position = status.getContentPosition();
			if (clientCallbacks != null) {
				final Collection<PlaybackListener> callbacks = clientCallbacks.values();
				for (final PlaybackListener callback : callbacks) {
					callback.onSeek(position);
				}
			}
			onSeek(position);
			flushReleasePending();
			return;
		case MediaItemStatus.PLAYBACK_STATE_PAUSED:
			state = 2;
			position = status.getContentPosition();
			if (clientCallbacks != null) {
				final Collection<PlaybackListener> callbacks = clientCallbacks.values();
				for (final PlaybackListener callback : callbacks) {
					callback.onPlaybackCompleted();
				}
			}
			onPlaybackCompleted();
			break;
		// Any other state, such as finished or error, is reported as a buffering change; only
		// FINISHED resets the position to 0, the rest keep it.
		default:
			state = 4;
			if (status.getPlaybackState() == MediaItemStatus.PLAYBACK_STATE_FINISHED) {
				position = 0;
			}
			if (clientCallbacks != null) {
				final Collection<PlaybackListener> callbacks = clientCallbacks.values();
				for (final PlaybackListener callback : callbacks) {
					callback.onBufferingChanged(status.getPlaybackState());
				}
			}
			onBufferingChanged(status.getPlaybackState());
			break;
		}
		// Only PAUSED and the default branch get here; they map to STATE_PAUSED (2) and
		// STATE_STOPPED (4), and both stop any seamless play through stopSeamlessScan.
		setPlaybackState(state, position);
		stopSeamlessScan();
	}

	public void setRepeatMode(final RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public void onAddressChanged(final InetSocketAddress address) {
	}

	public abstract void enqueue(List<AudioItem> items);

	/**
	 * The same queue plays on in place unless the source is Spotify or the target item has media
	 * subtype 6: the same index while not playing resumes, anything else restarts that index at 0.
	 * The item lookup runs only after sameItems has matched.
	 */
	public void play(final List<AudioItem> items, final int index) {
		if (AudioItem.sameItems(items, playlist) && routeType != SourceType.SPOTIFY && playlist.get(index).getMediaSubType() != 6) {
			if ((currentIndex == index) && (!isPlaying())) {
				resume();
			} else {
				playFrom(index, 0);
			}
		} else {
			// enqueue saves the queue with the current index and position, so they are the new
			// list's first.
			currentIndex = index;
			position = 0;
			enqueue(items);
			play(index, 0);
		}
	}

	/**
	 * Copies the given list so later changes by the caller do not reach the queue; a null or empty
	 * list also clears the index and the cached track, and only fromList saves state.
	 */
	public void enqueue(final List<AudioItem> playlist, boolean fromList) {
		PlaybackService2.playlist = playlist != null ? new LinkedList<AudioItem>(playlist) : new LinkedList<AudioItem>();
		if (playlist == null || playlist.isEmpty()) {
			currentIndex = -1;
			setCurrentTrack(null);
		}
		if (fromList) {
			saveState();
		}
	}

	public abstract boolean pause();

	public abstract boolean seek(long position);

	/**
	 * A user skip ignores repeat mode and wraps to index 0 at the end; an automatic skip repeats
	 * for ONE and wraps only for ALL. For example, with 4 items at index 3 and repeat NONE, an
	 * automatic skip returns false, while a user skip plays index 0. A shuffled pick can land on
	 * the current index.
	 */
	public boolean skipNext(final boolean userRequest) {
		if (currentIndex < 0) {
			return false;
		}
		if (userRequest) {
			if (shuffle) {
				final Random rng = new Random();
				final int i = rng.nextInt(playlist.size());
				play(i, 0);
			} else { // go to next track, don't repeat
				if (currentIndex + 1 < playlist.size()) {
					play(currentIndex + 1, 0);
				} else {
					play(0, 0);
				}
			}
		} else {
			if (repeatMode == RepeatMode.ONE) {
				play(currentIndex, 0);
			} else if (shuffle) {
				final Random rng = new Random();
				final int i = rng.nextInt(playlist.size());
				play(i, 0);
			} else {
				if (currentIndex + 1 < playlist.size()) {
					play(currentIndex + 1, 0);
				} else if (repeatMode == RepeatMode.ALL) {
					play(0, 0);
				} else {
					if (!bound) {
						stopSelf();
					}
					return false;
				}
			}
		}
		markReleasePending();
		return true;
	}

	public abstract void playFrom(int index, long position);

	/**
	 * On an empty queue the item is appended; otherwise it goes right after the current track, so
	 * for [A, B, C] at index 1 it becomes [A, B, D, C] and the index still points at B.
	 */
	public void addNext(final AudioItem item) {
		if (item != null) {
			if (playlist.isEmpty()) {
				playlist.add(item);
			} else {
				if (currentIndex < playlist.size()) {
					playlist.add(currentIndex + 1, item);
				}
			}
		}
	}

	/**
	 * Same placement as the single-item version, keeping the given order; with index -1 on a
	 * non-empty queue the items go to the front.
	 */
	public void addNext(final List<AudioItem> items) {
		if (items != null && !items.isEmpty()) {
			if (playlist.isEmpty()) {
				playlist.addAll(items);
			} else {
				if (currentIndex < playlist.size()) {
					playlist.addAll(currentIndex + 1, items);
				}
			}
		}
	}

	public abstract boolean isPaused();

	public boolean isIdle() {
		return !isPlaying() && !isPaused();
	}

	/**
	 * Returns false only when the queue, index and a DLNA or CP route are all unchanged and
	 * nothing is playing; any other call returns true, and a different queue or index replaces the
	 * queue through the subclass enqueue.
	 */
	public boolean setQueue(final List<AudioItem> items, final int index) {
		if (AudioItem.sameItems(items, playlist) && currentIndex == index && (routeType == SourceType.DLNA || routeType == SourceType.CP)) {
			if (!isPlaying()) {
				return false;
			}
		} else {
			setCurrentIndex(index);

			enqueue(items);
		}
		return true;
	}

	/**
	 * Removing an item before the current one shifts the index down, so it still names the same
	 * track: at index 3, removing 1 gives index 2. Removing the last item while it is current
	 * leaves the index past the end, so getCurrentTrack resets it to 0 and the cache is refreshed.
	 */
	public void removeAt(final int index) {
		if (0 <= index && index < playlist.size()) {
			playlist.remove(index);
		}
		if (playlist.isEmpty()) {
			currentIndex = -1;
		} else if (index < currentIndex) {
			currentIndex -= 1;
		}

		setCurrentTrack(getCurrentTrack());
	}

	/**
	 * Maps a player state to the matching PlaybackStateCompat state.
	 */
	public void setPlaybackState(final int state, final long position) {
		int playbackState;
		switch (state) {
		case 0:
		case 3:
			playbackState = PlaybackStateCompat.STATE_BUFFERING;
			break;
		case 1:
			playbackState = PlaybackStateCompat.STATE_PLAYING;
			break;
		case 2:
			playbackState = PlaybackStateCompat.STATE_PAUSED;
			break;
		case 6:
		case 7:
			playbackState = PlaybackStateCompat.STATE_ERROR;
			break;
		default:
			playbackState = PlaybackStateCompat.STATE_STOPPED;
			break;
		}
		applyPlaybackState(playbackState, position);
	}

	/**
	 * Called from publishStatus on PLAYING; under the same preference, API and source checks as
	 * the other lock-screen callbacks, it shows the track as playing at the new position.
	 */
	@Override
	public void onSeek(long position) {
		if (preferences.getBoolean("lock_screen_on_off", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (lockScreenController != null && getSourceType().isOnlineService()) {
				lockScreenController.updateState(PlaybackStateCompat.STATE_PLAYING, position);
			}
		}
	}

	public void addLast(final AudioItem item) {
		if (item != null) {
			playlist.add(item);
		}
	}

	public void addLast(final List<AudioItem> items) {
		if (items != null && !items.isEmpty()) {
			playlist.addAll(items);
		}
	}

	public void setShuffle(final boolean enabled) {
		shuffle = enabled;
	}

	public abstract boolean resume();

	public abstract void stop();

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, with a null intent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	/**
	 * Reached from the non-playing, non-paused branch of publishStatus. Clearing metadata to null
	 * makes the next updateMetadata build all fields from scratch, and audio focus is given up
	 * only inside the pre-Lollipop lock-screen branch.
	 */
	@Override
	public void onBufferingChanged(final int state) {
		if (preferences.getBoolean("lock_screen_on_off", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (lockScreenController != null) {
				lockScreenController.updateItem(null, PlaybackStateCompat.STATE_STOPPED, 0);
				lockScreenController.detach();
				audioManager.abandonAudioFocus(this);
			}
		}

		metadata = null;
		if (mediaSession != null) {
			mediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
			if (mediaSession.isActive()) {
				mediaSession.setActive(false);
			}
		}
	}

	@Override
	public void onMuteChanged() {
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(final boolean muted) {
		this.muted = muted;
	}

	/**
	 * Only flips the flag; clients learn of it when a caller invokes notifyMuteChanged.
	 */
	public void toggleMute() {
		muted = !muted;
	}

	/**
	 * Sends the mute state to the speaker at the address; local playback has no speaker to tell.
	 */
	public void sendMuteState(final InetSocketAddress address) {
	}

	protected void notifyMuteChanged() {
		if (clientCallbacks != null) {
			final Collection<PlaybackListener> callbacks = clientCallbacks.values();
			for (final PlaybackListener callback : callbacks) {
				callback.onMuteChanged();
			}
		}
	}

	@Override
	public void onAudioFocusChange(final int focusChange) {
	}

	/**
	 * initMediaSession runs before preferences is set, and only applyPlaybackState, which reads
	 * the source type, needs it at that point; the preference-reading callbacks depend on the
	 * assignments further down.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		createWakeLock(getClass().getSimpleName());
		initMediaSession();

		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, PlaylistsDbHelper.class);
		}
		if (playlistController == null) {
			playlistController = new MediaPreferences(this);
			// Runs only when no controller existed yet, so the saved queue is restored once per
			// process unless saveState created the controller earlier.
			loadState();
		}

		preferences = getApplicationContext().getSharedPreferences("shared_prefs", MODE_PRIVATE);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		seamlessEnabled = DeviceUtils.hasBluetoothLe(this);
		if (seamlessEnabled) {
			seamlessManager = BleSeamlessClient.getInstance();
			seamlessRouter = A2dpManager.getInstance();
			seamlessPlay = preferences.getBoolean("seamless_play.enabled", false);
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.lge.media.musicflow.action.MEDIA_CLOSE");
		registerReceiver(intentReceiver, filter);

	}

	@Override
	public void onDestroy() {
		// The static queue, index and database helper outlive this instance; only the receiver,
		// session and wake lock are released.
		unregisterReceiver(intentReceiver);

		releaseMediaSession();
		releaseWakeLock();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// The flag feeds skipNext's decision to stop the service at the end of the queue.
		bound = true;
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		bound = false;
		return super.onUnbind(intent);
	}

	/**
	 * The index is left unchanged, so getCurrentTrack returns null until the queue is filled
	 * again.
	 */
	public void clear() {
		playlist.clear();
		setCurrentTrack(null);
	}

	public void toggleShuffle() {
		shuffle = !shuffle;
	}

	public boolean isShuffle() {
		return shuffle;
	}

	public int getShuffleMode() {
		return shuffle ? 1 : 0;
	}

	/**
	 * Cycles NONE to ONE to ALL and back to NONE.
	 */
	public void toggleRepeat() {
		switch (repeatMode) {
		case NONE:
			repeatMode = RepeatMode.ONE;
			break;
		case ONE:
			repeatMode = RepeatMode.ALL;
			break;
		case ALL:
			repeatMode = RepeatMode.NONE;
			break;
		}
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void toggleStopAfterEnd() {
		stopAfterEnd = !stopAfterEnd;
	}

	public boolean isStopAfterEnd() {
		return stopAfterEnd;
	}

	public abstract void refreshStatus();

	public abstract boolean isPlaying();

	/**
	 * 서비스 객체의 메데이터 변경 메소드
	 */
	public void updateMetadata(final AudioItem item) {
		String title = "";
		String artist = "";
		String album = "";
		Uri uri = null;
		Uri albumArtUri = null;
		if (item != null) {
			title = item.getTitle();
			artist = item.getArtist();
			album = item.getAlbum();
			uri = item.resolveArtUri(this, DeviceUtils.findWlanAddress());
		}

		MediaMetadataCompat.Builder builder = null;
		if (metadata == null) {
			builder = new MediaMetadataCompat.Builder();
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title).putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
					.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
			if (uri == null) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, null).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
			} else {
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, uri.toString()).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
				albumArtUri = uri;
			}

		} else {
			if (!title.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))) {
				builder = new MediaMetadataCompat.Builder(metadata).putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
			}
			if (!artist.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))) {
				if (builder == null) {
					builder = new MediaMetadataCompat.Builder(metadata);
				}
				builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
			}
			if (!album.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))) {
				if (builder == null) {
					builder = new MediaMetadataCompat.Builder(metadata);
				}
				builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
			}
			final String oldUri = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
			if ((uri == null || !uri.toString().equals(oldUri))) {
				if (uri != null) {
					if (builder == null) {
						builder = new MediaMetadataCompat.Builder(metadata);
					}
					builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, uri.toString());
					albumArtUri = uri;
				} else if (oldUri != null && !oldUri.isEmpty()) {
					if (builder == null) {
						builder = new MediaMetadataCompat.Builder(metadata);
					}
					builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, null).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, null);
				}
			}
		}

		if (mediaSession != null) {
			// The session callback is reattached here on each update, so transport controls start
			// to work once metadata is first published.
			mediaSession.setCallback(sessionCallback);
			if (builder != null) {
				metadata = builder.build();
			}
			if (mediaSession.getSessionToken() == null) {
				notificationController.updateMetadata(metadata, this);
			} else {
				mediaSession.setMetadata(metadata);
			}
			if (!mediaSession.isActive()) {
				mediaSession.setActive(true);
			}

			/** 미디어 이미지 변경 */
			loadAlbumArt(albumArtUri);
		}
	}

	/**
	 * Within the first 3000 ms the previous track plays, wrapping from the first to the last;
	 * later the current track restarts at 0. For example, at index 0 of 5 items with position
	 * 1200, the index becomes 5 and then 4.
	 */
	public void skipPrevious() {
		if (currentIndex < 0) {
			return;
		}
		long playerPosition = position;
		int index = currentIndex;
		if (3000L > playerPosition) {
			if (shuffle) {
				final Random rng = new Random();
				index = rng.nextInt(playlist.size());
			} else {
				if (index == 0) {
					index = playlist.size();
				}
				index--;
			}
		}
		play(index, 0);
		markReleasePending();
	}

	/**
	 * Attached to the session in updateMetadata; maps transport controls onto the service's own
	 * play, pause, skip, seek and stop methods.
	 */
	private final class MediaSessionCallback extends MediaSessionCompat.Callback {

		@Override
		public void onPlay() {
			if (!isPlaying()) {
				resume();
			}
			if (mediaSession != null) {
				if (!mediaSession.isActive()) {
					mediaSession.setActive(true);
				}
			}
		}

		@Override
		public void onPause() {
			if (isPlaying()) {
				pause();
			}
		}

		@Override
		public void onSkipToNext() {
			// Skip to the next track; when skipNext has nothing to play (no current index, or the
			// end of a non-repeating list) playback is stopped.
			if (!skipNext(true)) {
				stop();
			}
		}

		@Override
		public void onSkipToPrevious() {
			skipPrevious();
		}

		@Override
		public void onFastForward() {
		}

		@Override
		public void onRewind() {
		}

		@Override
		public void onStop() {
			stop();
			if (mediaSession != null && mediaSession.isActive()) {
				mediaSession.setActive(false);
			}
		}

		@Override
		public void onSeekTo(final long pos) {
			seek(pos);
		}

		@Override
		public void onCommand(final String mediaId, final Bundle extras, final ResultReceiver cb) {
		}

		@Override
		public void onSetRating(final RatingCompat rating) {

		}

		/**
		 * Only key-down events are handled, and any key-down returns true, even for keys not
		 * listed; play/pause and headset-hook toggle between pause and resume.
		 */
		@Override
		public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
			final KeyEvent keyEvent = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
			if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
				return false;
			}
			switch (keyEvent.getKeyCode()) {
			case KeyEvent.KEYCODE_MEDIA_STOP:
				onStop();
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				onSkipToNext();
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				onSkipToPrevious();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				onPlay();
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				onPause();
				break;
			case KeyEvent.KEYCODE_MEDIA_CLOSE:
				onStop();
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				if (isPlaying()) {
					pause();
				} else {
					resume();
				}
				break;
			}
			return true;
		}
	}

	protected synchronized void notifyPlaybackChanged() {
		// Nested inside the method's own lock on this instance, so this and stopProgressUpdates
		// cannot interleave.
		synchronized (updatePending) {
			updatePending.set(true);
			// Removing the queued runnable first coalesces a burst of calls into one
			// refreshStatus, run updateDelay ms (250) after the last call.
			uiHandler.removeCallbacks(delayedUpdate);
			uiHandler.postDelayed(delayedUpdate, updateDelay);
		}
	}

	/**
	 * Cancels a queued refreshStatus and clears updatePending.
	 */
	protected synchronized void stopProgressUpdates() {
		synchronized (updatePending) {
			updatePending.set(false);
			uiHandler.removeCallbacks(delayedUpdate);
		}
	}

	/**
	 * Appends the item to the play timeline, keeping only the newest 30 entries.
	 */
	protected void recordTimeline(final AudioItem item) {
		// When the table holds at least 30 rows, every row outside the 30 highest _id values is
		// deleted before the new entry is inserted, so ordering by _id descending treats higher
		// ids as newer. A local broadcast then tells listeners to reload; an SQLException is
		// printed and the entry is skipped.
		try {
			final Dao<PlayTimelineEntry, Long> timelineDao = databaseHelper.getTimelineDao();
			QueryBuilder<PlayTimelineEntry, Long> idQuery = timelineDao.queryBuilder();
			idQuery.selectColumns("_id");
			if (idQuery.countOf() >= 30L) {
				idQuery.reset();
				idQuery.selectColumns("_id").orderBy("_id", false).limit(30L);

				DeleteBuilder<PlayTimelineEntry, Long> tlDeleter = timelineDao.deleteBuilder();
				tlDeleter.where().notIn("_id", idQuery);
				tlDeleter.delete();
			}
			timelineDao.create(new PlayTimelineEntry(item));
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_update_timeline"));
		} catch (final SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Positions are matched against the indices before removal, as the counter advances on every
	 * element. The index then moves down once for each removed position before it: with positions
	 * [0, 2] and index 3, the index becomes 1.
	 */
	public void removeItems(final List<Integer> positions) {
		final Iterator<AudioItem> it = playlist.iterator();
		int i = 0;
		while (it.hasNext()) {
			it.next();
			if (positions.contains(i)) {
				it.remove();
			}
			i++;
		}
		if (playlist.isEmpty()) {
			currentIndex = -1;
		} else {
			for (i = positions.size() - 1; i >= 0; i--) {
				final int index = positions.get(i).intValue();
				if (index < currentIndex) {
					currentIndex -= 1;
				}
			}
		}
	}

	public void setStopAfterEnd(final boolean stop) {
		stopAfterEnd = stop;
	}

	public abstract void shutdown();

	/**
	 * Only media type 0 is counted; the row is found by data URI through a SelectArg parameter,
	 * then incremented or created with a count of 1, and a local broadcast announces the change.
	 */
	protected void recordMostPlayed(AudioItem item) {
		if (item.getMediaType() == 0) {
			try {
				QueryBuilder<MostPlayedEntry, Long> mostPlayedQuery = databaseHelper.getMostPlayedDao().queryBuilder();
				mostPlayedQuery.where().eq("data", new SelectArg(item.getDataUri().toString()));
				MostPlayedEntry result = mostPlayedQuery.queryForFirst();
				if (result != null) {
					result.incrementPlayCount();
					databaseHelper.getMostPlayedDao().update(result);
				} else {
					databaseHelper.getMostPlayedDao().create(new MostPlayedEntry(item, 1));
				}
				LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("action_update_most_played"));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Below Lollipop only: enabling attaches and shows the cached track for online-service
	 * sources, and disabling clears and detaches the controller.
	 */
	public void setLockScreenEnabled(boolean enabled) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (lockScreenController != null) {
				if (enabled) {
					if (getSourceType().isOnlineService()) {
						lockScreenController.attach(this);
						lockScreenController.updateItem(currentItem, isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, position);
					}
				} else {
					lockScreenController.updateItem(null, PlaybackStateCompat.STATE_STOPPED, 0);
					lockScreenController.detach();
				}
			}
		}
	}

	/**
	 * Playback history is recorded only when a titled item of media type 0 starts from position 0,
	 * so a resume at a later position is not counted again. It then publishes metadata, updates
	 * the lock screen, sets state 1 (PLAYING) and marks a seamless release pending.
	 */
	protected void onTrackPrepared(AudioItem item, long position) {
		if (item != null) {
			if (clientCallbacks != null) {
				final Collection<PlaybackListener> callbacks = clientCallbacks.values();
				for (final PlaybackListener callback : callbacks) {
					callback.onContentChanged(item, currentIndex, position);
				}
			}
			if (position == 0 && item.getMediaType() == 0 && !TextUtils.isEmpty(item.getTitle())) {
				recordTimeline(item);
				recordMostPlayed(item);
			}
			updateMetadata(item);
			onContentChanged(item, currentIndex, position);
			setPlaybackState(1, position);
			markReleasePending();
		}
	}

	@Override
	public void onContentChanged(AudioItem item, int currentIndex, long position) {
		// Attaches the lock screen for each new online-service track when the preference is on
		// below Lollipop, showing it as playing.
		if (preferences.getBoolean("lock_screen_on_off", false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			if (lockScreenController != null && getSourceType().isOnlineService()) {
				lockScreenController.attach(this);
				lockScreenController.updateItem(item, PlaybackStateCompat.STATE_PLAYING, position);
			}
		}
	}
}
