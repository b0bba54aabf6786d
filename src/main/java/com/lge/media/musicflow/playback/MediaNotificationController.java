/*
 * Builds and keeps up the foreground media notification for the playback service, and turns taps
 * on its buttons back into transport commands. connectToSession makes a MediaControllerCompat from
 * the service's session token. start then registers a controller callback and this broadcast
 * receiver, fills in default metadata and playback state when the session has none, and posts the
 * notification. New metadata and state arrive either through the controller callback or through
 * updateMetadata and updatePlaybackState, and both paths rebuild the notification in
 * updateNotification, which posts it with startForeground. Button taps come back as package-scoped
 * broadcasts that onReceive hands to the transport controls, so connectToSession must have set
 * them up before a button is pressed.
 */
package com.lge.media.musicflow.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.lge.media.musicflow.MainActivity;
import com.lge.media.musicflow.MediaActionReceiver;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.speaker.SourceType;
import com.lge.media.musicflow.util.DeviceUtils;

/**
 * Extends BroadcastReceiver so that start can register this same instance to receive the
 * broadcasts fired by the notification's buttons.
 */
public class MediaNotificationController extends BroadcastReceiver {

    /**
     * These action strings name the Intents inside the button PendingIntents, fill the
     * IntentFilter built in start, and are the cases that handleAction switches on.
     */
    private static final String ACTION_MEDIA_PLAY = "com.lge.media.musicflow.action.MEDIA_PLAY";
    private static final String ACTION_MEDIA_PAUSE = "com.lge.media.musicflow.action.MEDIA_PAUSE";
    private static final String ACTION_MEDIA_STOP = "com.lge.media.musicflow.action.MEDIA_STOP";
    private static final String ACTION_MEDIA_NEXT = "com.lge.media.musicflow.action.MEDIA_NEXT";
    private static final String ACTION_MEDIA_PREV = "com.lge.media.musicflow.action.MEDIA_PREV";
    private static final String ACTION_MEDIA_CLOSE = "com.lge.media.musicflow.action.MEDIA_CLOSE";
    private static final String EXTRA_SHOW_PLAYBACK_ON_STARTUP = "com.lge.media.musicflow.SHOW_PLAYBACK_ON_STARTUP";
    private static final String NOTIFICATION_CHANNEL_ID = "musicflow_channel_id";
    private static final String NOTIFICATION_CHANNEL_NAME = "musicflow_channel";
    /**
     * One ID is used by startForeground, by cancel in stop and by Picasso's repost, so each new
     * notification replaces the one before it.
     */
    private static final int NOTIFICATION_ID = 444;
    private static final int REQUEST_CODE_STOP = 103;
    private static final int REQUEST_CODE_EXIT = 104;

    /**
     * Kept across rebuilds: once it exists, updatePlayPauseAction changes its fields in place, and
     * updateNotification copies those fields into a fresh Action on each build.
     */
    private NotificationCompat.Action playPauseAction;

    /**
     * Notification variables.
     */
    protected int accentColor;

    /**
     * Listens to the connected session; it is registered only while started (in start or
     * connectToSession) and unregistered in stop.
     */
    private final MediaControllerCompat.Callback controllerCallback =
        new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                mMetadata = metadata;
                // Empty metadata is stored but does not trigger a rebuild, and the rebuild is also
                // skipped when no playback service is available.
                if ( mMetadata.size() > 0) {
                    PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();
                    if ( mediaPlayService != null ) {
                        updateNotification(mediaPlayService);
                    }
                }

            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                final long storedState = mPlaybackState.getState();
                final long newState = state.getState();
                // Only a change of state code causes work. A new state with the same code, such as
                // PLAYING again with a different action mask, is dropped and the old actions are
                // kept. STOPPED is stored but posts nothing, so the last notification stays as it
                // was.
                if (storedState != newState) {
                    mPlaybackState = state;
                    final int stateReal = mPlaybackState.getState();
                    if ( stateReal != PlaybackStateCompat.STATE_STOPPED ) {
                        PlaybackService2 mediaPlayService = MediaBaseActivity.getMediaPlayService();
                        if (mediaPlayService != null) {
                            updateNotification(mediaPlayService);
                        }
                    }
                }

            }

            @Override
            public void onSessionDestroyed() {
                super.onSessionDestroyed();
                // Reattaches to whatever token PlaybackService2.getSessionToken() now returns.
                connectToSession();
            }
        };



    /**
     * Keyed by drawable resource ID, so the icon chosen for a button also finds that button's
     * PendingIntent; updatePlayPauseAction depends on this.
     */
    protected final SparseArray<PendingIntent> pendingIntents = new SparseArray<>();

    protected boolean isRegistered = false;
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;
    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaControllerCompat mMediaController;
    private MediaSessionCompat.Token mSessionToken;

    private NotificationManager notificationManager;
    private Context context = null;

    public MediaNotificationController(Context context) {
        this.context = context;
        // dark gray when the theme has no primary color
        this.accentColor = DeviceUtils.getThemeColor(
                context, R.attr.colorPrimary, -12303292);

        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();

        // All five broadcasts share request code 100 but carry different actions, so the system
        // keeps them as separate PendingIntents. setPackage limits delivery to this app, and
        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent left by an earlier instance.
        final String pkg = this.context.getPackageName();
        pendingIntents.put(
                R.drawable.playback_noti_ex_pause,
                PendingIntent.getBroadcast(
                        this.context,
                        100,
                        new Intent(ACTION_MEDIA_PAUSE).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(
                R.drawable.playback_noti_ex_play,
                PendingIntent.getBroadcast(
                        this.context,
                        100,
                        new Intent(ACTION_MEDIA_PLAY).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(
                R.drawable.playback_noti_ex_prev,
                PendingIntent.getBroadcast(
                        this.context,
                        100,
                        new Intent(ACTION_MEDIA_PREV).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(
                R.drawable.playback_noti_ex_next,
                PendingIntent.getBroadcast(
                        this.context,
                        100,
                        new Intent(ACTION_MEDIA_NEXT).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT));
        pendingIntents.put(
                R.drawable.playback_noti_ex_stop_normal,
                PendingIntent.getBroadcast(
                        this.context,
                        100,
                        new Intent(ACTION_MEDIA_STOP).setPackage(pkg),
                        PendingIntent.FLAG_CANCEL_CURRENT));
    }



    /**
     * Separate request codes keep the launch intent with the extra apart from the one without it.
     * With FLAG_UPDATE_CURRENT and a single shared code, the later call would overwrite the
     * earlier one's extras, because extras are not compared when PendingIntents are matched.
     */
    private PendingIntent createLaunchIntent(boolean showPlayback) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(context, MainActivity.class));

        int requestCode;
        if (showPlayback) {
            intent.putExtra(EXTRA_SHOW_PLAYBACK_ON_STARTUP, true);
            requestCode = 101;
        } else {
            requestCode = 102;
        }
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps a received action to a transport command. Any other action, including the close action,
     * does nothing. mTransportControls is set only by connectToSession.
     */
    private void handleAction(String action) {
        if(action!=null){
        switch (action) {
            case ACTION_MEDIA_PLAY:
                mTransportControls.play();
                break;
            case ACTION_MEDIA_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_MEDIA_STOP:
                mTransportControls.stop();
                break;
            case ACTION_MEDIA_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_MEDIA_PREV:
                mTransportControls.skipToPrevious();
                break;
        }
        }
    }

    /**
     * Rebuilds the whole MediaStyle notification from mMetadata and mPlaybackState, then posts it
     * as the service's foreground notification.
     */
    private void updateNotification(PlaybackService2 mediaPlayService) {
        // Runs before the null check so that playPauseAction follows the latest state even when
        // nothing gets posted.
        updatePlayPauseAction();

        if ((mMetadata == null) || (mPlaybackState == null)) {
            return; // not initialized
        }

        final SourceType currentSource = PlaybackService2.getSourceType();
        final android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createCloseIntent());



        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        // The action bitmask decides which buttons appear. Example: the default state that start
        // builds for a source that is not offline has only PLAY_FROM_MEDIA_ID, PLAY and PAUSE set.
        // So no prev or next button is added, and for a DLNA-like source the compact view shows
        // index 0, the play/pause button.
        final long actions = mPlaybackState.getActions();
        if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notiBuilder.addAction(R.drawable.playback_noti_ex_prev,
                    context.getString(R.string.media_prev),pendingIntents.get(R.drawable.playback_noti_ex_prev));
        }

        // Copying the shared action means later in-place changes to playPauseAction cannot alter
        // an action already added to this builder.
        if (currentSource.isDlnaLike()) {
            NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(playPauseAction.icon,playPauseAction.title,playPauseAction.actionIntent);
            notiBuilder.addAction(actionBuilder.build());
        }

        if ((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notiBuilder.addAction(R.drawable.playback_noti_ex_next,
                    context.getString(R.string.media_next),pendingIntents.get(R.drawable.playback_noti_ex_next));
        }

        // Compact-view indices count the actions in the order they were added above.
        if (((actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
                && ((actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)) {
            // prev, play/pause and next in the compact view.
            style.setShowActionsInCompactView(0, 1, 2);
        } else if (currentSource.isDlnaLike()) {
            style.setShowActionsInCompactView(0);
        } else if (currentSource.isAlarmSelected()) {
            // For an alarm source a stop button is added; when neither skip bit is set, it is the
            // only action so far and so becomes index 0.
            notiBuilder.addAction(R.drawable.playback_noti_ex_stop_normal,
                    context.getString(R.string.media_stop),pendingIntents.get(R.drawable.playback_noti_ex_stop_normal));
            style.setShowActionsInCompactView(0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The exit action is added after any compact-view choice, so it shows only in the
            // expanded view.
            notiBuilder.addAction(R.drawable.ic_notification_close_normal,
                    context.getString(R.string.app_exit), createCloseIntent());
        }

        // Load Album art
        Bitmap bitmap = null;
        boolean shouldLoadImage = false;
        Bitmap artBitmap = null;
        // The art bitmap is read only when an art URI is present. A DLNA-like source shows that
        // bitmap, or else the default image plus a later download. Every other source always shows
        // its own source icon.
        String newUri = mMetadata.getString("android.media.metadata.ALBUM_ART_URI");
        boolean hasArtUri = newUri != null && !newUri.isEmpty();
        if (hasArtUri) {
            artBitmap = mMetadata.getBitmap("android.media.metadata.ALBUM_ART");
        }
        if (currentSource.isDlnaLike()) {
            if (artBitmap == null || artBitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_album_art_default);
                if (!TextUtils.isEmpty(newUri)) {
                    shouldLoadImage = true;
                }
            } else {
                // A mutable copy, so the notification holds its own bitmap instead of the one
                // stored in the metadata.
                bitmap = artBitmap.copy(artBitmap.getConfig(), true);
                shouldLoadImage = false;
            }
        } else {
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    currentSource.iconRes);
            shouldLoadImage = false;
        }

        String title = mMetadata.getString("android.media.metadata.TITLE");
        String album = mMetadata.getString("android.media.metadata.ALBUM");
        String artist = mMetadata.getString("android.media.metadata.ARTIST");


        final Notification noti = notiBuilder.setStyle(style)
                .setColor(accentColor)
                .setShowWhen(false)
                .setWhen(0L)
                .setSmallIcon(R.drawable.ic_stat_music)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(title)
                .setContentText(artist)
                .setSubText(album)
                .setContentIntent(createLaunchIntent(true /*showPlayback*/))
                .setDeleteIntent(createStopIntent())
                .setLargeIcon(bitmap) // set default bitmap.
                .build();

        // The notification is posted before the art download starts, so the default image shows at
        // once and loadAlbumArt can swap it in later.
        mediaPlayService.startForeground(NOTIFICATION_ID, noti);

        if (shouldLoadImage) {
            loadAlbumArt(Uri.parse(newUri), noti);
        }
    }

    /**
     * Chooses the pause icon and label while playing and the play ones in every other state,
     * taking the PendingIntent that pendingIntents stores under that icon. With no state yet, it
     * leaves playPauseAction as it was, which may be null.
     */
    private void updatePlayPauseAction() {

        if(mPlaybackState!= null) {

            final String label;
            final int icon;
            if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                label = context.getString(R.string.media_pause);
                icon = R.drawable.playback_noti_ex_pause;
            } else {
                label = context.getString(R.string.media_play);
                icon = R.drawable.playback_noti_ex_play;
            }
            if(playPauseAction == null)
                playPauseAction = new NotificationCompat.Action(icon, label, pendingIntents.get(icon));
            else {
                playPauseAction.icon = icon;
                playPauseAction.title = label;
                playPauseAction.actionIntent = pendingIntents.get(icon);
            }

        }
    }

    /**
     * Used by the MediaStyle cancel button, the exit action and the layout in show.
     * FLAG_UPDATE_CURRENT with the fixed request code makes all of them share one PendingIntent.
     */
    private PendingIntent createCloseIntent() {
        final Intent intent = new Intent(ACTION_MEDIA_CLOSE);

        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_EXIT,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createStopIntent() {
        final Intent intent = new Intent(ACTION_MEDIA_STOP);
        // The explicit component sends this delete intent to MediaActionReceiver, so it is
        // delivered even when this receiver is not registered.
        intent.setComponent(new ComponentName(context.getPackageName(), MediaActionReceiver.class.getName()));
        return PendingIntent.getBroadcast(
                context,
                REQUEST_CODE_STOP,
                intent,
                0);
    }


    /**
     * Does nothing unless start has run, and clears the flag afterwards so that start can run
     * again.
     */
    public void stop() {
        if (!isRegistered) {
            return;
        }
        if ( mMediaController != null ) {
            mMediaController.unregisterCallback(controllerCallback);
        }
        try {
            // The notification is cancelled before unregistering, so it is removed even if
            // unregisterReceiver throws.
            notificationManager.cancel(NOTIFICATION_ID);
            context.unregisterReceiver(this);
        } catch ( IllegalArgumentException e ) {
            // receiver was not registered
        }

        isRegistered = false;
    }

    /**
     * Picasso loads the image into the icon view of the notification's RemoteViews and reposts the
     * notification under NOTIFICATION_ID when it finishes; on failure it shows the default art.
     * The expanded view is updated only when it exists. Any exception is printed and swallowed,
     * which leaves the default image in place.
     */
    protected void loadAlbumArt(Uri uri, Notification noti) {

        try {
            if ((uri != null) && (!uri.toString().isEmpty())) {


                Picasso.with(context)
                        .load(uri)
                        .error(R.drawable.ic_album_art_default)
                        .into(noti.contentView, R.id.icon, NOTIFICATION_ID, noti);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        && noti.bigContentView != null) {
                    Picasso.with(context)
                            .load(uri)
                            .error(R.drawable.ic_album_art_default)
                            .into(noti.bigContentView, R.id.icon, NOTIFICATION_ID, noti);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        handleAction(intent.getAction());
    }


    /**
     * Always stores the metadata but rebuilds only while started. Before start, the stored value
     * is used unless a connected controller supplies its own.
     */
    public void updateMetadata(MediaMetadataCompat metadata, PlaybackService2 mediaPlayService) {
        mMetadata = metadata;
        if (isRegistered) {
            updateNotification(mediaPlayService);
        }
    }

    /**
     * Uses the same state-code filter as the controller callback; the first state is always
     * accepted because nothing is stored yet.
     */
    public void updatePlaybackState(PlaybackStateCompat state, PlaybackService2 mediaPlayService) {
        if (mPlaybackState == null || mPlaybackState.getState() != state.getState()) {
            mPlaybackState = state;
            if (isRegistered) {
                updateNotification(mediaPlayService);
            }
        }
    }

    /**
     * A second call while started returns at once, so the callback and receiver are never
     * registered twice.
     */
    public void start(PlaybackService2 mediaPlayService) {
        if (isRegistered) {
            return;
        }

        if ( mMediaController != null ) {
            // The controller's current values are read after the callback is registered, so
            // changes that come later arrive through the callback.
            mMediaController.registerCallback(controllerCallback);
            mMetadata = mMediaController.getMetadata();
            mPlaybackState = mMediaController.getPlaybackState();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MEDIA_NEXT);
        intentFilter.addAction(ACTION_MEDIA_PAUSE);
        intentFilter.addAction(ACTION_MEDIA_PLAY);
        intentFilter.addAction(ACTION_MEDIA_PREV);
        intentFilter.addAction(ACTION_MEDIA_STOP);
        context.registerReceiver(this, intentFilter);

        if ( mMetadata == null ) {
            mMetadata = new MediaMetadataCompat.Builder().build();
        }

        if ( mPlaybackState == null ) {
            final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            // Offline CP sources get skip next and previous in the default state, so their
            // notification shows prev and next buttons. Other sources get only play and pause.
            stateBuilder.setActions(PlaybackService2.getSourceType().isCpOffline() ?
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE
                    : PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_PAUSE);
            // The default state mirrors the service's current playing flag at position 0 and
            // normal speed.
            final boolean isPlaying = mediaPlayService.isPlaying();
            stateBuilder.setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                    0L, 1.0F);

            mPlaybackState = stateBuilder.build();
        }

        // Must be set before updateNotification, because the update methods and
        // show check this flag.
        isRegistered = true;

        updateNotification(mediaPlayService);
    }

    /**
     * Returns without change when no token exists or the token matches the current one, so
     * repeated calls keep the existing controller and callback.
     */
    public void connectToSession() {
        final MediaSessionCompat.Token token = PlaybackService2.getSessionToken();
        if ( token == null) {
            return;
        }
        if ( mSessionToken != null && mSessionToken.equals(token)) {
            return;
        }

        if ( mMediaController != null ) {
            mMediaController.unregisterCallback(controllerCallback);
        }

        mSessionToken = token;

        try {
            mMediaController = new MediaControllerCompat(context, mSessionToken);
            mTransportControls = mMediaController.getTransportControls();
             // Registers the callback only when already started; otherwise start registers it
             // later.
             if ( isRegistered ) {
                  mMediaController.registerCallback(controllerCallback);
             }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a simple "server running" notification under the same ID. It is skipped while started
     * so that it never replaces the media notification, and a later start replaces it.
     */
    public void show(PlaybackService2 mediaPlayService) {
        if ( isRegistered ) {
            return;
        }


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.media_server_is_running))
                .setContentIntent(createLaunchIntent(false))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // From Jelly Bean on, a standard ongoing notification with an exit action is used. Older
        // versions get a custom layout whose exit view carries the close intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder
                    .setOngoing(true)
                    .addAction(R.drawable.ic_notification_close_normal,
                            context.getString(R.string.app_exit), createCloseIntent());
        } else {
            RemoteViews notificationView = new RemoteViews(context.getPackageName(),
                    R.layout.notification_server_running_compat);
            notificationView.setImageViewResource(R.id.noti_server_icon, R.drawable.ic_stat_music);
            notificationView.setTextViewText(R.id.noti_server_title,
                    context.getString(R.string.app_name));
            notificationView.setTextViewText(R.id.noti_server_subtitle,
                    context.getString(R.string.media_server_is_running));
            notificationView.setOnClickPendingIntent(R.id.noti_server_exit, createCloseIntent());
            notificationBuilder.setContent(notificationView);
        }

        mediaPlayService.startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    /**
     * Called from the constructor before any notification is built. The channel has its sound set
     * to null, so notifications on it make no sound.
     */
    public void createNotificationChannel() {
        // NotificationChannel exists only on API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if ( notificationManager != null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);
            channel.setSound(null,null);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
