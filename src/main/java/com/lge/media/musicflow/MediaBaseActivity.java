/*
 * Base activity for the media screens. It binds the local PlaybackService and the
 * MediaRouteService and, once both are connected, picks one of them as the active player according
 * to whether the current route is a MusicFlow route. These services and the chosen player live in
 * static fields, so every subclass instance shares them. It also builds the toolbar and the
 * sliding playback panel that hosts PlaybackFragment, and passes panel events on to a static set
 * of weakly held listeners. It keeps a static back stack of intents and handles phone shakes. When
 * playback is not local, it takes over the volume keys and sends volume requests straight to the
 * speakers, repeating them on a timer while the key is held.
 */
package com.lge.media.musicflow;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.common.MediaItem;
import com.lge.media.musicflow.navigation2.NavigationActivity;
import com.lge.media.musicflow.playback.PlaybackFragment;
import com.lge.media.musicflow.playback.PlaybackService;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MultiroomRemotePlayService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.VolumeDownRequest;
import com.lge.media.musicflow.route.model.VolumeUpRequest;
import com.lge.media.musicflow.search.MusicSearchActivity;
import com.lge.media.musicflow.server.MediaLibraryServer;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;
import com.lge.media.musicflow.speaker.SourceType;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.widget.BluetoothEnableDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

/**
 * Abstract base for the media screens. It implements the shake listener, so the detector started
 * in onCreate and onStart calls hearShake on this activity.
 */
public abstract class MediaBaseActivity extends AppCompatActivity
		implements com.squareup.seismic.ShakeDetector.Listener {
	public static final boolean SUPPORT_TRANSITION_EFFECT = false;
	public static final String TAG = "MediaActivity";

	/**
	 * Boolean intent extra that makes showPlaybackFragmentOnStartUp return true whatever the
	 * intent's action is.
	 */
	public static final String SHOW_PLAYBACK_ON_STARTUP = "com.lge.media.musicflow.SHOW_PLAYBACK_ON_STARTUP";
	public static final String NAVIGATION_DRAWER_ITEM_POSITION = "navigation_drawer_item_position";
	/**
	 * startActivityForResult writes the request code into every intent it launches under this key,
	 * and onCreate reads it back into mRequestCode in the started activity.
	 */
	public static final String EXTRA_REQUEST_CODE = "extra_request_code";

	public static final String ACTION_LOCAL_DEVICE_ADDED =
			"com.lge.media.musicflow.local_device_added";
	public static final String ACTION_PRODUCTINFO_OPTION_CHANGED =
			"com.lge.media.musicflow.productinfo_changed";
	public static final String EXTRA_PRODUCTINFO_OPTION =
			"com.lge.media.musicflow.productinfo_option";
	/**
	 * Local broadcast action that hearShake sends when shake handling is enabled.
	 */
	public static final String ACTION_PHONE_SHAKED =
			"com.lge.media.musicflow.phone_shaked";
	public static final String ACTION_WEAK_WIFI_SIGNAL =
			"com.lge.media.musicflow.weak_wifi_signal";
	/**
	 * Name of the private preferences file that onCreate opens into mPreferences.
	 */
	public static final String SHARED_PREFERENCES = "shared_prefs";


	/**
	 * Static, so the selected drawer item carries over between activity instances. It is passed to
	 * NavigationActivity as "selected_menu".
	 */
	protected static int mCurrentNavItemId = R.id.nav_music_cover;
	/**
	 * Stays -1 when the activity was started without EXTRA_REQUEST_CODE.
	 */
	protected int mRequestCode = -1;

	protected static String mDeviceUniqueId;
	/**
	 * Static set backed by a WeakHashMap and shared by every activity. Holding a listener here
	 * does not keep it reachable, and a listener is dropped from the set once it has been
	 * garbage-collected.
	 */
	protected static Set<SlidingUpPanelLayout.PanelSlideListener> mPanelListeners =
			Collections.newSetFromMap(
					new WeakHashMap<SlidingUpPanelLayout.PanelSlideListener, Boolean>());

	protected PlaybackFragment mPlaybackFragment;

	protected com.lge.media.musicflow.widget.SlidingUpPanelLayout mSlidingUpPanelLayout;
	/**
	 * The active player, chosen in setMediaPlayServices: the route service for MusicFlow routes,
	 * otherwise the local playback service. It stays null until both services have connected.
	 */
	protected static PlaybackService2 mMediaPlayService;
	private static PlaybackService mPlaybackService;
	private static MediaRouteService mMediaRouteService;

	/**
	 * The NFC adapter and pending intent are created once per process in onCreate and reused by
	 * later activities.
	 */
	private static NfcAdapter mNfcAdapter;
	private static PendingIntent mNfcPendingIntent;
	/**
	 * When true, onStop also stops both services instead of only unbinding from them.
	 */
	protected boolean mForceToFinish = false;

	protected SharedPreferences mPreferences = null;
	protected CharSequence mTitle = "";
	/**
	 * The timer task reads these volume-key flags on its own thread, and they are checked again on
	 * the UI thread before a request is sent.
	 */
	private boolean mHasVolumeKeyPressed = false;
	private boolean mHasVolumeUpPressed = false;

	private Toolbar mToolbar = null;
	private CoordinatorLayout mCoordinator = null;
	private AppBarLayout mAppBar = null;
	private ProgressWheel mToolbarProgressWheel = null;
	private com.squareup.seismic.ShakeDetector mShakeDetector = null;
	private static boolean mShakePhoneEnabled;
	private Toast mToast = null;

	/**
	 * Static back stack of intents, rebuilt by putIntentToTaskStackBuilder whenever an activity is
	 * created or receives a new intent.
	 */
	protected static TaskStackBuilder mTaskStackBuilder;

	public static PlaybackService2 getMediaPlayService() {
		return mMediaPlayService;
	}

	public static PlaybackService getPlaybackService() {
		return mPlaybackService;
	}

	public static MediaRouteService getMediaRouteService() {
		return mMediaRouteService;
	}

	/**
	 * Returns true while the route service is unbound. Otherwise it returns true exactly when the
	 * current route is not a MusicFlow route. dispatchKeyEvent uses it to decide whether to
	 * intercept the volume keys.
	 */
	public static boolean isLocalPlaying() {
		if (mMediaRouteService != null) {
			return !mMediaRouteService.getCurrentRoute().isMusicFlow();
		} else {
			return true;
		}
	}

	/**
	 * Both connections cast the binder to PlaybackService2.ServiceBinder. Each calls
	 * readyMediaPlayServices, which acts only once the second service is in, so the order in which
	 * the services connect does not matter.
	 */
	private ServiceConnection mPlaybackServiceConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(
						ComponentName className,
						IBinder service) {
					mPlaybackService = (PlaybackService) ((PlaybackService2.ServiceBinder) service).getService();
					readyMediaPlayServices();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					mPlaybackService = null;
				}
			};

	private ServiceConnection mMediaRouteServiceConnection =
			new ServiceConnection() {

				@Override
				public void onServiceConnected(
						ComponentName className,
						IBinder service) {
					mMediaRouteService =
							(MediaRouteService) ((PlaybackService2.ServiceBinder) service)
									.getService();

					readyMediaPlayServices();
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					mMediaRouteService = null;
				}
			};

	/**
	 * Runs after each connection. When both services are present, it selects the player for the
	 * current route and hands it to the playback fragment.
	 */
	private void readyMediaPlayServices() {
		if (mPlaybackService != null
				&& mMediaRouteService != null) {
			setMediaPlayServices(mMediaRouteService.getCurrentRoute());
			if (mPlaybackFragment != null) {
				mPlaybackFragment
						.onMediaServiceConnected(this, mMediaPlayService);
			}
		}
	}

	/**
	 * Called from onStart and paired with unbindServices in onStop. Each service is also started,
	 * but only if the bind succeeded, so it keeps running after the activity unbinds.
	 */
	protected void bindServices() {
		Intent intent = new Intent(this, PlaybackService.class);
		if (bindService(intent, mPlaybackServiceConnection,
				Context.BIND_AUTO_CREATE)) {
			startService(intent);
		}

		intent = new Intent(this, MediaRouteService.class);
		if (bindService(intent, mMediaRouteServiceConnection,
				Context.BIND_AUTO_CREATE)) {
			startService(intent);
		}
	}

	protected void unbindServices() {
		unbindService(mPlaybackServiceConnection);
		unbindService(mMediaRouteServiceConnection);
	}

	/**
	 * Static, and does nothing until both services are bound. A null route falls back to the
	 * current route. For example, a MusicFlow route makes the route service the player, and any
	 * other route makes the local service the player.
	 */
	public static void setMediaPlayServices(
			MusicFlowRoute selectedRoute) {
		if (mPlaybackService != null
				&& mMediaRouteService != null) {
			if (selectedRoute == null) {
				selectedRoute = mMediaRouteService.getCurrentRoute();
			}

			mMediaPlayService =
					selectedRoute.isMusicFlow() ? (PlaybackService2)
									mMediaRouteService
							: mPlaybackService;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			Intent intent = getIntent();
			mRequestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1);
		}

		mPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);

		// A permit-all thread policy, so StrictMode flags no disk or network access made on the
		// main thread.
		StrictMode
				.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
						.permitAll().build());

		// Only the first activity in the process creates these. The default adapter can be null on
		// a device without NFC, in which case the next activity tries again.
		if (mNfcAdapter == null) {
			NfcManager nfcManager =
					(NfcManager) getSystemService(Context.NFC_SERVICE);
			mNfcAdapter = nfcManager.getDefaultAdapter();

			// Explicit component, so discovered tags go to MediaActionReceiver.
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request.
			Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
			intent.setComponent(new ComponentName(getPackageName(),
					MediaActionReceiver.class.getName()));
			mNfcPendingIntent =
					PendingIntent.getBroadcast(getApplicationContext(), 0,
							intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// When the volume keys are not intercepted, they change the music stream rather than the
		// ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Skipped when the activity is recreated from saved state, so a configuration change does
		// not add a second back-stack entry.
		if (savedInstanceState == null) {
			putIntentToTaskStackBuilder();
		}

		// Reset first, so devices without an accelerometer never forward shakes. Otherwise the
		// "shake_phone" preference decides, defaulting to off.
		mShakePhoneEnabled = false;
		if (DeviceUtils.hasAccelerometer(this)) {
			mShakeDetector = new com.squareup.seismic.ShakeDetector(this);
			mShakeDetector.start(
					(SensorManager) getSystemService(Context.SENSOR_SERVICE));
			mShakePhoneEnabled = mPreferences.getBoolean("shake_phone", false);
		}

		DeviceUtils.requestWifiNetwork(getApplicationContext());
	}

	/**
	 * Static, so changing this setting affects every activity at once.
	 */
	public static void setShakePhoneEnabled(boolean enabled) {
		mShakePhoneEnabled = enabled;
	}

	@Override
	protected void onPause() {
		if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
			mNfcAdapter.disableForegroundDispatch(this);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mMediaRouteService != null) {
			mMediaRouteService.onClientResumed();
		}
		if (mPlaybackService != null) {
			mPlaybackService.onClientResumed();
		}

		if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
			// Null filters and null tech lists make this activity receive every tag through the
			// ACTION_TAG_DISCOVERED pending intent.
			mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null,
			(String[][]) null);
		}

		// Shows the panel collapsed when there is something to play, and hides it otherwise.
		if (mSlidingUpPanelLayout != null) {
			if (isSlidingUpPaneVisible()) {
				showSlidingUpPane();
			} else {
				hideSlidingUpPane();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		bindServices();
		if (mMediaPlayService != null &&
				mPlaybackFragment != null) {
			mPlaybackFragment
					.onMediaServiceConnected(this, mMediaPlayService);
		}

		if (mShakeDetector != null) {
			mShakeDetector
					.start((SensorManager) getSystemService(Context.SENSOR_SERVICE));
		}

		// Only on Wi-Fi: the route service is told Wi-Fi is up if the library server is not
		// running, and the UPnP start broadcast is sent if that service is not bound. setPackage
		// keeps the broadcast inside this app.
		if (DeviceUtils.getActiveNetworkType(this)
				== ConnectivityManager.TYPE_WIFI) {
			if (!MediaLibraryServer.isRunning() && getMediaRouteService() != null) {
				getMediaRouteService().onWifiConnected();
			}
			if (!MultiroomRemotePlayService.isUpnpBound()) {
				Intent intent = new Intent("com.lge.media.musicflow.start_upnp_service");
				intent.setPackage(getPackageName());
				sendBroadcast(intent);
			}
		}
	}

	@Override
	public void onStop() {
		if (!mForceToFinish) {
			if (mPreferences.getBoolean("terms_of_use", false) &&
					mPreferences.getBoolean("agree_google_cast", false)) {
				if (mMediaPlayService != null) {
					if (mMediaPlayService.isPlaying() || !mMediaPlayService.isIdle() ||
							PlaybackService2.getSourceType() != SourceType.C4A) {
						mMediaPlayService.onClientStopped();
					} else if (mMediaRouteService != null) {
						mMediaRouteService.pauseSelectedRoute();
						mMediaPlayService.setPlaybackState(4, PlaybackService2.getPosition());
					}
				}
			}

			unbindServices();
		} else {
			unbindServices();

			MediaRouteService routeService = getMediaRouteService();
			if (routeService != null) {
				routeService.stop();
			}

			PlaybackService playbackService = getPlaybackService();
			if (playbackService != null) {
				playbackService.stopService();
			}
		}

		if (mShakeDetector != null) {
			mShakeDetector.stop();
		}

		Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			toolbar.hideOverflowMenu();
		}

		super.onStop();
	}

	/**
	 * Returns true for four kinds of intent: a MAIN launch with the app-music category, the
	 * music-player action, ACTION_VIEW with a type starting "audio", or the
	 * SHOW_PLAYBACK_ON_STARTUP extra. For example, ACTION_VIEW with "audio/mpeg" gives true, while
	 * "video/mp4" gives true only if the extra is set.
	 */
	public boolean showPlaybackFragmentOnStartUp() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		return (Intent.ACTION_MAIN
				.equals(action)
				&& intent
				.hasCategory(Intent.CATEGORY_APP_MUSIC))
				||
				MediaStore.INTENT_ACTION_MUSIC_PLAYER
						.equals(action)
				||
				(Intent.ACTION_VIEW
						.equals(action)
						&& type != null &&
						type.startsWith("audio"))
				||
				intent.getBooleanExtra(SHOW_PLAYBACK_ON_STARTUP, false);
	}

	/**
	 * Hook that subclasses override. Only expandSlidingUpPane and showSlidingUpPane consult it;
	 * collapsing and hiding are always allowed.
	 */
	public boolean canShowSlidingUpPane() {
		return true;
	}

	/**
	 * Returns true when there is a current track, meaning a non-empty playlist and an index of 0
	 * or more, or when the source is remote.
	 */
	public boolean isSlidingUpPaneVisible() {
		if ((PlaybackService2.getPlaylist().isEmpty() ||
				PlaybackService2.getCurrentIndex() < 0) &&
				!PlaybackService2.getSourceType().isRemoteSource()) {
			// With nothing queued, the panel shows only on a MusicFlow route whose source is
			// DLNA-like or is anything other than DLNA. For example, an empty playlist on a local
			// route gives false, as does an unbound route service.
			return (mMediaRouteService != null
					&& mMediaRouteService
					.getCurrentRoute()
					.isMusicFlow() && PlaybackService2
					.getSourceType().isDlnaLike()) ||
					(mMediaRouteService != null
							&& mMediaRouteService
							.getCurrentRoute()
							.isMusicFlow() && PlaybackService2
							.getSourceType() != SourceType.DLNA);
		}

		return true;
	}

	public boolean isSlidingUpPaneExpanded() {
		return mSlidingUpPanelLayout != null &&
				mSlidingUpPanelLayout.getPanelState() ==
						SlidingUpPanelLayout.PanelState.EXPANDED;
	}

	public void expandSlidingUpPane() {
		if (mSlidingUpPanelLayout != null) {
			if (canShowSlidingUpPane() &&
					mSlidingUpPanelLayout.getPanelState() !=
							SlidingUpPanelLayout.PanelState.EXPANDED) {
				mSlidingUpPanelLayout.
						setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
			}
		}
	}

	public void collapseSlidingUpPane() {
		if (mSlidingUpPanelLayout != null) {
			if (mSlidingUpPanelLayout.getPanelState() !=
					SlidingUpPanelLayout.PanelState.COLLAPSED) {
				mSlidingUpPanelLayout.
						setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			}
		}
	}

	public void hideSlidingUpPane() {
		if (mSlidingUpPanelLayout != null) {
			if (mSlidingUpPanelLayout.getPanelState() !=
					SlidingUpPanelLayout.PanelState.HIDDEN) {
				mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
			}
		}
	}

	/**
	 * Moves the panel to COLLAPSED only from a state other than EXPANDED or COLLAPSED, such as
	 * HIDDEN. An expanded panel is left as it is.
	 */
	public void showSlidingUpPane() {
		if (mSlidingUpPanelLayout != null) {
			if (canShowSlidingUpPane() &&
					(mSlidingUpPanelLayout.getPanelState() !=
							SlidingUpPanelLayout.PanelState.EXPANDED) &&
					(mSlidingUpPanelLayout.getPanelState() !=
							SlidingUpPanelLayout.PanelState.COLLAPSED)) {
				mSlidingUpPanelLayout.
						setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
			}
		}
	}

	protected void restoreActionBar() {
	}

	/**
	 * The up button is always enabled. With the drawer, tapping it opens NavigationActivity for a
	 * result with the current item id. It uses mToolbar, so it must run after
	 * setupMediaContentView has assigned it. The activity title is saved in mTitle.
	 */
	protected void setupNavigationDrawer(boolean withNavigationDrawer) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeActionContentDescription(withNavigationDrawer ?
					R.string.label_lg_smart_audio_menu :
					R.string.label_go_back_to_previous);
		}

		if (withNavigationDrawer) {
			mToolbar.setNavigationOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MediaBaseActivity.this,
									NavigationActivity.class);
							intent.putExtra(
									"selected_menu",
									mCurrentNavItemId);
							startActivityForResult(intent, 3);
						}
					});
			mToolbar.setNavigationIcon(R.drawable.icon_music_action_menu);
		}

		mTitle = getTitle();
	}

	protected boolean excludeTaskStackBuilder() {
		return false;
	}

	/**
	 * Copies the static stack up to and including this activity's component, putting the main
	 * intent in place of entries with no component. If this activity was found, later entries are
	 * dropped and nothing is added; otherwise the current intent is appended, or the main intent
	 * for ACTION_VIEW. For example, A on [Main, A, B] gives [Main, A], and C on the same stack
	 * gives [Main, A, B, C].
	 */
	public void putIntentToTaskStackBuilder() {
		if (excludeTaskStackBuilder()) {
			return;
		}

		int taskCount = 0;
		boolean ownEntryFound = false;
		if (mTaskStackBuilder != null) {
			taskCount = mTaskStackBuilder.getIntentCount();
			if (taskCount > 0) {
				TaskStackBuilder tsb =
						TaskStackBuilder.create(getApplicationContext());

				for (Intent intent : mTaskStackBuilder.getIntents()) {
					ComponentName cn = intent.getComponent();
					if (cn != null) {
						tsb.addNextIntent(intent);
						if (cn.equals(getComponentName())) {
							ownEntryFound = true;
							break;
						}
					} else {
						tsb.addNextIntent(getMainIntent());
					}
				}
				mTaskStackBuilder = tsb;
			}
		} else {
			mTaskStackBuilder =
					TaskStackBuilder.create(getApplicationContext());
		}

		if (!ownEntryFound) {
			Intent newIntent = getIntent();
			/* Do not interact media intents */
			if (!Intent.ACTION_VIEW.equals(newIntent.getAction())) {
				mTaskStackBuilder.addNextIntent(newIntent);
			} else {
				mTaskStackBuilder.addNextIntent(getMainIntent());
			}
		}
	}

	/**
	 * Explicit MAIN/LAUNCHER intent for MainActivity. It stands in for view intents and for stack
	 * entries that have no component.
	 */
	protected Intent getMainIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(
				new ComponentName(this, MainActivity.class));
		return intent;
	}

	@Override
	public void startActivityForResult(
			Intent intent,
			int requestCode) {

		if (intent != null) {
			intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	protected void onActivityResult(
			int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == 120 &&
				resultCode == RESULT_OK) {
			boolean addedToPlaylist =
					intent.getBooleanExtra(
							"result_add_to_playlist",
							false);

			if (addedToPlaylist) {
				Toast.makeText(this, R.string.added_to_playlist,
						Toast.LENGTH_SHORT).show();
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.media_search_menu_item:
				Intent intent = new Intent(MediaBaseActivity.this,
						MusicSearchActivity.class);
				startActivityForResult(intent, 7);
				return true;
			case android.R.id.home:
				if (!(this instanceof MainActivity) &&
						!(this instanceof SubActivity)) {
					NavUtils.navigateUpFromSameTask(this);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Navigate to top level menu items in navigation drawer
	 *
	 * @param position position of a menu item
	 */
	public void navigateToPosition(int position) {
		openFragment(position);
	}

	/**
	 * Maps a drawer item id to the title string, choosing the tablet or phone wording for the
	 * local library. Any other id leaves mTitle unchanged.
	 */
	public void onSectionAttached(int position) {
		switch (position) {
			case R.id.nav_music_cover:
				mTitle = getString(R.string.navigation_my_music_cover);
				break;
			case R.id.nav_local_library:
				mTitle = getString(DeviceUtils.isTablet(this) ?
						R.string.navigation_music_library_local_tablet :
						R.string.navigation_music_library_local_phone);
				break;
			case R.id.nav_speaker_list:
				mTitle = getString(R.string.navigation_connected_speakers);
				break;
			case R.id.nav_music_server:
				mTitle = getString(R.string.navigation_music_server);
				break;
			case R.id.nav_google_cast_services:
				mTitle = getString(R.string.google_cast_setting_ready_apps);
				break;
			case R.id.nav_settings:
				mTitle = getString(R.string.navigation_settings);
				break;
		}
	}

	public void playTrack(AudioItem audioItem) {
		if (mPlaybackFragment != null) {
			mPlaybackFragment.playTrack(audioItem);
		}
	}

	public void playTrack(List<AudioItem> audioList, int startIndex) {
		if (mPlaybackFragment != null) {
			mPlaybackFragment.playList(audioList, startIndex);
		}
	}

	/**
	 * A container plays its items from startIndex. A single AudioItem plays on its own and ignores
	 * startIndex. Any other MediaItem does nothing.
	 */
	public void playTrack(MediaItem mediaItem, int startIndex) {
		if (mPlaybackFragment != null) {
			if (mediaItem instanceof MediaItem.HasItems) {
				mPlaybackFragment.playList(
						((MediaItem.HasItems) mediaItem).getItems(),
						startIndex);
			} else if (mediaItem instanceof AudioItem) {
				mPlaybackFragment.playTrack((AudioItem) mediaItem);
			}
		}
	}

	/**
	 * Null is rejected, and adding a listener that is already registered has no effect.
	 */
	public void registerPlaybackPanelListener(
			SlidingUpPanelLayout.PanelSlideListener panelListener) {
		if (panelListener == null) {
			throw new IllegalArgumentException();
		}

		if (!mPanelListeners.contains(panelListener)) {
			mPanelListeners.add(panelListener);
		}
	}

	public void unregisterPlaybackPanelListener(
			SlidingUpPanelLayout.PanelSlideListener panelListener) {
		if (panelListener == null) {
			throw new IllegalArgumentException();
		}

		if (mPanelListeners.contains(panelListener)) {
			mPanelListeners.remove(panelListener);
		}
	}

	public static String getDeviceUniqueId() {
		return mDeviceUniqueId;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	/**
	 * Replaces the toolbar title with a custom view showing mTitle. Its content description is
	 * made from mTitle, the label_title string and "1". Accessibility focus then moves to it after
	 * the delay.
	 */
	protected void setActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			LayoutInflater li = LayoutInflater.from(this);
			View customView = li.inflate(R.layout.custom_actionbar, null);
			TextView title = (TextView)
					customView.findViewById(R.id.title_text);
			title.setText(mTitle);
			title.setContentDescription(mTitle +
					", " + getString(R.string.label_title) +
					"1");

			actionBar.setCustomView(customView);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			setAccessibilityFocus(title);
		}
	}

	/*
	* Sends a focus accessibility event to the view after a short delay
	* */
	protected void setAccessibilityFocus(final View view) {
		final Runnable sendFocus = new Runnable() {
			@Override
			public void run() {
				view.sendAccessibilityEvent(
						AccessibilityEvent.TYPE_VIEW_FOCUSED);
			}
		};
		view.postDelayed(sendFocus, 500);
	}

	protected boolean inflateOptionsMenu(int resId, Menu menu) {
		getMenuInflater().inflate(resId, menu);

		return true;
	}

	@Override
	public void onBackPressed() {
		Availability backPressedListener =
				mOnBackPressedListener != null ? mOnBackPressedListener.get() : null;
		if (backPressedListener == null ||
				!backPressedListener.isAvailable()) {
			if (mPlaybackFragment != null) {
				PlaybackFragment.setSavedState(
						getSupportFragmentManager()
								.saveFragmentInstanceState(mPlaybackFragment));
			}

			if (isSlidingUpPaneExpanded()) {
				collapseSlidingUpPane();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
				&& Build.MANUFACTURER.compareTo("LGE") == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
				&& Build.MANUFACTURER.compareTo("LGE") == 0) {
			openOptionsMenu();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		putIntentToTaskStackBuilder();
	}

	/**
	 * Chooses setup type 1001 when the device has Bluetooth LE and the ".ezsetup.activated"
	 * preference is true (its default), and 1000 otherwise. If Bluetooth is off, a dialog starts
	 * setup with 1001 once Bluetooth turns on, or with 1000 if enabling fails. The method returns
	 * early so that the dialog makes the choice.
	 */
	public void addProduct() {
		int type = 1001;
		if (DeviceUtils.hasBluetoothLe(this)
				&& mPreferences.getBoolean(".ezsetup.activated", true)) {
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!bluetoothAdapter.isEnabled()) {
				BluetoothEnableDialog bluetoothDialog =
						new BluetoothEnableDialog(MediaBaseActivity.this,
								R.string.new_setup_bluetooth_request_title,
								R.string.new_setup_bluetooth_request_message) {
							@Override
							protected void onBluetoothOn() {
								startPrepareSetupActivity(1001);
							}

							@Override
							protected void onEnableFailed() {
								startPrepareSetupActivity(1000);
							}
						};
				bluetoothDialog.showDialog();
				return;
			}
		} else {
			type = 1000;
		}

		startPrepareSetupActivity(type);
	}

	/**
	 * Order matters here. The transition is set before the content view; the toolbar becomes the
	 * support action bar before setupNavigationDrawer reads getSupportActionBar; and the panel is
	 * wired last, once its views exist.
	 */
	protected void setupMediaContentView(int layoutResId,
										 boolean withNavigationDrawer,
										 boolean haveToWaitTransition) {
		if (haveToWaitTransition) {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}

		setContentView(layoutResId);

		mAppBar = (AppBarLayout) findViewById(R.id.appbar);
		mCoordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbarProgressWheel = (ProgressWheel) findViewById(R.id.toolbar_progress_wheel);
		setSupportActionBar(mToolbar);
		setupNavigationDrawer(withNavigationDrawer);
		setupPlaybackSlidingUpPanel();
	}

	/**
	 * Looks up the fragment and the panel in the new layout. Dragging is limited to the fragment's
	 * header view when that view exists. The listener is installed only when the fragment, its
	 * view and the panel are all present.
	 */
	private void setupPlaybackSlidingUpPanel() {
		mPlaybackFragment = (PlaybackFragment)getSupportFragmentManager()
								.findFragmentById(R.id.playback_sliding_up_panel);
		mSlidingUpPanelLayout = (com.lge.media.musicflow.widget.
						SlidingUpPanelLayout) findViewById(R.id.sliding_up_panel_layout);

		if (mPlaybackFragment != null && mSlidingUpPanelLayout != null &&
				mPlaybackFragment.getView() != null) {
			View dragView = mPlaybackFragment.getView()
					.findViewById(R.id.playback_sliding_panel_layout);
			if (dragView != null) {
				mSlidingUpPanelLayout.setDragView(dragView);
			}

			setPanelSlidingListener();
		}
	}

	/**
	 * Passes each panel event on to every listener in the static set. An expanded panel hides the
	 * coordinator content behind it, and collapsing or hiding the panel shows that content again.
	 */
	protected void setPanelSlidingListener() {
		mSlidingUpPanelLayout.setPanelSlideListener(
				new SlidingUpPanelLayout.PanelSlideListener() {
					@Override
					public void onPanelAnchored(View panel) {
						Set<SlidingUpPanelLayout.PanelSlideListener> panelListeners =
								MediaBaseActivity
										.mPanelListeners;
						if (panelListeners != null) {
							for (SlidingUpPanelLayout.PanelSlideListener panelListener :
									panelListeners) {
								panelListener.onPanelAnchored(panel);
							}
						}
					}

					@Override
					public void onPanelCollapsed(View panel) {
						Set<SlidingUpPanelLayout.PanelSlideListener> panelListeners =
								MediaBaseActivity
										.mPanelListeners;
						if (panelListeners != null) {
							for (SlidingUpPanelLayout.PanelSlideListener panelListener :
									panelListeners) {
								panelListener.onPanelCollapsed(panel);
							}
						}

						DeviceUtils.setVisible(mCoordinator, true);
					}

					@Override
					public void onPanelExpanded(View panel) {
						Set<SlidingUpPanelLayout.PanelSlideListener> panelListeners =
								MediaBaseActivity
										.mPanelListeners;
						if (panelListeners != null) {
							for (SlidingUpPanelLayout.PanelSlideListener panelListener :
									panelListeners) {
								panelListener.onPanelExpanded(panel);
							}
						}

						DeviceUtils.setVisible(mCoordinator, false);
					}

					@Override
					public void onPanelHidden(View panel) {
						Set<SlidingUpPanelLayout.PanelSlideListener> panelListeners =
								MediaBaseActivity
										.mPanelListeners;
						if (panelListeners != null) {
							for (SlidingUpPanelLayout.PanelSlideListener panelListener :
									panelListeners) {
								panelListener.onPanelHidden(panel);
							}
						}

						DeviceUtils.setVisible(mCoordinator, true);
					}

					@Override
					public void onPanelSlide(
							View panel,
							float slideOffset) {
						Set<SlidingUpPanelLayout.PanelSlideListener> panelListeners =
								MediaBaseActivity
										.mPanelListeners;
						if (panelListeners != null) {
							for (SlidingUpPanelLayout.PanelSlideListener panelListener :
									panelListeners) {
								panelListener.onPanelSlide(panel, slideOffset);
							}
						}
					}
				});
	}

	/**
	 * Shows or hides both the main content and the panel through DeviceUtils.setVisible.
	 */
	public void updateAccessibility(boolean enabled) {
		DeviceUtils.setVisible(mCoordinator, enabled);
		DeviceUtils.setVisible(mSlidingUpPanelLayout, enabled);
	}

	private WeakReference<Availability> mOnBackPressedListener = null;
	/**
	 * Stores the back listener weakly, so it does not keep the listener alive, and passing null
	 * clears it.
	 */
	public void setOnBackPressedLister(Availability onBackPressedListener) {
		if (mOnBackPressedListener != null) {
			mOnBackPressedListener.clear();
			mOnBackPressedListener = null;
		}

		if (onBackPressedListener != null) {
			mOnBackPressedListener =
					new WeakReference<>(onBackPressedListener);
		}
	}

	/**
	 * Calls the app bar behavior's onNestedFling with vertical velocity -10000 and consumed set to
	 * false, moving the app bar as a hard fling would. It does nothing if the layout params carry
	 * no AppBarLayout behavior.
	 */
	protected void showCollapsedToolbar() {
		if (mCoordinator != null && mAppBar != null) {
			ViewGroup.LayoutParams lp = mAppBar.getLayoutParams();
			if (lp instanceof CoordinatorLayout.LayoutParams) {
				AppBarLayout.Behavior behavior =
						(AppBarLayout.Behavior)
								((CoordinatorLayout.LayoutParams) lp)
										.getBehavior();
				if (behavior != null) {
					behavior.onNestedFling(mCoordinator, mAppBar, null, 0f,
							-10000f, false);
				}
			}
		}
	}

	/**
	 * Refreshes the fragment after a route change and shows the collapsed panel.
	 */
	public void setPlaybackPanel() {
		if (mPlaybackFragment != null) {
			mPlaybackFragment.updateForRouteChange();
			showSlidingUpPane();
		}
	}

	/**
	 * Unlike playTrack, this dereferences mPlaybackFragment without a check, so the fragment must
	 * already exist.
	 */
	public void setCPView(
			AudioItem audioItem,
			boolean initiator) {

		mPlaybackFragment.playCpTrack(audioItem, initiator);
	}

	/**
	 * Marks routeId as the active function, with any nonzero status counting as active. It then
	 * shows a FunctionInfoResponse of that type in the panel, which requires mPlaybackFragment.
	 */
	public void setTXView(
			int routeId,
			int status) {

		FunctionInfoResponse functionInfoResponse =
				new FunctionInfoResponse();
		functionInfoResponse.data =
				functionInfoResponse.new Data();

		PlaybackService2.setFunction(routeId, true);
		PlaybackService2.setActive(status != 0);

		functionInfoResponse.data.type = routeId;
		mPlaybackFragment.showFunctionInfo(functionInfoResponse);
		showSlidingUpPane();
	}

	public void refreshFavorite() {
		mPlaybackFragment.updateFavoriteState();
	}

	@Override
	public void hearShake() {
		if (mShakePhoneEnabled) {
			LocalBroadcastManager.getInstance(this)
					.sendBroadcast(new Intent(ACTION_PHONE_SHAKED));
		}

		if (mPreferences.getBoolean(".developer.enabled", false)) {
			String toastString = "Shake Detected";
			if (!mShakePhoneEnabled) {
				toastString += ", not activated";
			}

			Log.e(TAG, toastString);
		}
	}

	/**
	 * A single toast is reused, so a new message replaces its text rather than queuing another
	 * toast.
	 */
	public void toastMessage(CharSequence message) {
		mToast.setText(message);
		mToast.show();
	}

	public void toastMessage(int resId) {
		mToast.setText(resId);
		mToast.show();
	}

	private void sendVolumeRequest(
			InetSocketAddress socketAddress,
			boolean volumeUp) {

		AsyncSocketManager.getInstance()
				.send(socketAddress, volumeUp ? new VolumeUpRequest() : new VolumeDownRequest());
	}

	/**
	 * Runs on the Timer's own thread. It checks the key flag again on the UI thread, because the
	 * key may be released before the posted runnable runs.
	 */
	class VolumeKeyTimerTask extends TimerTask {

		@Override
		public void run() {
			if (mHasVolumeKeyPressed) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mHasVolumeKeyPressed)
							requestVolume(mHasVolumeUpPressed);
					}
				});
			}
		}
	}

	/**
	 * Uses the playback fragment, or else the last SpeakerRouteFragment in the fragment manager.
	 * Remote sources use the global group id. A group of 0 sends to the selected route's socket
	 * only; any other group sends to every known device in that group. For example, group 2 with
	 * two of three devices in it sends two requests.
	 */
	protected void requestVolume(
			boolean volumeUp) {

		SpeakerRouteFragment fragment = mPlaybackFragment;
		if (fragment == null) {
			List<Fragment> fragments =
					getSupportFragmentManager().getFragments();
			for (int i = fragments.size() - 1; i >= 0; --i) {
				if (fragments.get(i) instanceof SpeakerRouteFragment) {
					fragment = (SpeakerRouteFragment) fragments.get(i);
					break;
				}
			}
		}

		if (fragment != null) {
			fragment.showVolumeDialog();

			int groupId = fragment.getSelectedRouteGroupId();

			if (PlaybackService2.getSourceType().isRemoteSource()) {
				groupId = PlaybackService2.getGroupId();
			}

			if (groupId == 0) {
				InetSocketAddress socketAddress =
						fragment.getSelectedRouteSocketAddress();
				if (socketAddress != null) {
					sendVolumeRequest(socketAddress, volumeUp);
				}
			} else {
				for (MusicFlowRoute route : MediaRouteService.getDevices().values()) {
					if (groupId == route.getGroupId()) {
						sendVolumeRequest(route.getSocketAddress(), volumeUp);
					}
				}
			}
		}
	}

	/**
	 * Does nothing until setupMediaContentView has found both the toolbar and the wheel. Hiding
	 * stops the spin before removing the wheel.
	 */
	public void showToolbarProgressWheel(boolean show) {
		if (mToolbar != null && mToolbarProgressWheel != null) {
			if (show) {
				mToolbarProgressWheel.setVisibility(View.VISIBLE);
				mToolbarProgressWheel.spin();
			} else {
				mToolbarProgressWheel.stopSpinning();
				mToolbarProgressWheel.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cancelable dialog whose connect button starts addProduct.
	 */
	protected void showConnectionAlertDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.no_speaker_description))
				.setCancelable(true)
				.setPositiveButton(R.string.connect,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								addProduct();
							}
						});
		alertDialogBuilder.show();
	}

	/**
	 * The positive button, labelled cancel, only closes the dialog. The negative button, labelled
	 * settings, calls turnOnWifi.
	 */
	protected void showWifiTurningOnDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
				.setMessage(getResources().getString(R.string.go_to_wifi_connection_description))
				.setCancelable(true)
				.setPositiveButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
				.setNegativeButton(R.string.settings,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								turnOnWifi();
							}
						});
		alertDialogBuilder.show();
	}

	/**
	 * Enables Wi-Fi if it is off, then always opens the system Wi-Fi settings screen.
	 */
	protected void turnOnWifi() {
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

	/**
	 * On Lollipop and later, the postponed enter transition starts at the view's first pre-draw,
	 * when layout is done. The listener removes itself so it fires only once. A null view starts
	 * the transition at once; below Lollipop nothing happens.
	 */
	public void scheduleStartPostponedTransition(final View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (view != null) {
				view.getViewTreeObserver()
						.addOnPreDrawListener(
								new ViewTreeObserver
										.OnPreDrawListener() {
									@Override
									public boolean onPreDraw() {
										view.getViewTreeObserver()
												.removeOnPreDrawListener(this);
										MediaBaseActivity.this
												.startPostponedEnterTransition();
										return true;
									}
								});
			} else {
				startPostponedEnterTransition();
			}
		}
	}

	private Timer mTimer = null;
	/**
	 * Repeats every 500 ms, starting 500 ms after the press. Together with the immediate request
	 * in setVolumePressed, holding the key for 1.2 s sends requests at 0, 0.5 and 1.0 s.
	 */
	private void startTimer() {
		mTimer = new Timer();
		VolumeKeyTimerTask clearKeyTask = new VolumeKeyTimerTask();
		int delay = 500;
		int period = 500;
		mTimer.schedule(clearKeyTask, delay, period);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Auto-repeated key-down events do not restart the timer while it exists, but they still
	 * update the direction flag that the timer reads.
	 */
	private void setVolumePressed() {
		mHasVolumeKeyPressed = true;

		if (mTimer == null) {
			requestVolume(mHasVolumeUpPressed);
			startTimer();
		}
	}

	/**
	 * Releasing the key clears the flag and cancels the timer, so the next press sends a request
	 * at once.
	 */
	private void setVolumeUnPressed() {
		mHasVolumeKeyPressed = false;

		stopTimer();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		if (isLocalPlaying() && !PlaybackService2.getSourceType().isRemoteSource()) {
			return super.dispatchKeyEvent(event);
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (action == KeyEvent.ACTION_DOWN) {
					mHasVolumeUpPressed = true;
					setVolumePressed();
					return true;
				} else if (action == KeyEvent.ACTION_UP) {
					setVolumeUnPressed();
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (action == KeyEvent.ACTION_DOWN) {
					mHasVolumeUpPressed = false;
					setVolumePressed();
					return true;
				} else if (action == KeyEvent.ACTION_UP) {
					setVolumeUnPressed();
				}
			default:
				break;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Empty hook for subclasses; navigateToPosition delegates to it.
	 */
	public void openFragment(int position) {
	}

	/**
	 * Accepts only types 1001 and 1000 and throws IllegalArgumentException for any other. It
	 * launches PrepareSetupActivity with the type in ".setup_type".
	 */
	private void startPrepareSetupActivity(int type) {
		if (type != 1001 &&
				type != 1000) {
			throw new IllegalArgumentException(
					"Setup type is invalid " + type);
		}

		Intent intent = new Intent(this, PrepareSetupActivity.class);
		intent.putExtra(".setup_type", type);
		startActivityForResult(intent, 16);
	}
}
