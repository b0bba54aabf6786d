/*
 * Runs the now-playing panel, a sliding panel with a collapsed mini player and an expanded full
 * player. Its buttons send play, pause, seek, skip, shuffle, repeat, mute and favorite actions
 * either to the PlaybackService2 from MediaBaseActivity or, for sources played on the speaker, as
 * socket requests through AsyncSocketManager. State comes back three ways: playbackCallback gets
 * service events, socketListener gets speaker messages and posts them to the main thread, and the
 * RouteListener methods react to routes being added or selected. Most incoming paths end in
 * updateTrackInfo, playCpTrack or showFunctionInfo, which repaint the panel and then pick
 * showSpeakerState, showSpotifyState or resetPanel to set which controls are visible and enabled.
 * Listeners follow the lifecycle: panel and playback listeners from onStart to onStop, socket and
 * route listeners from onResume to onPause, and the favorites database helper from onCreate to
 * onDestroy.
 */
package com.lge.media.musicflow.playback;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.format.AudioFormat;
import com.lge.media.musicflow.common.AudioItem;
import com.lge.media.musicflow.library.item.AlbumArtItem;
import com.lge.media.musicflow.library.item.TrackIdItem;
import com.lge.media.musicflow.navigation.NavigationDialog;
import com.lge.media.musicflow.onlineservice.embedded.OnlineServiceRequest;
import com.lge.media.musicflow.onlineservice.embedded.deezer.DeezerProcessLibrary;
import com.lge.media.musicflow.onlineservice.embedded.deezer.Responsable;
import com.lge.media.musicflow.onlineservice.embedded.deezer.items.DeezerFavoriteInfo;
import com.lge.media.musicflow.onlineservice.embedded.deezer.playlists.DeezerPlaylistsDialog;
import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRPlayer;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyMessage;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.RhapsodyRequest;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment.playlist.RhapsodyPlaylistsDialog;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.item.RhapsodyPlayListInfo;
import com.lge.media.musicflow.playback.equalizer.ExternalEqualizerDialog;
import com.lge.media.musicflow.playlists.PlaylistsDbHelper;
import com.lge.media.musicflow.playlists.favorites.FavoriteEntry;
import com.lge.media.musicflow.playlists.nowplaying.NowPlayingListActivity;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.AlarmStateRequest;
import com.lge.media.musicflow.route.model.AlarmStateResponse;
import com.lge.media.musicflow.route.model.ContentsProviderInfoRequest;
import com.lge.media.musicflow.route.model.ContentsProviderInfoResponse;
import com.lge.media.musicflow.route.model.FunctionInfoRequest;
import com.lge.media.musicflow.route.model.FunctionInfoResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.MuteChangeResponse;
import com.lge.media.musicflow.route.model.PlayCmdRequest;
import com.lge.media.musicflow.route.model.PlayInfoRequest;
import com.lge.media.musicflow.route.model.PlayInfoResponse;
import com.lge.media.musicflow.route.model.PlayTimeResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.RhapsodyEventResponse;
import com.lge.media.musicflow.route.model.SpeakerNameChangeResponse;
import com.lge.media.musicflow.route.model.UpdateStartResponse;
import com.lge.media.musicflow.route.model.VolumeChangeResponse;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SourceType;
import com.lge.media.musicflow.speaker.SpeakerListFragment;
import com.lge.media.musicflow.util.AlbumArtUtils;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.util.PermissionUtils;
import com.lge.media.musicflow.widget.transform.FadeBandTransform;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Relies on inherited members it does not declare, such as mPreferences, mActivityReference,
 * mDataCallbackCache, getMediaRouteMap, getSelectedRouteSocketAddress and getSelectedRouteGroupId,
 * and joins the route callbacks of MediaRouteService while resumed.
 */
public class PlaybackFragment extends SpeakerRouteFragment
        implements MediaRouteService.RouteListener {

    /**
     * The message types registered together with socketListener in onResume and unregistered in
     * onPause. Every branch of socketListener's dispatch must be paired with a type in this array,
     * so a new message handled there also needs an entry here.
     */
    private static final RouteMessageType[] messageTypes = {
            RouteMessageType.FUNC_INFO,
            RouteMessageType.FUNC_INFO_REQ,
            RouteMessageType.CP_INFO_REQ,
            RouteMessageType.PLAY_INFO,
            RouteMessageType.PLAY_INFO_REQ,
            RouteMessageType.PLAY_TIME,
            RouteMessageType.PRODUCT_INFO_UPDATE,
            RouteMessageType.PRODUCT_INFO,
            RouteMessageType.UPDATE_START,
            RouteMessageType.MUTE_CHANGE,
            RouteMessageType.RHAPSODY_EVENT,
            RouteMessageType.VOLUME_CHANGE,
            RouteMessageType.SPK_NAME_CHANGE,
            RouteMessageType.ALARM_STATE_NOTI,
    };

    /**
     * Remembers the service that the play/pause button last paused. On the next play, resume() is
     * used only when this reference still yields that same service instance. In every other case
     * (nothing paused yet, the reference cleared, or a different service) playback restarts with
     * playFrom at the stored index and position. The reference is weak, so holding it does not
     * keep a released service reachable from the fragment.
     */
    private WeakReference<PlaybackService2> pausedServiceRef = null;

    private View playbackLayout;
    private ImageView panelCoverArt;
    private ImageView coverArtView;
    private ScrollView lyricsScroll;
    private TextView lyricsView;
    private ProgressWheel progressWheel;
    private ProgressWheel panelProgressWheel;
    private ImageButton playPauseButton;
    private ImageButton stopButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private ImageButton eqButton;
    private ImageButton volumeButton;
    private ImageButton muteButton;
    private ImageButton panelPlayPauseButton;
    private ImageButton panelStopButton;
    private ImageButton panelCloseButton;
    private ImageButton thumbUpButton;
    private ImageButton thumbDownButton;
    private ImageButton favoriteButton;
    private ImageButton addToPlaylistButton;
    private ImageButton editCueButton;

    private TextView playTimeText;
    private TextView durationText;
    private TextView trackInfoText;
    private CustomSeekBar seekBar;

    private ImageButton collapsedSendButton;
    private ImageButton expandedSendButton;
    private ImageButton gotoPlaylistButton;
    private ImageButton navigationButton;

    private ImageView speakerIconView;
    private ImageView externalLogoView;
    private LinearLayout playInfoLayout;
    private LinearLayout collapsedLayout;
    private LinearLayout expandedLayout;
    private LinearLayout overflowLayout;
    private TextView panelSpeakerNameText;
    private TextView panelSpeakerNameLabel;
    private TextView controlTrackTitle;
    private TextView controlTrackArtist;
    private TextView controlTrackAlbum;

    /**
     * The last track drawn by updateTrackInfo. Comparing a new track against it decides whether
     * lyrics are reloaded. The SPOTIFY and default branches of handleFunctionInfo hand it back to
     * PlaybackService2, and radio responses with cptype 3 take their album title from it.
     */
    private AudioItem currentTrack = null;
    /**
     * Holds data.source from the last accepted PlayInfoResponse. showSendToSpeakerDialog treats a
     * value of 1 the same as a CP source when it picks the dialog type.
     */
    private int currentSource = 0;
    /**
     * One toast is reused. A new playback error toast cancels the previous one, and the
     * sample-track notice is skipped while an earlier toast is still visible.
     */
    private Toast toast = null;
    /**
     * These two flags remember which thumb button stayed enabled after a rating of the track with
     * id currentTrackId. updateThumbButtons reads them to restore that state when the same track
     * is drawn again.
     */
    private boolean thumbUpAvailable = true;
    private boolean thumbDownAvailable = true;
    /**
     * Static and public, so one value is shared by every instance. It holds the content id last
     * seen by updateThumbButtons, which keeps the thumb state tied to one track across redraws.
     */
    public static long currentTrackId;
    /**
     * The title of the last track that triggered the sample-track toast. Both the
     * ContentsProviderInfoResponse and PlayInfoResponse branches compare against it, so the notice
     * appears once per title and not on every progress report.
     */
    private String lastSampleTitle = "";

    /**
     * Read by onSeek, updateProgress and updateTrackInfo before they write a position to the seek
     * bar or play time. A remote seek clears it, and seekHandler sets it back two seconds later.
     */
    private boolean progressUpdatesEnabled = true;

    private PanelSlideListener panelListener = new PanelSlideListener();

    private PlaylistsDbHelper databaseHelper;
    private Handler handler = new Handler();
    /**
     * Posted once by onMediaServiceConnected with a 2000 ms delay. When it runs it posts
     * broadcastRefresh to the main looper and then removes any copy of itself still queued on
     * handler. If the service connected twice within the delay, the first run therefore cancels
     * the second.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastRefresh();
                    handler.removeCallbacks(progressRunnable);
                }
            });
        }
    };
    /**
     * Set in onCreate to the phone or tablet label. updateSpeakerName shows it for the default
     * route when no sound-bar name replaces it.
     */
    private String defaultSpeakerName;

    /**
     * Only the release of the thumb acts. Dragging does not seek, so only the final position is
     * sent to the service.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                // Without a service the release does nothing, and the bar keeps the position the
                // user dropped it at until the next progress update.
                PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                if (service != null) {
                    if (!MediaBaseActivity.isLocalPlaying()) {
                        // Pending messages are removed before the new one is queued, so every
                        // release restarts the two-second window. Several quick seeks keep updates
                        // off until two seconds after the last release.
                        seekHandler.removeCallbacksAndMessages(null);
                        seekHandler.sendEmptyMessageDelayed(0, 2000);
                        // While this is false, onSeek and updateProgress drop incoming
                        // positions, so positions reported before the seek takes effect cannot
                        // pull the thumb back. Local playback never turns updates off here.
                        progressUpdatesEnabled = false;
                    }

                    // The bar's progress is passed straight to service.seek. It is also written to
                    // the play time at once, so the text changes before any position report
                    // arrives.
                    long progress = seekBar.getProgress();
                    service.seek(progress);
                    playTimeText.setText(DeviceUtils.formatDuration(progress));

                    if (getActivity() != null) {
                        // The description is built from the track duration, the position, a slide
                        // hint and the playing or paused label. The focus event below makes
                        // accessibility services read it out. All of this runs inside the try, so
                        // an exception here, for example from a null current track, is printed and
                        // swallowed after the seek was already sent.
                        seekBar.setContentDescription(getString(R.string.label_play_time,
                                DeviceUtils.formatDurationLocalized(getActivity(),
                                        PlaybackService2.getCurrentTrack().getDuration()),
                                DeviceUtils.formatDurationLocalized(getActivity(),
                                        PlaybackService2.getPosition()),
                                getString(R.string.label_playback_slide),
                                isServicePlaying() ? getString(R.string.label_playing) : getString(R.string.label_paused)));

                        seekBar.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Re-enables progress updates two seconds after a remote seek
    private Handler seekHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Only message 0, queued by onStopTrackingTouch, is handled. Any other what value is
            // ignored.
            switch (message.what) {
                case 0:
                    progressUpdatesEnabled = true;
                    break;
            }
        }
    };

    /**
     * Replaces both play/pause buttons with spinning wheels. While a wheel is shown,
     * isReadyForInput returns false, and showPlayIcon and showPauseIcon leave the buttons alone
     * because they require a wheel that is not spinning.
     */
    private void showBuffering() {
        progressWheel.spin();
        progressWheel.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.GONE);

        panelProgressWheel.spin();
        panelProgressWheel.setVisibility(View.VISIBLE);
        panelPlayPauseButton.setVisibility(View.GONE);
    }

    /**
     * The wheels are stopped before the icon is chosen. This order matters: showPauseIcon and
     * showPlayIcon skip their work while progressWheel still spins. The icon then follows
     * service.isPlaying().
     */
    private void hideBuffering() {
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.GONE);

        panelProgressWheel.stopSpinning();
        panelProgressWheel.setVisibility(View.GONE);

        if (isServicePlaying()) {
            showPauseIcon();
        } else {
            showPlayIcon();
        }
    }

    /**
     * Shared by the full-player and panel play/pause buttons, so both behave the same.
     */
    private View.OnClickListener playPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlaybackService2 service = MediaBaseActivity.getMediaPlayService();

            // An expired service account ends the click before the service is even looked at.
            if (checkServiceAccountExpired()) {
                return;
            }

            if (service == null) {
                return;
            }

            // On pause the icon flips only when pause() reports success, but the service is
            // remembered as paused in either case.
            if (service.isPlaying()) {
                // Pause
                if (service.pause()) {
                    updatePlayPauseIcon(false);
                }

                pausedServiceRef = new WeakReference<>(service);
            } else {
                // Spotify is only resumed. A failed resume returns without touching the icon.
                if (PlaybackService2.getSourceType() == SourceType.SPOTIFY) {
                    if (!service.resume()) {
                        return;
                    }
                } else {
                    // For CP and C4A sources the PLAY command goes to the selected route's socket
                    // and the method returns. The icon is left for the speaker's next play report
                    // to update.
                    if (PlaybackService2.getSourceType() == SourceType.CP
                            || PlaybackService2.getSourceType() == SourceType.C4A) {
                        AsyncSocketManager.getInstance().send(getSelectedRouteSocketAddress(),
                                new PlayCmdRequest(PlayCmdRequest.PlayCtrl.PLAY));
                        return;
                    }

                    // For every other source the local playback flag is cleared before either
                    // resume path below runs.
                    MediaRouteService.setLocalPlayback(false);

                    // Example: the user paused service A, and the service later became B. Then
                    // pausedServiceRef.get() returns A, which is not B, so B starts with playFrom
                    // at the current index and position instead of resume().
                    if (pausedServiceRef == null || pausedServiceRef.get() != service) {
                        service.playFrom(PlaybackService2.getCurrentIndex(), PlaybackService2.getPosition());
                        return;
                    }
                    if (!service.resume()) {
                        return;
                    }
                }
                updatePlayPauseIcon(true);
            }
        }
    };

    /**
     * Registered with PlaybackService2 in onStart and removed in onStop. Each callback re-posts
     * its work with runOnUiThread on the activity in mActivityReference and is dropped when that
     * reference is null or cleared.
     */
    public PlaybackListener playbackCallback = new EmptyPlaybackListener() {
        @Override
        public void onPlaybackCompleted() {
            if (mActivityReference != null && mActivityReference.get() != null) {
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayPauseIcon(false);
                    }
                });
            }
        }

        @Override
        public void onMuteChanged() {

            if (mActivityReference != null && mActivityReference.get() != null) {
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The mute state is read back from the service, not passed in. The muted
                        // drawable on the mute button goes with the label_mute description, and
                        // the volume button switches to its muted variant.
                        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                        if (service.isMuted()) {
                            muteButton.setImageResource(R.drawable.playback_con_mute);
                            muteButton.setContentDescription(getString(R.string.label_mute));
                            volumeButton.setImageResource(R.drawable.playback_con_btn_vol_mute);
                        } else {
                            muteButton.setImageResource(R.drawable.playback_con_unmute);
                            volumeButton.setImageResource(R.drawable.playback_con_btn_vol);
                            muteButton.setContentDescription(getString(R.string.label_unmute));
                        }
                    }
                });
            }
        }

        @Override
        public void onContentChanged(final AudioItem track, final int mediaType, final long duration) {
            if (mActivityReference != null && mActivityReference.get() != null) {
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Content changes are ignored for ALARM and CP sources, whose panel is
                        // drawn by showFunctionInfo and playCpTrack instead.
                        if (PlaybackService2.getSourceType() != SourceType.ALARM
                                && PlaybackService2.getSourceType() != SourceType.CP) {
                            updateTrackInfo(track);
                        }
                    }
                });
            }
        }

        @Override
        public void onSeek(final long position) {
            if (mActivityReference != null && mActivityReference.get() != null) {
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A position is dropped while a remote seek is pending, so a stale report
                        // cannot pull the thumb back. An applied seek also shows the pause icon.
                        if (progressUpdatesEnabled) {
                            seekBar.setProgress((int) position);
                            playTimeText.setText(DeviceUtils.formatDuration(position));
                            updatePlayPauseIcon(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onBufferingChanged(final int status) {
            if (mActivityReference != null && mActivityReference.get() != null) {
                mActivityReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A buffering change sets the bar and play time to zero for every source
                        // except C4A. The play icon is shown in all cases, including the error
                        // status.
                        if (PlaybackService2.getSourceType() != SourceType.C4A) {
                            seekBar.setProgress(0);
                            playTimeText.setText(DeviceUtils.formatDuration(0L));
                        }
                        updatePlayPauseIcon(false);
                        // 7 is the playback error state
                        if (status == 7) {
                            Context context = mActivityReference.get().getApplicationContext();
                            // CP sources get the cp_playback_error text and all other sources get
                            // media_playback_error. The previous toast is cancelled first, so
                            // repeated errors replace each other instead of queuing.
                            String errorMessage = context.getString(PlaybackService2.getSourceType() == SourceType.CP
                                    ? R.string.cp_playback_error : R.string.media_playback_error);
                            if (toast != null) toast.cancel();
                            toast = Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
            }
        }
    };

    /**
     * The static savedState is applied before the fragment is attached, so a new instance starts
     * from the state last passed to setSavedState. The route selector comes from
     * getMediaRouteSelector.
     */
    public PlaybackFragment() {
        super();
        setInitialSavedState(PlaybackFragment.savedState);
        setRouteSelector(getMediaRouteSelector());
    }

    /**
     * A single slot shared by all instances. It stays until setSavedState replaces it, and the
     * constructor never clears it.
     */
    private static Fragment.SavedState savedState;
    public static void setSavedState(Fragment.SavedState saved) {
        savedState = saved;
    }

    private void updateThumbButtons(AlbumArtItem albumArtItem) {
        // A getContentId of 0 disables both thumbs and leaves the flags and currentTrackId
        // untouched.
        if (albumArtItem.getContentId() != 0) {
            // Example: currentTrackId is 42 and a thumbs-up on track 42 left up=false and
            // down=true. Drawing track 42 again keeps up disabled and down enabled. Drawing track
            // 43 stores 43, enables both buttons and resets both flags to true. The same id with
            // both flags true, or both false, falls through and enables both.
            if (currentTrackId == albumArtItem.getContentId()) {
                if ((thumbUpAvailable == false) && (thumbDownAvailable == true)) {
                    thumbUpButton.setEnabled(false);
                    thumbDownButton.setEnabled(true);
                    return;
                }
                if ((thumbUpAvailable == true) && (thumbDownAvailable == false)) {
                    thumbUpButton.setEnabled(true);
                    thumbDownButton.setEnabled(false);
                    return;
                }
            } else {
                currentTrackId = albumArtItem.getContentId();
            }
            thumbUpButton.setEnabled(true);
            thumbDownButton.setEnabled(true);
            thumbUpAvailable = true;
            thumbDownAvailable = true;
        }
        else {
            thumbUpButton.setEnabled(false);
            thumbDownButton.setEnabled(false);
        }
    }

    /**
     * With a null activity nothing happens. Otherwise the activity navigates first and then the
     * sliding pane collapses.
     */
    private void navigateAndCollapse(MediaBaseActivity activity, int navigationId) {
        if (activity != null) {
            activity.navigateToPosition(navigationId);
            activity.collapseSlidingUpPane();
        }
    }

    /**
     * Called at the end of every updateSpeakerName. The name is stored in mPreferences under
     * play_speaker_name, and apply() writes it to disk asynchronously.
     */
    private void savePlaySpeakerName(String playSpeakerName) {
        mPreferences.edit().putString("play_speaker_name", playSpeakerName).apply();
    }

    /**
     * The service must be non-null because it is dereferenced without a check. A setter runs only
     * when the requested mode differs from the service's current one, while both icons are always
     * refreshed from the service. Callers pass false and NONE for CP and supported speaker
     * sources, which writes shuffle off and repeat none into the service.
     */
    private void applyPlaybackModes(boolean shuffleState, PlaybackService2.RepeatMode repeatState) {
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        if (service.isShuffle() != shuffleState) {
            service.setShuffle(shuffleState);
        }
        updateShuffleIcon();
        if (service.getRepeatMode() != repeatState) {
            service.setRepeatMode(repeatState);
        }
        updateRepeatIcon();
    }

    /**
     * Only the seek bar's enabled state changes here: a cpType of 7 disables it and any other
     * value enables it. The volume button is not touched.
     */
    private void updateVolumeIcon(int cpType) {
        if (cpType == 7) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }
    }

    /**
     * Returns before the views exist. An inactive source disables both skip buttons and sets both
     * times to zero. An active one disables them for cpType 7 and enables them for any other
     * value.
     */
    private void updateSkipButtons(int cpType, boolean inactive) {
        if (prevButton == null || nextButton == null) {
            return;
        }
        if (!inactive) {
            if ( cpType == 7) {
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
            } else {
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
            }
        } else {
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);

            playTimeText.setText(DeviceUtils.formatDuration(0L));
            durationText.setText(DeviceUtils.formatDuration(0L));
        }
    }

    /**
     * Shows a cancelable dialog with the message resource and one OK button whose listener does
     * nothing, so both OK and cancel just close it.
     */
    protected void showErrorDialog(int errorMessage) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(errorMessage))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    /**
     * Pending Picasso loads for both image views are cancelled first, so an older album-art
     * request that finishes later cannot overwrite the speaker icon. The panel image is resized to
     * the panel cover dimensions, and the large view is center-cropped through FadeBandTransform.
     */
    private void loadSpeakerCover(Context context, int iconRes) {
        Picasso.with(context)
                .cancelRequest(panelCoverArt);
        Picasso.with(context)
                .cancelRequest(coverArtView);

        Picasso.with(context)
                .load(iconRes)
                .resizeDimen(R.dimen.playback_panel_head_cover_art_width,
                        R.dimen.playback_panel_head_cover_art_height)
                .into(panelCoverArt);

        Picasso.with(context)
                .load(iconRes)
                .fit()
                .centerCrop()
                .transform(new FadeBandTransform())
                .into(coverArtView);
    }

    /**
     * Choices are checked in order. A cpType of 7 shows the googlecast drawables whatever artUri
     * is. A non-empty file URI is loaded with the default album art as placeholder and as error
     * image. A null or empty URI shows the defaults directly. Earlier requests are cancelled
     * first, as in loadSpeakerCover.
     */
    private void loadCoverArt(Context context, Uri artUri, int cpType) {
        Picasso.with(context)
                .cancelRequest(panelCoverArt);
        Picasso.with(context)
                .cancelRequest(coverArtView);
        Uri fileUri = AlbumArtUtils.toFileUri(context, artUri);

        if ( cpType == 7) {
            Picasso.with(context)
                    .load(R.drawable.speaker_function_googlecast)
                    .fit()
                    .into(panelCoverArt);
            Picasso.with(context)
                    .load(R.drawable.playback_function_googlecast)
                    .fit()
                    .centerInside()
                    .transform(new FadeBandTransform())
                    .into(coverArtView);
            return;
        }
        if (fileUri != null && !fileUri.toString().isEmpty()) {
            Picasso.with(context)
                    .load(fileUri)
                    .placeholder(R.drawable.ic_panel_album_art_default)
                    .error(R.drawable.ic_panel_album_art_default)
                    .resizeDimen(R.dimen.minimum_album_art_load_size, R.dimen.minimum_album_art_load_size)
                    .into(panelCoverArt);

            Picasso.with(context)
                    .load(fileUri)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.ic_album_art_default)
                    .error(R.drawable.ic_album_art_default)
                    .transform(new FadeBandTransform())
                    .into(coverArtView);
        } else {
            Picasso.with(context)
                    .load(R.drawable.ic_panel_album_art_default)
                    .fit()
                    .into(panelCoverArt);
            Picasso.with(context)
                    .load(R.drawable.ic_album_art_default)
                    .fit()
                    .centerInside()
                    .transform(new FadeBandTransform())
                    .into(coverArtView);
        }
    }

    /**
     * Needs a logged-in account with a login id, otherwise it shows the sign-in toast. The track
     * id is the text after "/TRACKID/" in the data URI, so "x/TRACKID/abc" gives "abc". Without
     * that marker, a non-empty getTrackId is used. An id that stays empty sends nothing.
     */
    private void addTrackToLibrary(Context context, TrackIdItem currentTrack) {
        RhapsodyAccountManager accountManager = RhapsodyAccountManager.getInstance(context);
        if (accountManager.getIsLoggedIn() && accountManager.getLoginId() != null) {

            String trackId = "";
            if (currentTrack.getDataUri().toString().contains("/TRACKID/")) {
                trackId = currentTrack.getDataUri().toString().split("/TRACKID/")[1];
            }
            else if (currentTrack.getTrackId().length() > 0) {
                trackId = currentTrack.getTrackId();
            }
            if (!trackId.isEmpty()) {
                RhapsodyRequest.Builder builder = new RhapsodyRequest.Builder(context, RhapsodyMessage.MessageType.AddTrackToLibrarySuccess);
                builder.setApi("library", "addTracksToLibrary").setAccount(accountManager)
                        .addParameter("trackIds", trackId)
                        .send();
            }
        }
        else {
            Toast.makeText(context.getApplicationContext(), R.string.need_to_sign_in, Toast.LENGTH_SHORT).show();
        }
    }

    private void addTrackToDeezerFavorites() {
        if(mPreferences.getBoolean("deezer_is_login", false)) {
            final com.lge.media.musicflow.library.item.AudioItem audio = (com.lge.media.musicflow.library.item.AudioItem) PlaybackService2.getCurrentTrack();
            // 2 adds the track to the favorites playlist, 3 removes it
            final int action;
            // The button's selected state decides the action: a selected button removes the track
            // and an unselected one adds it. The target is always the first playlist in
            // DeezerFavoriteInfo, at index 0.
            if (favoriteButton.isSelected()) {
                action = 3;
            } else {
                action = 2;
            }

            DeezerProcessLibrary.getInstance(getActivity()).with(new Responsable() {
                @Override
                public void onRequestResult(boolean isSuccess) {
                    if (isSuccess) {
                        // The result is posted to the main looper before views are changed. The
                        // toast names the track and the first playlist's title, and the button's
                        // selected state is set only after a success.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                int resId = 0;
                                switch(action) {
                                    case 2:
                                        resId = R.string.added_to_playlist_successfully;
                                        favoriteButton.setSelected(true);
                                        break;
                                    case 3:
                                        resId = R.string.removed_from_playlist_successfully;
                                        favoriteButton.setSelected(false);
                                        break;
                                }
                                Toast.makeText(getActivity().getApplicationContext(),
                                        getString(resId,
                                                audio.getTitle(),
                                                DeezerFavoriteInfo.getInstance().getPlaylist().get(0).title), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }, DeezerFavoriteInfo.getInstance().getPlaylist().get(0).getId(),
                    audio.getCpTrackId(), action).handle();
        } else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.need_to_sign_in_to_deezer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * EQ is enabled only when the selected route is a MusicFlow route, and disabled for default or
     * other routes.
     */
    private void updateEqButton() {
        MusicFlowRoute route = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
        eqButton.setEnabled(route.isMusicFlow());
    }

    /**
     * Maps each of the three repeat modes to its drawable and accessibility label. Without a
     * service the button is left unchanged.
     */
    private void updateRepeatIcon() {
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        if (service != null) {
            switch (service.getRepeatMode()) {
                case NONE:
                    repeatButton.setImageResource(R.drawable.playback_icon_repeat_off);
                    repeatButton.setContentDescription(getString(R.string.label_repeat_off));
                    break;
                case ONE:
                    repeatButton.setImageResource(R.drawable.playback_icon_repeat_one_selected);
                    repeatButton.setContentDescription(getString(R.string.label_repeat_one));
                    break;
                case ALL:
                    repeatButton.setImageResource(R.drawable.playback_icon_repeat_all_selected);
                    repeatButton.setContentDescription(getString(R.string.label_repeat_all));
                    break;
            }
        }
    }
    /**
     * Shuffle on uses the selected drawable with the shuffle-on label. Without a service the
     * button is left unchanged.
     */
    private void updateShuffleIcon() {
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        if (service != null) {
            if (service.isShuffle()) {
                shuffleButton.setImageResource(R.drawable.playback_icon_shuffle_off_selected);
                shuffleButton.setContentDescription(getString(R.string.label_shuffle_on));
            } else {
                shuffleButton.setImageResource(R.drawable.playback_icon_shuffle_off);
                shuffleButton.setContentDescription(getString(R.string.label_shuffle_off));
            }
        }
    }

    /**
     * Puts the panel into the state for a function that has no track. It is reached from
     * showFunctionInfo, which passes isBluRayType of the source as noResponse. The panel is shown,
     * wheels stopped, controls disabled, and times and seek bar hidden and zeroed. muted picks the
     * mute and volume drawables.
     */
    private void resetPanel(boolean muted, boolean noResponse) {
        MediaBaseActivity activity = (MediaBaseActivity) getActivity();
        if (activity != null) {
            activity.showSlidingUpPane();
        }

        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.GONE);

        panelProgressWheel.stopSpinning();
        panelProgressWheel.setVisibility(View.GONE);

        setControlsEnabled(false);

        externalLogoView.setVisibility(View.GONE);
        trackInfoText.setVisibility(View.VISIBLE);
        controlTrackArtist.setVisibility(View.INVISIBLE);
        controlTrackAlbum.setVisibility(View.INVISIBLE);

        setLyricsVisible(false);
        playTimeText.setVisibility(View.INVISIBLE);
        durationText.setVisibility(View.INVISIBLE);
        seekBar.setVisibility(View.INVISIBLE);

        if (!noResponse) {
            // ALARM shows both stop buttons and hides mute. Every other source hides stop and
            // shows mute, and its drawables follow the muted argument only while a service exists.
            if (PlaybackService2.getSourceType() == SourceType.ALARM) {
                stopButton.setVisibility(View.VISIBLE);
                panelStopButton.setVisibility(View.VISIBLE);
                muteButton.setVisibility(View.GONE);
            } else {
                stopButton.setVisibility(View.GONE);
                panelStopButton.setVisibility(View.GONE);
                muteButton.setVisibility(View.VISIBLE);

                if (MediaBaseActivity.getMediaPlayService() != null) {
                    if (muted) {
                        muteButton.setImageResource(R.drawable.playback_con_mute);
                        volumeButton.setImageResource(R.drawable.playback_con_btn_vol_mute);
                    } else {
                        muteButton.setImageResource(R.drawable.playback_con_unmute);
                        volumeButton.setImageResource(R.drawable.playback_con_btn_vol);
                    }
                }
            }
            playPauseButton.setVisibility(View.GONE);

            // EQ stays enabled unless the source is MIC.
            if (PlaybackService2.getSourceType() != SourceType.MIC)
                eqButton.setEnabled(true);
            else eqButton.setEnabled(false);
        } else {
            panelStopButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.GONE);

            // With noResponse the play/pause icon still follows the service, but the button is
            // disabled, so it shows state without accepting input.
            updatePlayPauseIcon(isServicePlaying());
            playPauseButton.setEnabled(false);

            eqButton.setEnabled(false);
        }
        coverArtView.setEnabled(false);
        lyricsView.setEnabled(false);
        seekBar.setProgress(0);
        playTimeText.setText(DeviceUtils.formatDuration(0L));
        durationText.setText(DeviceUtils.formatDuration(0L));
        panelPlayPauseButton.setVisibility(View.GONE);
        // Ends by pushing shuffle off and repeat none into the service.
        applyPlaybackModes(false, PlaybackService2.RepeatMode.NONE);
    }

    /**
     * Makes the function and group current, clears the last route id and the route change flags,
     * and selects the default route. It then builds a FunctionInfoResponse that carries only the
     * source type id and passes it to showFunctionInfo, so the panel is drawn without waiting for
     * the speaker.
     */
    private void selectFunction(int function, int groupId) {
        PlaybackService2.setFunction(function, true);
        PlaybackService2.setGroupId(groupId);
        MediaRouteService.clearLastRouteId();
        MediaBaseActivity.getMediaRouteService();
        MediaRouteService.resetRouteChangeFlags();
        selectDefaultRoute();
        FunctionInfoResponse response = new FunctionInfoResponse();
        response.data = response.new Data();
        response.data.type = PlaybackService2.getSourceType().id;

        showFunctionInfo(response);
    }

    private static final String TAG_SELECT_SPEAKER_DIALOG = "select_speaker_dialog";

    /**
     * True when any known route has a group id of at least 256 that equals the service's group id.
     * Example: a service group of 310 with a route in group 310 gives true, while a shared group
     * of 12 never counts.
     */
    private boolean isGroupActive() {
        for (MusicFlowRoute route : getMediaRouteMap().values()) {
            int groupId = route.getGroupId();
            if (groupId >= 256 && groupId == PlaybackService2.getGroupId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The speaker icon changes only when isGroupActive holds and the source is one of the four
     * home-audio types listed. In all other cases the icon is left as it was.
     */
    private String updateSoundBarIcon() {
        if (isGroupActive()) {
            if (PlaybackService2.getSourceType().isHomeAudio()) {
                switch (PlaybackService2.getSourceType()) {
                    case BLURAY:
                        speakerIconView.setImageResource(R.drawable.ic_sound_bar_bluray_player_selected);
                        break;
                    case HOME_THEATER:
                        speakerIconView.setImageResource(R.drawable.ic_sound_bar_home_theater_selected);
                        break;
                    case SOUND_PLATE:
                        speakerIconView.setImageResource(R.drawable.ic_sound_bar_soundplate_selected);
                        break;
                    case SOUND_BAR:
                        speakerIconView.setImageResource(R.drawable.ic_sound_bar_soundbar_selected);
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Switches between the collapsed and expanded layouts. The overflow row is shown only when
     * expanded with a CP or DLNA source. Focus moves to the close button when expanding, and the
     * speaker name is refreshed in both directions.
     */
    private void setExpandedLayout(boolean expanded) {
        if (expanded) {
            collapsedLayout.setVisibility(View.GONE);
            expandedLayout.setVisibility(View.VISIBLE);
            panelCloseButton.requestFocus();
            if (PlaybackService2.getSourceType() == SourceType.CP ||
                    PlaybackService2.getSourceType() == SourceType.DLNA)
                overflowLayout.setVisibility(View.VISIBLE);
            else
                overflowLayout.setVisibility(View.GONE);
        } else {
            collapsedLayout.setVisibility(View.VISIBLE);
            expandedLayout.setVisibility(View.GONE);
            overflowLayout.setVisibility(View.GONE);
        }
        updateSpeakerName();
    }

    private void updatePlayPauseIcon(boolean playing) {
        if (playing) {
            showPauseIcon();
        }
        else {
            showPlayIcon();
        }
    }

    /**
     * The overflow row follows the same rule as setExpandedLayout, but reads the pane state from
     * the activity.
     */
    private void setControlsEnabled(boolean enable) {
        if (getActivity() != null && ((MediaBaseActivity) getActivity()).isSlidingUpPaneExpanded() &&
                (PlaybackService2.getSourceType() == SourceType.CP ||
                        PlaybackService2.getSourceType() == SourceType.DLNA))
            overflowLayout.setVisibility(View.VISIBLE);
        else
            overflowLayout.setVisibility(View.GONE);

        prevButton.setEnabled(enable);
        nextButton.setEnabled(enable);
        repeatButton.setEnabled(enable);
        shuffleButton.setEnabled(enable);

        // For C4A, enabling still leaves previous, next, repeat and shuffle disabled, while the
        // seek bar and the buttons below follow enable.
        if (enable && PlaybackService2.getSourceType() == SourceType.C4A){
            prevButton.setEnabled(false);
            if (PlaybackService2.getSourceType() == SourceType.C4A)
                nextButton.setEnabled(false);
            repeatButton.setEnabled(false);
            shuffleButton.setEnabled(false);
        }

        seekBar.setEnabled(enable);
        gotoPlaylistButton.setEnabled(enable);
        collapsedSendButton.setEnabled(enable);
        expandedSendButton.setEnabled(enable);
        favoriteButton.setEnabled(enable);
        addToPlaylistButton.setEnabled(enable);

        // The reverse exception: a playing track of subtype 6 keeps previous, next and the seek
        // bar enabled even when controls are disabled.
        AudioItem track = PlaybackService2.getPlayingTrack();
        if (track != null && track.getMediaSubType() == 6 &&
                enable == false) {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
            seekBar.setEnabled(true);
        }
    }

    /**
     * False before the views exist (null wheel), while a wheel is shown, during a route change and
     * during a scan. The option buttons show the wait-for-loading toast when this is false.
     */
    private boolean isReadyForInput() {
        return progressWheel != null && !progressWheel.isShown()
                && !MediaRouteService.isRouteChanging() && !MediaRouteService.isScanning();
    }

    /**
     * Does nothing before the views exist, for sources that are not DLNA-like, or while the wheel
     * spins. Callers therefore cannot force the icon for CP or home-audio panels.
     */
    private void showPlayIcon() {
        if (playPauseButton == null || panelPlayPauseButton == null || progressWheel == null)
            return;
        if (PlaybackService2.getSourceType().isDlnaLike() && !progressWheel.isSpinning()) {
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.playback_con_play);
            playPauseButton.setContentDescription(getString(R.string.label_play));

            panelPlayPauseButton.setVisibility(View.VISIBLE);
            panelPlayPauseButton.setImageResource(R.drawable.ic_global_mini_player_play);
            panelPlayPauseButton.setContentDescription(getString(R.string.label_play));
        }
    }

    private void showPauseIcon() {
        if (playPauseButton == null || panelPlayPauseButton == null || progressWheel == null)
            return;
        if (PlaybackService2.getSourceType().isDlnaLike() && !progressWheel.isSpinning()) {
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.playback_con_pause);
            playPauseButton.setContentDescription(getString(R.string.label_pause));

            panelPlayPauseButton.setVisibility(View.VISIBLE);
            panelPlayPauseButton.setImageResource(R.drawable.ic_global_mini_player_pause);
            panelPlayPauseButton.setContentDescription(getString(R.string.label_pause));
        }
    }

    /**
     * False when no service is bound, so callers treat a missing service as paused.
     */
    private boolean isServicePlaying() {
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        return service != null && service.isPlaying();
    }

    /**
     * Redraws the option row for the current edit-cue state without toggling it. It uses the same
     * rules as the edit-cue click handler but never moves accessibility focus or announces.
     * Subtype 4 swaps favorite and add for the thumbs. Subtype 6 only disables favorite and add. A
     * closed row makes favorite and add INVISIBLE, so they keep their space in the layout.
     */
    private void updateEditCueState() {
        AudioItem track = PlaybackService2.getPlayingTrack();
        if (editCueButton.isSelected()) {
            if (track != null && track.getMediaSubType() == 4) {
                thumbUpButton.setVisibility(View.VISIBLE);
                thumbDownButton.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.GONE);
                addToPlaylistButton.setVisibility(View.GONE);
            } else if (track != null && track.getMediaSubType() == 6) {
                favoriteButton.setEnabled(false);
                addToPlaylistButton.setEnabled(false);
            } else {
                favoriteButton.setVisibility(View.VISIBLE);
                addToPlaylistButton.setVisibility(View.VISIBLE);
            }
            if (track != null) {
                editCueButton.setContentDescription(getString(R.string.label_close_option, track.getTitle()));
            }
        } else {
            if (track != null && track.getMediaSubType() == 4) {
                thumbUpButton.setVisibility(View.GONE);
                thumbDownButton.setVisibility(View.GONE);
            }

            favoriteButton.setVisibility(View.INVISIBLE);
            addToPlaylistButton.setVisibility(View.INVISIBLE);

            if (track != null) {
                editCueButton.setContentDescription(getString(R.string.label_open_option, track.getTitle()));
            }
        }
    }

    /**
     * Shows the full track panel for speaker-played tracks: artist, album, times and seek bar
     * visible, and stop and mute hidden. EQ and the volume drawable are set only on a MusicFlow
     * route. It then enables the controls and redraws the option row, in that order, so the row's
     * subtype-specific disabling wins.
     */
    private void showSpeakerState() {
        externalLogoView.setVisibility(View.GONE);
        trackInfoText.setVisibility(View.VISIBLE);
        controlTrackArtist.setVisibility(View.VISIBLE);
        controlTrackAlbum.setVisibility(View.VISIBLE);
        if (!progressWheel.isShown()) {
            updatePlayPauseIcon(isServicePlaying());
        }

        muteButton.setVisibility(View.GONE);

        stopButton.setVisibility(View.GONE);
        panelStopButton.setVisibility(View.GONE);

        playTimeText.setVisibility(View.VISIBLE);

        durationText.setVisibility(View.VISIBLE);
        seekBar.setVisibility(View.VISIBLE);
        playPauseButton.setEnabled(true);
        coverArtView.setEnabled(true);
        lyricsView.setEnabled(true);

        MusicFlowRoute selectedRoute = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
        if (selectedRoute.isMusicFlow()) {
            eqButton.setEnabled(true);

            PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
            if (service != null) {
                if (service.isMuted()) {
                    volumeButton.setImageResource(R.drawable.playback_con_btn_vol_mute);
                } else {
                    volumeButton.setImageResource(R.drawable.playback_con_btn_vol);
                }
            }
        }

        setControlsEnabled(true);

        updateEditCueState();
    }

    /**
     * Drawn for tracks whose isSupported is true. The Spotify logo appears only for the SPOTIFY
     * source. setControlsEnabled(true) runs first, and C4A then overrides it. The cover and lyrics
     * clicks and the send and playlist buttons are disabled at the end, whatever the branch.
     */
    private void showSpotifyState(){
        if (PlaybackService2.getSourceType() == SourceType.SPOTIFY) {
            externalLogoView.setImageResource(R.drawable.ic_cp_spotify_large);
            externalLogoView.setVisibility(View.VISIBLE);
        } else {
            externalLogoView.setVisibility(View.GONE);
        }
        overflowLayout.setVisibility(View.GONE);
        trackInfoText.setVisibility(View.VISIBLE);
        controlTrackArtist.setVisibility(View.VISIBLE);
        controlTrackAlbum.setVisibility(View.VISIBLE);
        if (!progressWheel.isShown()) {
            updatePlayPauseIcon(isServicePlaying());
        }

        muteButton.setVisibility(View.GONE);

        stopButton.setVisibility(View.GONE);
        panelStopButton.setVisibility(View.GONE);

        playTimeText.setVisibility(View.VISIBLE);

        durationText.setVisibility(View.VISIBLE);

        setControlsEnabled(true);

        // C4A hides both times, leaves the play button visible but disabled, disables the controls
        // and sets the bar to zero through updateProgress. That last step takes effect only while
        // progressUpdatesEnabled is true.
        if (PlaybackService2.getSourceType() == SourceType.C4A){
            playTimeText.setVisibility(View.INVISIBLE);
            durationText.setVisibility(View.INVISIBLE);
            controlTrackTitle.setVisibility(View.VISIBLE);
            controlTrackArtist.setVisibility(View.INVISIBLE);
            controlTrackAlbum.setVisibility(View.INVISIBLE);
            panelPlayPauseButton.setVisibility(View.GONE);
            playPauseButton.setVisibility(View.VISIBLE);
            playPauseButton.setEnabled(false);
            setControlsEnabled(false);
            updateProgress((long) 0, (long) 0);
        } else {
                playPauseButton.setEnabled(true);
        }

        seekBar.setVisibility(View.VISIBLE);

        setLyricsVisible(false);

        eqButton.setEnabled(true);
        coverArtView.setEnabled(false);
        lyricsView.setEnabled(false);

        gotoPlaylistButton.setEnabled(false);
        collapsedSendButton.setEnabled(false);
        expandedSendButton.setEnabled(false);
    }

    /**
     * Asks the selected speaker for its alarm and function state, unless the speaker list fragment
     * fills the container.
     */
    private void requestDeviceStates() {
        if (getSelectedRouteSocketAddress() != null) {
            if (!(mActivityReference.get().getSupportFragmentManager()
                    .findFragmentById(R.id.container) instanceof SpeakerListFragment)) {
                AsyncSocketManager.getInstance().send(getSelectedRouteSocketAddress(),
                        new AlarmStateRequest());

                // Group id 0 means the speaker is not grouped, so one FunctionInfoRequest goes to
                // it. Otherwise every route in the same group gets one, the selected speaker
                // included.
                int groupId = getSelectedRouteGroupId();
                if(groupId == 0) {
                    AsyncSocketManager.getInstance().send(getSelectedRouteSocketAddress(),
                            new FunctionInfoRequest());
                } else {
                    for (MusicFlowRoute route : getMediaRouteMap().values()) {
                        if (route.getGroupId() == groupId) {
                            AsyncSocketManager.getInstance().send(route.getSocketAddress(),
                                    new FunctionInfoRequest());
                        }
                    }
                }
            }
        } else if (PlaybackService2.getSourceType().isHomeAudio()) {
            FunctionInfoResponse response = new FunctionInfoResponse();
            response.data = response.new Data();
            response.data.type = PlaybackService2.getSourceType().id;
            showFunctionInfo(response);
        }
    }

    /**
     * Deezer tracks count as favorites only when logged in and the track is in the library. The
     * answer is then getIsTracksYouLove of the favorite at the selected position. Other tracks
     * with a data URI are looked up in the favorites table by the resolved UPnP URL, or by the
     * data URI when that resolves to null. A SQL error gives false.
     */
    private boolean isTrackFavorited() {
        AudioItem currentTrack = PlaybackService2.getCurrentTrack();
        if (currentTrack != null) {
            // 1 is a Deezer track
            if (currentTrack.getMediaSubType() == 1) {
                if (mPreferences.getBoolean("deezer_is_login", false)) {
                    if (DeezerFavoriteInfo.getInstance().checkLibrary(
                            ((com.lge.media.musicflow.library.item.AudioItem) currentTrack).getCpTrackId())) {
                        return DeezerFavoriteInfo.getInstance().getFavoriteArrayList()
                                .get(DeezerFavoriteInfo.getInstance().getSelectedPosition())
                                .getIsTracksYouLove();
                    }
                }
            } else if (currentTrack.getDataUri() != null) {
                try {
                    getActivity().getApplicationContext();
                    InetAddress address = DeviceUtils.findWlanAddress();
                    QueryBuilder<FavoriteEntry, Long> queryBuilder = databaseHelper.getFavoritesDao().queryBuilder();
                    Object resolved = currentTrack.resolveUpnpUrl(address);
                    queryBuilder.where().eq("data", new SelectArg(resolved == null ? currentTrack.getDataUri() : resolved));
                    return queryBuilder.queryForFirst() != null;
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns without showing anything while scanning or while fewer devices are known than
     * expected. A refresh is broadcast first. The dialog type is 1 for a CP source or when
     * currentSource is 1, and 0 otherwise.
     */
    private void showSendToSpeakerDialog() {
        if (MediaRouteService.isScanning() || MediaRouteService.getExpectedRouteCount() > MediaRouteService.getDevices().size()) {
            return;
        }

        broadcastRefresh();

        int type = PlaybackService2.getSourceType() != SourceType.CP && currentSource != 1 ? 0 : 1;
        GroupRouteDialog dialog = GroupRouteDialog.newInstance(type);
        dialog.show(getActivity().getSupportFragmentManager(), "send_to_speaker_dialog");
    }

    /**
     * The result comes back to onActivityResult under NAVIGATION_DIALOG_REQUEST_CODE, which
     * navigates to the chosen item.
     */
    private void  showNavigationDialog() {
        NavigationDialog dialog = NavigationDialog.newInstance(hasSpeakers());
        dialog.setTargetFragment(this, MultiroomDialogFragment.NAVIGATION_DIALOG_REQUEST_CODE);
        dialog.show(getActivity().getSupportFragmentManager(), "navigation_dialog");
    }

    /**
     * Redraws the track only for DLNA and offline CP sources. Home-audio and other sources keep
     * their panel.
     */
    public void onPlaybackIdle() {
        if (MediaBaseActivity.getMediaPlayService() != null) {
            if (!PlaybackService2.getSourceType().isHomeAudio()) {
                if (PlaybackService2.getSourceType() == SourceType.DLNA ||
                        PlaybackService2.getSourceType().isCpOffline()) {
                    updateTrackInfo(PlaybackService2.getCurrentTrack());
                }
            }
        }
    }

    /**
     * Registered with the activity in onStart and unregistered in onStop. Each one-shot action
     * runs after its layout switch and is then cleared, so it fires at most once per assignment.
     */
    private class PanelSlideListener extends SlidingUpPanelLayout.SimplePanelSlideListener {
        private Runnable collapseAction = null;
        private Runnable expandAction = null;

        @Override
        public void onPanelCollapsed(View panel) {
            // The icon is refreshed on collapse only when no wheel is shown. The playback layout
            // loses its content description on collapse and gets label_playback on expand.
            if (!progressWheel.isShown()) {
                updatePlayPauseIcon(isServicePlaying());
            }
            setExpandedLayout(false);
            if (collapseAction != null) {
                collapseAction.run();
                collapseAction = null;
            }

            if (playbackLayout != null) {
                playbackLayout.setContentDescription("");
            }
        }

        @Override
        public void onPanelExpanded(View panel) {
            setExpandedLayout(true);
            if (expandAction != null) {
                expandAction.run();
                expandAction = null;
            }
            if (playbackLayout != null) {
                playbackLayout.setContentDescription(getString(R.string.label_playback));
            }
        }

        @Override
        public void onPanelHidden(View panel) {
            // A hidden panel hides the whole fragment view.
            getView().setVisibility(View.GONE);
        }
    }

    /**
     * A refresh broadcast goes out before the dialog, which is created for the given media type.
     */
    private void showSpeakerDialog(int sourceType) {
        broadcastRefresh();
        PlaybackRouteDialog dialog = PlaybackRouteDialog.newInstance(sourceType);
        dialog.show(getActivity().getSupportFragmentManager(), TAG_SELECT_SPEAKER_DIALOG);
    }

    /**
     * Skipped entirely while a remote seek is pending. The max is set before the progress because
     * SeekBar clamps progress to its current max, so a position beyond an old, shorter max would
     * otherwise be cut off. The position is also stored in PlaybackService2.
     */
    protected void updateProgress(long position, long duration) {
        if (progressUpdatesEnabled) {
            PlaybackService2.setPosition(position);
            playTimeText.setText(DeviceUtils.formatDuration(position));
            durationText.setText(DeviceUtils.formatDuration(duration));
            seekBar.setMax((int) duration);
            seekBar.setProgress((int) position);
        }
    }

    /**
     * Adds the current track to the Deezer playlist at playlistIndex. The favorite button is
     * marked selected only for action 2. The success toast names that playlist's title and is
     * posted to the main looper.
     */
    protected void addDeezerPlaylistTrack(final int playlistIndex, final int action) {
        if(mPreferences.getBoolean("deezer_is_login", false)) {
            final com.lge.media.musicflow.library.item.AudioItem audio = (com.lge.media.musicflow.library.item.AudioItem) PlaybackService2.getCurrentTrack();

            DeezerProcessLibrary.getInstance(getActivity())
                    .with(new Responsable() {
                        @Override
                        public void onRequestResult(boolean isSuccess) {
                            if (isSuccess) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (action == 2) {
                                            favoriteButton.setSelected(true);
                                        }
                                        Toast.makeText(getActivity().getApplicationContext(),
                                                getString(R.string.added_to_playlist_successfully,
                                                        audio.getTitle(),
                                                        DeezerFavoriteInfo.getInstance().getPlaylist().get(playlistIndex).title), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }, DeezerFavoriteInfo.getInstance().getPlaylist().get(playlistIndex).getId(),
                            audio.getCpTrackId(), action).handle();
        }
        else {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.need_to_sign_in_to_deezer, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps one track in a list and plays it from position 0.
     */
    public void playTrack(AudioItem track) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(track);
        playList(items, 0);
    }

    /**
     * Marks the source as CP, stores the track and draws it. The panel line is "Title - Artist"
     * when both are set, and the title alone when only it is set. With an empty title the line
     * keeps its old text.
     */
    public void playCpTrack(AudioItem track, boolean isRadio) {
        PlaybackService2.setRadioMode(isRadio);
        PlaybackService2.setCurrentTrack(track);
        PlaybackService2.setSourceType(SourceType.CP);

        if (!TextUtils.isEmpty(track.getTitle()) && !TextUtils.isEmpty(track.getArtist())) {
            trackInfoText.setText(track.getTitle() + " - " + track.getArtist());
        } else if (!TextUtils.isEmpty(track.getTitle())) {
            trackInfoText.setText(track.getTitle());
        }
        trackInfoText.setSelected(true);
        controlTrackTitle.setText(track.getTitle());
        controlTrackTitle.setSelected(true);
        controlTrackArtist.setText(track.getArtist());
        controlTrackAlbum.setText(track.getAlbum());

        Uri artUri = track.getArtUri();
        loadCoverArt(getActivity(), artUri, track.getMediaSubType());

        // Radio hides the times and seek bar and disables controls, but subtype 6 shows the times
        // and bar again. Non-radio tracks show and enable all of them.
        if (isRadio) {
            playTimeText.setVisibility(View.INVISIBLE);
            durationText.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            setControlsEnabled(false);
            if (track.getMediaSubType() == 6) {
                playTimeText.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
            }
        } else {
            playTimeText.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            setControlsEnabled(true);
        }

        muteButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
        panelStopButton.setVisibility(View.GONE);
        if (!progressWheel.isShown()) {
            updatePlayPauseIcon(isServicePlaying());
        }

        externalLogoView.setVisibility(View.GONE);
        trackInfoText.setVisibility(View.VISIBLE);
        controlTrackArtist.setVisibility(View.VISIBLE);
        controlTrackAlbum.setVisibility(View.VISIBLE);
        setLyricsVisible(false);
        eqButton.setEnabled(true);
        coverArtView.setEnabled(false);
        lyricsView.setEnabled(false);
        favoriteButton.setSelected(false);
        updateEditCueState();

        // 4 is an iHeartRadio track
        if (track.getMediaSubType() == 4) {
            favoriteButton.setVisibility(View.GONE);
            addToPlaylistButton.setVisibility(View.GONE);
            AlbumArtItem albumArtItem = (AlbumArtItem) track;
            // Index 0 leaves a radio track's times hidden as set above. A nonzero index shows them
            // and enables next and seek, and index 2 hides only the bar again. The thumbs are
            // refreshed last.
            int index = albumArtItem.getIndex();
            if (index != 0) {
                playTimeText.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
                seekBar.setVisibility(View.VISIBLE);
                nextButton.setEnabled(true);
                seekBar.setEnabled(true);
                if (index == 2) {
                    seekBar.setVisibility(View.INVISIBLE);
                }
            }
            updateThumbButtons(albumArtItem);
        } else if (!isRadio || track.getMediaSubType() != 6) {
            seekBar.setProgress(0);
            playTimeText.setText(DeviceUtils.formatDuration(0L));
            durationText.setText(DeviceUtils.formatDuration(0L));
        }
    }

    /**
     * Called once the playback service is bound. A pending startup request opens the intent's data
     * URI, expands the pane and sets the startup extra to false on the intent. Icons are synced, a
     * speaker scan starts, and a refresh broadcast is queued for two seconds later.
     */
    public void onMediaServiceConnected(MediaBaseActivity activity, PlaybackService2 service) {
        if (PlaybackService2.getCurrentTrack() != null) {
            onPlaybackIdle();
        }
        if (activity != null && activity.showPlaybackFragmentOnStartUp()) {
            Intent intent = activity.getIntent();
            Uri data = intent.getData();
            if (data != null) {
                service.openUri(data);
            }
            activity.expandSlidingUpPane();
            intent.putExtra("com.lge.media.musicflow.SHOW_PLAYBACK_ON_STARTUP", false);
        }
        updatePlayPauseIcon(service.isPlaying());
        updateRepeatIcon();
        updateShuffleIcon();
        scanSpeakers();
        handler.postDelayed(progressRunnable, 2000L);
    }

    /**
     * The source becomes DLNA before the bounds check, so even an out-of-range position changes
     * it. A null list or a position outside 0 to size-1 does nothing else.
     */
    public void playList(final List<AudioItem> tracks, final int position) {
        PlaybackService2.setSourceType(SourceType.DLNA);

        if (tracks != null && position >= 0 && position < tracks.size()) {

            final AudioItem track = tracks.get(position);
            updateTrackInfo(track);

            PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
            if (service != null) {
                int mediaType = track.getMediaType();
                PlaybackService2.setRadioMode(false);

                // While playing locally with speakers around, the queue is only stored and the
                // speaker dialog asks where to play. This happens when nothing is playing yet or
                // when mediaType is 1. Otherwise playback starts at once and the route change
                // flags are reset.
                if (MediaBaseActivity.isLocalPlaying() && hasSpeakers() &&
                        (!service.isPlaying() || mediaType == 1)) {
                    service.setQueue(tracks, position);
                    showSpeakerDialog(mediaType);
                } else {
                    service.play(tracks, position);
                    ((MediaBaseActivity) getActivity()).showSlidingUpPane();

                    MediaBaseActivity.getMediaRouteService();
                    MediaRouteService.resetRouteChangeFlags();
                }
            }
        }
    }

    public void updateFavoriteState() {
        favoriteButton.setSelected(isTrackFavorited());
    }

    /**
     * Draws a track that has a title, and only while attached. Other tracks leave the pane's
     * visibility as it is. The position and the choice between showSpotifyState and
     * showSpeakerState run at the end in both cases.
     */
    protected void updateTrackInfo(final AudioItem track) {
        if (track != null && !TextUtils.isEmpty(track.getTitle()) && isAdded()) {
            final Uri artUri = track.getArtUri();
            String trackInfo;
            if (!TextUtils.isEmpty(track.getArtist())) {
                trackInfo = track.getTitle() + " - " + track.getArtist();
                trackInfoText.setText(trackInfo);
            } else {
                trackInfo = track.getTitle();
                trackInfoText.setText(track.getTitle());
            }
            trackInfoText.setSelected(true);

            // For example: the mini player label, then the speaker name, then "Title - Artist",
            // joined by commas.
            String contentDescription = getString(R.string.label_mini_player) + "," +
                    panelSpeakerNameLabel.getText() + "," + trackInfo;
            playInfoLayout.setContentDescription(contentDescription);

            controlTrackTitle.setText(track.getTitle());
            controlTrackTitle.setSelected(true);
            controlTrackArtist.setText(track.getArtist());
            controlTrackAlbum.setText(track.getAlbum());

            favoriteButton.setSelected(isTrackFavorited());

            final Context context = getActivity().getApplicationContext();
            final InetAddress address = DeviceUtils.findWlanAddress();
            Uri fileUri = track.resolveArtUri(context, address);
            // Art is chosen in order: the URI resolved for the WLAN address, then getArtUri, then
            // the MediaStore album art for an album id of 0 or more, else null. A null URI makes
            // loadCoverArt show the default image.
            Uri albumArtUri = fileUri != null ? fileUri : artUri;
            if (albumArtUri == null || albumArtUri.toString().isEmpty()) {
                if (((MediaBaseActivity) getActivity()) != null && track.getAlbumId() >= 0) {
                    albumArtUri = AudioItem.albumArtUri(track.getAlbumId());
                } else {
                    albumArtUri = null;
                }
            }
            loadCoverArt(context, albumArtUri, track.getMediaSubType());

            long duration = track.getDuration();
            // Lyrics apply only to tracks with a media id or an id parsed from the URL. They are
            // reloaded only when compareById says the track differs from currentTrack, so a redraw
            // of the same track keeps the lyrics already shown.
            if (track.getMediaId() >= 0 || track.parseIdFromUrl(address) >= 0) {
                if (track.compareById(currentTrack) != 0) {
                    lyricsView.setText("");

                    final long trackId = track.getMediaId() >= 0
                            ? track.getMediaId() : track.parseIdFromUrl(address);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs off the UI thread and needs storage permission. The MediaStore
                            // MIME type for the id selects an AudioFormat, which parses the UPnP
                            // URL. Exceptions and OutOfMemoryError are printed and swallowed,
                            // which leaves the lyrics empty.
                            if (PermissionUtils.hasStoragePermission(context)) {
                                Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId);

                                String uPnPUrl = track.resolveUpnpUrl(address);
                                if (uPnPUrl != null && !uPnPUrl.isEmpty()) {
                                    String mimeType = context.getContentResolver().getType(trackUri);
                                    AudioFormat audioFormat = AudioFormat.forMimeType(mimeType);
                                    if (audioFormat != null) {
                                        try {
                                            if (audioFormat.parseFile(uPnPUrl)) {
                                                final String lyrics = audioFormat.getLyrics();
                                                // Update the lyrics view on the main thread
                                                if (mActivityReference != null && mActivityReference.get() != null) {
                                                    (mActivityReference.get())
                                                            .runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    boolean lyricsFound = lyrics != null && !lyrics.isEmpty();
                                                                    if (lyricsFound) {
                                                                        lyricsScroll.scrollTo(0, 0);
                                                                        lyricsView.setText(lyrics.trim());
                                                                    }
                                                                    setLyricsVisible(lyricsFound);
                                                                }
                                                            });
                                                }
                                            }
                                        } catch (Exception | OutOfMemoryError e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }).start();
                }
            } else {
                lyricsView.setText("");
                setLyricsVisible(false);
            }
            durationText.setText(DeviceUtils.formatDuration(duration));
            // The max is rounded down to whole seconds. Example: a duration of 215678 ms gives
            // 215, then 215000.
            seekBar.setMax((int) Math.floor(duration / 1000) * 1000);
            currentTrack = track;
        } else {
            MediaBaseActivity activity = (MediaBaseActivity) getActivity();
            if (activity != null) {
                if (activity.isSlidingUpPaneVisible()) {
                    activity.showSlidingUpPane();
                } else {
                    activity.hideSlidingUpPane();
                }
            }
        }

        // Runs even for a track without a title, so the position from the service is always shown
        // while updates are enabled.
        if (progressUpdatesEnabled) {
            playTimeText.setText(DeviceUtils.formatDuration(PlaybackService2.getPosition()));
            seekBar.setProgress((int) PlaybackService2.getPosition());
        }

        if ( track != null && track.isSupported()) {
            showSpotifyState();
        } else {
            showSpeakerState();
        }
    }

    /**
     * Acts only on a C4A function report while the selected route is a MusicFlow master. If the
     * report came from a route in the master's group, the default route is selected after the last
     * route id and the flags are cleared.
     */
    public void selectDefaultIfMasterLeft(FunctionInfoResponse response, InetSocketAddress socketAddress) {
        SourceType receivedFunction = SourceType.fromId(response.getFunction());

        if (receivedFunction == SourceType.C4A) {
            MusicFlowRoute selectedRoute = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
            if (selectedRoute.isMusicFlow() && selectedRoute.getRole() == ProductInfoResponse.Role.MASTER) {
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    if (route.getSocketAddress().equals(socketAddress)
                            && route.getGroupId() == selectedRoute.getGroupId()) {
                        MediaRouteService.clearLastRouteId();
                        MediaRouteService.resetRouteChangeFlags();
                        selectDefaultRoute();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Used by the cover and lyrics clicks. true shows the lyrics scroll and passes the cover to
     * DeviceUtils.setHidden. false makes the scroll INVISIBLE and passes the cover to
     * DeviceUtils.setGone.
     */
    public void setLyricsVisibility(boolean isVisible) {
        if (isVisible) {
            lyricsScroll.setVisibility(View.VISIBLE);
            DeviceUtils.setHidden(coverArtView);
        } else {
            lyricsScroll.setVisibility(View.INVISIBLE);
            DeviceUtils.setGone(coverArtView);
        }
    }

    /**
     * With non-empty lyrics and true, only the cover is passed to setGone, and the scroll keeps
     * its current visibility. Every other case makes the scroll INVISIBLE and passes the cover to
     * setHidden.
     */
    public void setLyricsVisible(boolean isVisible) {
        if (!lyricsView.getText().toString().isEmpty() && isVisible) {
            DeviceUtils.setGone(coverArtView);
        } else {
            lyricsScroll.setVisibility(View.INVISIBLE);
            DeviceUtils.setHidden(coverArtView);
        }
    }

    /**
     * Playback of a mediaType 1 track or a CP source stops on a route change and the pane hides.
     * Other non-home-audio tracks switch to DLNA and are redrawn. With no track, a non-CP,
     * non-home-audio source hides the pane unless a scan is running.
     */
    public void updateForRouteChange() {
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        MediaBaseActivity activity = (MediaBaseActivity) getActivity();

        if (service != null && PlaybackService2.getCurrentTrack() != null) {
            if (PlaybackService2.getCurrentTrack().getMediaType() == 1 ||
                    PlaybackService2.getSourceType() == SourceType.CP) {
                service.stop();
                if (activity != null) {
                    activity.hideSlidingUpPane();
                }
            } else {
                if (!PlaybackService2.getSourceType().isHomeAudio()) {
                    PlaybackService2.setSourceType(SourceType.DLNA);
                    if (PlaybackService2.getCurrentTrack() != null) {
                        updateTrackInfo(PlaybackService2.getCurrentTrack());
                        PlaybackService2.setCurrentTrack(PlaybackService2.getCurrentTrack());
                    } else if (activity != null) {
                        activity.hideSlidingUpPane();
                    }
                }
            }
        } else if (!PlaybackService2.getSourceType().isHomeAudio()) {
            if (!MediaRouteService.isScanning() && activity != null && PlaybackService2.getSourceType() != SourceType.CP) {
                activity.hideSlidingUpPane();
            }
        }
        // For C4A the wheels are hidden without hideBuffering, so the play/pause icon keeps its
        // state.
        if (PlaybackService2.getSourceType() == SourceType.C4A){
            progressWheel.setVisibility(View.GONE);
            panelProgressWheel.setVisibility(View.GONE);
        } else hideBuffering();
    }

    /**
     * On a grouped MusicFlow route, selects the first other route in the group whose role is
     * MASTER or SURROUND_MASTER and returns true. The socketListener then skips its own name
     * refresh. It returns false for ungrouped or non-MusicFlow routes, or when no such route is
     * found.
     */
    public boolean selectMasterRoute() {
        MusicFlowRoute currentRoute = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
        if (currentRoute.isMusicFlow()) {
            InetAddress currentAddress = currentRoute.getAddress();
            int groupId = getSelectedRouteGroupId();
            if (groupId != 0) {
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    int role = route.getRole().ordinal();
                    if (groupId == route.getGroupId()) {
                        if (!currentAddress.equals(route.getAddress())) {
                            if (role == ProductInfoResponse.Role.MASTER.ordinal() ||
                                    role == ProductInfoResponse.Role.SURROUND_MASTER.ordinal()) {
                                getMediaRouter().selectRoute(route.getRouteInfo());
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Example: the selected speaker "Kitchen" is in a group with two other known routes.
     * speakerCount starts at -1 and counts all three members, ending at 2, so the panel shows
     * "Kitchen + 2". A group of one leaves the count at 0 and the plain name.
     */
    public void updateSpeakerName() {
        String interactiveSpeakerName;
        MusicFlowRoute currentRoute = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());

        interactiveSpeakerName = currentRoute.getDisplayName();

        if (currentRoute.isMusicFlow()) {
            interactiveSpeakerName = currentRoute.getDisplayName();
            speakerIconView.setImageResource(ProductModel.getIconResByName(currentRoute.getModelName(), true));
            int speakerCount = -1;
            int groupId = getSelectedRouteGroupId();
            if (groupId != 0) {
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    if (groupId == route.getGroupId()) {
                        speakerCount++;
                    }
                }
                if (speakerCount > 0) {
                    interactiveSpeakerName = interactiveSpeakerName + " + " + speakerCount;
                }
            }
        } else if(getActivity() != null) {
            // On the default route, a non-home-audio source shows the default speaker name and
            // icon and switches to DLNA, while a home-audio source shows its title with a fixed
            // icon. Any other non-MusicFlow route keeps its display name with the Bluetooth icon.
            if (currentRoute.isDefault()) {
                if (!PlaybackService2.getSourceType().isHomeAudio()) {
                    interactiveSpeakerName = updateSoundBarIcon();
                    if (interactiveSpeakerName == null) {
                        interactiveSpeakerName = defaultSpeakerName;
                        speakerIconView.setImageResource(R.drawable.ic_speaker_single_device_selected);
                        PlaybackService2.setSourceType(SourceType.DLNA);
                    }
                    if (PlaybackService2.getSourceType() == SourceType.C4A){
                        progressWheel.setVisibility(View.GONE);
                        panelProgressWheel.setVisibility(View.GONE);
                    } else hideBuffering();
                } else {
                    interactiveSpeakerName = getString(PlaybackService2.getSourceType().titleRes);
                    speakerIconView.setImageResource(R.drawable.wiz_list_product_h5_selected);
                }
            } else {
                speakerIconView.setImageResource(R.drawable.ic_sound_bar_bluetooth_selected);
            }
        }
        savePlaySpeakerName(interactiveSpeakerName);
        panelSpeakerNameText.setText(interactiveSpeakerName);
        panelSpeakerNameLabel.setText(interactiveSpeakerName);
    }

    /**
     * The intent is limited to this app's package. The uuid list extra is added only when routes
     * are known, so an empty map sends the broadcast without it.
     */
    public void broadcastRefresh() {
        if (mActivityReference != null && mActivityReference.get() != null) {
            Context context = mActivityReference.get().getApplicationContext();

            Intent intent = new Intent("com.lge.media.musicflow.refresh_devices");
            intent.setPackage(context.getPackageName());

            if (!getMediaRouteMap().isEmpty()) {
                ArrayList<String> uuidList = new ArrayList<>(getMediaRouteMap().size());
                for (MusicFlowRoute route : getMediaRouteMap().values()) {
                    uuidList.add(route.getUuid().toString());
                }
                intent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", uuidList);
            }
            context.sendBroadcast(intent);
        }
    }

    /**
     * Requires the Deezer login flag. The chosen playlist returns to onActivityResult under
     * DEEZER_PLAYLIST_DIALOG_REQUEST_CODE.
     */
    public void showDeezerPlaylists() {
        if(mPreferences.getBoolean("deezer_is_login", false)) {
            DeezerPlaylistsDialog dialog = DeezerPlaylistsDialog.newInstance();
            dialog.setTargetFragment(this, MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "playlist_dialog");
        } else {
            toastMessage(R.string.need_to_sign_in_to_deezer);
        }
    }

    /**
     * Requires a logged-in Rhapsody account. The chosen playlist returns under
     * PLAYLIST_DIALOG_REQUEST_CODE, where the current track is added to it.
     */
    public void showRhapsodyPlaylists() {
        if (RhapsodyAccountManager.getInstance(getActivity()).getIsLoggedIn()) {
            RhapsodyPlaylistsDialog dialog = RhapsodyPlaylistsDialog.newInstance();
            dialog.setTargetFragment(this, RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(), "rhapsody_playlist_dialog");
        }
        else {
            toastMessage(R.string.need_to_sign_in);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MultiroomDialogFragment.DEEZER_PLAYLIST_DIALOG_REQUEST_CODE:
                int playlistPosition = data.getIntExtra("playlist_dialog_request", -1);
                if (playlistPosition != -1) {
                    // Playlist index 0 uses action 2, which also marks the favorite button. Any
                    // other index uses action 0. A missing extra gives -1, which is ignored.
                    addDeezerPlaylistTrack(playlistPosition, playlistPosition == 0 ? 2 : 0);
                }
                break;
            case MultiroomDialogFragment.VOLUME_DIALOG_REQUEST_CODE:
                requestDeviceStates();
                break;
            case MultiroomDialogFragment.NAVIGATION_DIALOG_REQUEST_CODE:
                MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                Bundle extras = data.getExtras();
                // Without the extra, navigation falls back to the local library item.
                int previousNavigationId = extras.getInt("navigation_drawer_item_position",
                        R.id.nav_local_library);
                navigateAndCollapse(activity, previousNavigationId);
                break;

            case RhapsodyPlaylistsDialog.PLAYLIST_DIALOG_REQUEST_CODE:
                final RhapsodyAccountManager accountManager = RhapsodyAccountManager.getInstance(getActivity());
                final RhapsodyPlayListInfo playListInfo = RhapsodyPlayListInfo.getInstance();
                final int position = data.getIntExtra("rhapsody_playlist_dialog_request", -1);
                if (position != -1) {
                    // The position indexes the playlists cached in RhapsodyPlayListInfo. The
                    // success toast is posted to the main looper.
                    final TrackIdItem currentTrack = (TrackIdItem) PlaybackService2.getCurrentTrack();
                    final RhapsodyRequest.Builder builder = new RhapsodyRequest.Builder(getActivity(), new OnlineServiceRequest.SimpleListener() {
                        @Override
                        public void onSuccess(String message) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    toastMessage(R.string.rhapsody_info_added);
                                }
                            });
                        }
                    })
                            .setApi("library", "addTrackToMemberPlaylist")
                            .setAccount(accountManager)
                            .addParameter("playlistId", playListInfo.getPlaylists().get(position).playlistId)
                            .addParameter("trackId", currentTrack.getTrackId());
                    builder.send();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The helper obtained here is released in onDestroy, and databaseHelper is cleared at that
        // point.
        databaseHelper = OpenHelperManager.getHelper(getActivity(), PlaylistsDbHelper.class);

        defaultSpeakerName = getString(DeviceUtils.isTablet(getActivity()) ? R.string.navigation_music_library_local_tablet : R.string.navigation_music_library_local_phone);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view and click handler. It then restores the saved track for DLNA-like
        // sources and starts with the playback and collapsed layouts hidden.
        View rootView = inflater.inflate(R.layout.fragment_playback, container, false);

        // Playback
        playbackLayout = rootView.findViewById(R.id.playback_layout);
        panelCoverArt = (ImageView) rootView
                .findViewById(R.id.playback_panel_cover_art);

        coverArtView = (ImageView) rootView.findViewById(R.id.playback_cover_art);
        coverArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the cover shows the lyrics only when some have been loaded. Tapping the
                // lyrics always switches back.
                if (!lyricsView.getText().toString().isEmpty()) {
                    setLyricsVisibility(true);
                }
            }
        });

        lyricsScroll = (ScrollView) rootView.findViewById(R.id.playback_lyrics_scroll);
        lyricsView = (TextView) rootView.findViewById(R.id.playback_lyrics);
        lyricsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLyricsVisibility(false);
            }
        });

        panelProgressWheel = (ProgressWheel) rootView.findViewById(R.id.panel_progress_wheel);

        progressWheel = (ProgressWheel) rootView.findViewById(R.id.playback_progress_wheel);

        playPauseButton = (ImageButton) rootView.findViewById(R.id.playback_play_pause_button);
        playPauseButton.setOnClickListener(playPauseClickListener);

        stopButton = (ImageButton) rootView.findViewById(R.id.playback_stop_button);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop sends STOP to the selected speaker's socket. Only ALARM makes the stop
                // buttons visible.
                AsyncSocketManager.getInstance().send(getSelectedRouteSocketAddress(),
                        new PlayCmdRequest(PlayCmdRequest.PlayCtrl.STOP));
            }
        });

        prevButton = (ImageButton) rootView.findViewById(R.id.playback_prev_button);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkServiceAccountExpired()) {
                    return;
                }

                PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                if ( service != null ) {
                    service.skipPrevious();
                }
            }
        });

        nextButton = (ImageButton) rootView.findViewById(R.id.playback_next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkServiceAccountExpired()) {
                    return;
                }

                // For a subtype 4 track at index 2, a zero height shows the daily skip limit
                // dialog and a zero width shows the hourly one. In both cases no skip is sent.
                AudioItem track = PlaybackService2.getPlayingTrack();
                if (track != null && track.getMediaSubType() == 4) {
                    AlbumArtItem albumArtItem = (AlbumArtItem) track;
                    if (albumArtItem.getIndex() == 2) {
                        if (albumArtItem.getHeight() == 0) {
                            showErrorDialog(R.string.iheartradio_info_day_skip_limit);
                            return;
                        } else if (albumArtItem.getWidth() == 0) {
                            showErrorDialog(R.string.iheartradio_info_hour_skip_limit);
                            return;
                        }
                    }
                }

                PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                if ( service != null ) {
                    // skipNext(true) is tried first; skipNext(false) runs only when it returns false.
                    if (!service.skipNext(true)) {
                        service.skipNext(false);
                    }
                }
            }
        });

        repeatButton = (ImageButton) rootView.findViewById(R.id.playback_repeat_button);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeat and shuffle clicks are ignored for isSupported tracks, whose modes are
                // forced to off by the play info handling.
                AudioItem track = PlaybackService2.getPlayingTrack();
                if (track != null && track.isSupported()) {
                    return;
                }

                PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                if (service != null) {
                    service.toggleRepeat();
                    updateRepeatIcon();
                }
            }
        });

        shuffleButton = (ImageButton) rootView.findViewById(R.id.playback_shuffle_button);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioItem track = PlaybackService2.getPlayingTrack();
                if (track != null && track.isSupported()) {
                    return;
                }

                PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                if (service != null) {
                    service.toggleShuffle();
                    updateShuffleIcon();
                }
            }
        });

        eqButton = (ImageButton) rootView.findViewById(R.id.playback_eq_button);
        eqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The equalizer dialog opens only when the service is a MediaRouteService.
                if (MediaBaseActivity.getMediaPlayService() instanceof MediaRouteService) {
                    ExternalEqualizerDialog dialog = ExternalEqualizerDialog.newInstance();
                    dialog.setTargetFragment(PlaybackFragment.this, MultiroomDialogFragment.EXTERNAL_EQUALIZER_DIALOG_REQUEST_CODE);
                    dialog.show(getActivity().getSupportFragmentManager(), "external_equalizer_dialog");
                }
            }
        });
        updateEqButton();

        volumeButton = (ImageButton) rootView.findViewById(R.id.playback_volume_button);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a local PlaybackService and a source that is not home audio, the stream
                // volume is set to its own value with FLAG_SHOW_UI. That shows the system volume
                // panel without changing the level. Otherwise the speaker volume dialog opens.
                if (MediaBaseActivity.getMediaPlayService() instanceof PlaybackService &&
                        !PlaybackService2.getSourceType().isHomeAudio()) {
                    AudioManager am =
                            (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
                } else {
                    showVolumeDialog();
                }
            }
        });

        muteButton = (ImageButton) rootView.findViewById(R.id.playback_mute_button);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                if (service == null) return;

                // The mute is toggled in the service first, and the new state is then sent to the
                // single speaker, or to every route in the selected group.
                service.toggleMute();

                int groupId = getSelectedRouteGroupId();
                if ( groupId == 0 ) {
                    service.sendMuteState(getSelectedRouteSocketAddress());
                } else {
                    for (MusicFlowRoute route : getMediaRouteMap().values()) {
                        if (groupId == route.getGroupId()) {
                            service.sendMuteState(route.getSocketAddress());
                        }
                    }
                }
            }
        });

        LinearLayout speakerInfo = (LinearLayout) rootView.findViewById(R.id.playback_panel_speaker_linear_layout);
        speakerInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateAndCollapse((MediaBaseActivity) getActivity(), R.id.nav_speaker_list);
            }
        });
        speakerIconView = (ImageView) rootView.findViewById(R.id.playback_panel_speaker_icon);

        ViewGroup expandedTrackInfo = (ViewGroup) rootView.findViewById(R.id.playback_sliding_panel_layout);
        expandedTrackInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                if (!activity.isSlidingUpPaneExpanded()) {
                    activity.expandSlidingUpPane();
                }
            }
        });

        panelCloseButton = (ImageButton) rootView.findViewById(R.id.playback_panel_close);
        panelCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                // If the sliding panel is expanded, allow it to collapse
                // If it is collapsed, allow it to remain collapsed
                if (activity.isSlidingUpPaneExpanded()) {
                    activity.collapseSlidingUpPane();
                }
            }
        });

        ViewGroup trackInfo = (ViewGroup) rootView.findViewById(R.id.playback_track_info);
        trackInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        playTimeText = (TextView) rootView.findViewById(R.id.playback_playtime);
        durationText = (TextView) rootView.findViewById(R.id.playback_duration);
        seekBar = (CustomSeekBar) rootView.findViewById(R.id.playback_playtime_seekbar);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        // Clears the class name on the seek bar's events and node. When a track exists, the node
        // gets the same spoken description that onStopTrackingTouch builds.
        seekBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                event.setClassName(null);
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(null);
                if (PlaybackService2.getCurrentTrack() != null) {
                    info.setContentDescription(getString(R.string.label_play_time,
                            DeviceUtils.formatDurationLocalized(getActivity(), PlaybackService2.getCurrentTrack().getDuration()),
                            DeviceUtils.formatDurationLocalized(getActivity(),
                                    PlaybackService2.getPosition()),
                            getString(R.string.label_playback_slide),
                            isServicePlaying() ? getString(R.string.label_playing) : getString(R.string.label_paused)));
                }
            }
        });

        panelPlayPauseButton = (ImageButton) rootView.findViewById(R.id.playback_play_pause_panel_control);
        panelPlayPauseButton.setOnClickListener(playPauseClickListener);

        panelStopButton = (ImageButton) rootView.findViewById(R.id.playback_stop_panel_control);
        panelStopButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   AsyncSocketManager.getInstance().send(getSelectedRouteSocketAddress(),
                                                           new PlayCmdRequest(PlayCmdRequest.PlayCtrl.STOP));
                                               }
                                           }
        );

        panelSpeakerNameText = (TextView) rootView.findViewById(R.id.playback_panel_speaker_name);

        collapsedSendButton = (ImageButton) rootView.findViewById(R.id.playback_collapsed_panel_send_to_speaker);
        collapsedSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendToSpeakerDialog();
            }
        });
        expandedSendButton = (ImageButton) rootView.findViewById(R.id.playback_expanded_panel_send_to_speaker);
        expandedSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSendToSpeakerDialog();
            }
        });

        gotoPlaylistButton = (ImageButton) rootView.findViewById(R.id.playback_panel_goto_playlist);
        gotoPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                Intent intent = new Intent(activity, NowPlayingListActivity.class);
                activity.startActivityForResult(intent, 8);
            }
        });

        navigationButton = (ImageButton) rootView.findViewById(R.id.playback_panel_navigation);
        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNavigationDialog();
            }
        });

        trackInfoText = (TextView) rootView.findViewById(R.id.playback_panel_track_info);
        panelSpeakerNameLabel = (TextView) rootView.findViewById(R.id.panel_speaker_name);
        controlTrackTitle = (TextView) rootView.findViewById(R.id.playback_control_track_title);
        controlTrackArtist = (TextView) rootView.findViewById(R.id.playback_control_track_artist);
        controlTrackAlbum = (TextView) rootView.findViewById(R.id.playback_control_track_album);

        thumbUpButton = (ImageButton)rootView.findViewById(R.id.playback_thumbup_btn);
        thumbUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thumb clicks act only on a subtype 4 track that is an AlbumArtItem, and only
                // when input is ready.
                if (isReadyForInput()) {
                    AudioItem track = PlaybackService2.getPlayingTrack();

                    if ((track != null) && (track.getMediaSubType() == 4) &&
                            (track instanceof AlbumArtItem)) {
                        final AlbumArtItem albumArtItem = (AlbumArtItem) track;
                        IHRPlayer.thumbUpProcess(getActivity(), albumArtItem, new OnlineServiceRequest.SimpleListener() {
                            @Override
                            public void onSuccess(String message) {
                                // At index 0 the flags are stored so later redraws keep thumb-up
                                // disabled. At any other index only thumb-up is disabled.
                                if (albumArtItem.getIndex() == 0) {
                                    thumbUpButton.setEnabled(false);
                                    thumbDownButton.setEnabled(true);

                                    thumbUpAvailable = false;
                                    thumbDownAvailable = true;
                                } else {
                                    thumbUpButton.setEnabled(false);
                                }
                            }
                        });
                    }
                } else {
                    toastMessage(R.string.juke_msg_wait_for_loading);
                }
            }
        });

        thumbDownButton = (ImageButton)rootView.findViewById(R.id.playback_thumbdown_btn);
        thumbDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isReadyForInput()) {
                    AudioItem track = PlaybackService2.getPlayingTrack();
                    if ((track != null) && (track.getMediaSubType() == 4) &&
                            (track instanceof AlbumArtItem)) {
                        final AlbumArtItem albumArtItem = (AlbumArtItem) track;
                        IHRPlayer.thumbDownProcess(getActivity(), albumArtItem, new OnlineServiceRequest.SimpleListener() {
                            @Override
                            public void onSuccess(String message) {
                                // At index 0 thumb-down flips the pair and the flags. At other
                                // indexes the track is skipped, unless index 2 has hit a skip
                                // limit, which the zero height or width shows.
                                if (albumArtItem.getIndex() == 0) {
                                    thumbUpButton.setEnabled(true);
                                    thumbDownButton.setEnabled(false);

                                    thumbUpAvailable = true;
                                    thumbDownAvailable = false;
                                } else {
                                    if (albumArtItem.getIndex() == 2
                                            && ((albumArtItem.getHeight() == 0) || (albumArtItem.getWidth() == 0))) {
                                        return;
                                    }
                                    PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                                    if (service != null) {
                                        if (!service.skipNext(true)) {
                                            service.skipNext(false);
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    toastMessage(R.string.juke_msg_wait_for_loading);
                }
            }
        });

        favoriteButton = (ImageButton)rootView.findViewById(R.id.playback_favorite_btn);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isReadyForInput()) {
                    AudioItem currentTrack = PlaybackService2.getCurrentTrack();
                    if (currentTrack != null) {
                        // Subtype 1 goes to Deezer favorites and subtype 3 to the Rhapsody
                        // library. Other tracks with a data URI toggle a row in the local
                        // favorites table.
                        if (currentTrack.getMediaSubType() == 1) {
                            addTrackToDeezerFavorites();
                            return;
                        }
                        else if (currentTrack.getMediaSubType() == 3) {
                            addTrackToLibrary(getActivity(), (TrackIdItem) currentTrack);
                            return;
                        }
                        else if (currentTrack.getDataUri() != null) {
                            try {
                                QueryBuilder<FavoriteEntry, Long> queryBuilder =
                                        databaseHelper.getFavoritesDao().queryBuilder();
                                queryBuilder.where().eq("data",
                                        new SelectArg(currentTrack.getDataUri()));
                                FavoriteEntry entry = queryBuilder.queryForFirst();

                                // The builder is reset before the second query, so the order
                                // lookup does not keep the data filter.
                                queryBuilder.reset();
                                FavoriteEntry last = queryBuilder.orderBy(
                                        "order", false).queryForFirst();
                                // A new entry goes after the highest stored order. If the last
                                // entry has order 4, the new one gets 5. An empty table gives 0.
                                int order = last != null ? last.getOrder() + 1 : 0;

                                if (entry == null) {
                                    databaseHelper.getFavoritesDao().create(
                                            new FavoriteEntry(PlaybackService2.getCurrentTrack(), order));
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
                                    favoriteButton.setSelected(true);
                                } else {
                                    databaseHelper.getFavoritesDao().delete(entry);
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                                    favoriteButton.setSelected(false);
                                }
                                // Both adding and removing notify listeners through the local
                                // action_update_favorites broadcast.
                                sendLocalBroadcast("action_update_favorites");

                                return;
                            } catch (SQLException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                    // Reached when there is no track, or when a track of another subtype has no
                    // data URI.
                    Toast.makeText(getActivity().getApplicationContext(),
                            R.string.add_playlist_error, Toast.LENGTH_SHORT).show();
                } else {
                    toastMessage(R.string.juke_msg_wait_for_loading);
                }
            }
        });

        addToPlaylistButton = (ImageButton)rootView.findViewById(R.id.playback_add_btn);
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isReadyForInput()) {
                    AudioItem item = PlaybackService2.getCurrentTrack();
                    if (item != null) {
                        // Subtype 1 opens the Deezer playlists, subtype 3 opens the Rhapsody
                        // playlists, and any other track opens the user playlist dialog.
                        if (item.getMediaSubType() == 1) {
                            showDeezerPlaylists();
                        } else if (item.getMediaSubType() == 3) {
                            showRhapsodyPlaylists();
                        } else {
                            addToUserPlaylistDialog(item);
                        }
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(),
                                R.string.add_playlist_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    toastMessage(R.string.juke_msg_wait_for_loading);
                }
            }
        });

        editCueButton = (ImageButton)rootView.findViewById(R.id.playback_edit_cue);
        editCueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isReadyForInput()) {
                    AudioItem track = PlaybackService2.getPlayingTrack();
                    // Toggles the row and draws the same layout as updateEditCueState, plus focus
                    // and announcement handling.
                    if (editCueButton.isSelected()) {
                        editCueButton.setSelected(false);

                        if (track != null && track.getMediaSubType() == 4) {
                            thumbUpButton.setVisibility(View.GONE);
                            thumbDownButton.setVisibility(View.GONE);
                        }

                        favoriteButton.setVisibility(View.INVISIBLE);
                        addToPlaylistButton.setVisibility(View.INVISIBLE);

                        if (track != null) {
                            editCueButton.setContentDescription(getString(R.string.label_open_option,
                                    track.getTitle()));
                        }
                        // announceForAccessibility exists from API 16, so the announcement is
                        // skipped on older devices.
                        if (track != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            editCueButton.announceForAccessibility(getString(R.string.label_open_option, track.getTitle()));
                        }
                    } else {
                        editCueButton.setSelected(true);

                        if (track != null && track.getMediaSubType() == 4) {
                            thumbUpButton.setVisibility(View.VISIBLE);
                            thumbDownButton.setVisibility(View.VISIBLE);

                            favoriteButton.setVisibility(View.GONE);
                            addToPlaylistButton.setVisibility(View.GONE);
                        } else if (track != null && track.getMediaSubType() == 6) {
                            favoriteButton.setVisibility(View.VISIBLE);
                            favoriteButton.setEnabled(false);

                            addToPlaylistButton.setVisibility(View.VISIBLE);
                            addToPlaylistButton.setEnabled(false);
                        } else {
                            favoriteButton.setVisibility(View.VISIBLE);
                            addToPlaylistButton.setVisibility(View.VISIBLE);

                            // Accessibility focus moves to the favorite button only in this
                            // default case.
                            setAccessibilityFocus(favoriteButton);
                        }

                        if (track != null) {
                            editCueButton.setContentDescription(getString(R.string.label_close_option,
                                    track.getTitle()));
                        }
                    }
                } else {
                    toastMessage(R.string.juke_msg_wait_for_loading);
                }
            }
        });
        // The row starts closed, so updateEditCueState first draws it hidden.
        editCueButton.setSelected(false);

        // With a font scale above 1.0 the title may wrap to 3 lines instead of 1.
        controlTrackTitle.setMaxLines(getResources().getConfiguration().fontScale > 1.0F ? 3 : 1);

        externalLogoView = (ImageView) rootView.findViewById(R.id.external_cp_logo);
        externalLogoView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                if (PlaybackService2.getSourceType() == SourceType.SPOTIFY) {
                    DeviceUtils.launchApp(getActivity(), getString(R.string.package_spotify));
                }

            }
        });

        playInfoLayout = (LinearLayout) rootView.findViewById(R.id.playback_panel_play_info_layout);
        playInfoLayout.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                super.onInitializeAccessibilityEvent(host, event);
                // Announce this LinearLayout as a Button for Accessibility (readability)
                event.setClassName(Button.class.getName());
            }

            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                //Label this LinearLayout as Button for readability
                info.setClassName(Button.class.getName());
            }
        });
        playInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                activity.expandSlidingUpPane();
            }
        });
        collapsedLayout = (LinearLayout) rootView.findViewById(R.id.playback_panel_collapsed);
        expandedLayout = (LinearLayout) rootView.findViewById(R.id.playback_panel_expanded);
        overflowLayout = (LinearLayout) rootView.findViewById(R.id.playback_overflow_layout);

        if (savedInstanceState != null) {
            AudioItem track = savedInstanceState.getParcelable("playback_fragment_current_track");
            // Only DLNA-like sources are redrawn from saved state. The saved track is preferred,
            // and the service's track is used when none was saved.
            if (PlaybackService2.getSourceType().isDlnaLike()) {
                updateTrackInfo(track == null ? PlaybackService2.getCurrentTrack() : track);
            }
        }

        // Both layouts start hidden until a track or function is drawn.
        DeviceUtils.setHidden(playbackLayout);
        DeviceUtils.setHidden(collapsedLayout);

        return rootView;
    }

    @Override
    public void onPause() {
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        if(service != null) {
            // Stops service progress updates while paused. The socket and route listeners are
            // removed before super.onPause.
            service.stopProgressUpdates();
        }

        unregisterSocketMessagesListener(messageTypes, socketListener);
        MediaRouteService.removeRouteListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners are re-added here, then the service replays its state and the speaker
        // states are requested, so the panel catches up after being paused.
        registerSocketMessagesListener(messageTypes, socketListener);
        MediaRouteService.addRouteListener(this);

        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();

        if (service != null) {
            service.notifyPlaybackChanged();
        }

        setExpandedLayout(((MediaBaseActivity) getActivity()).isSlidingUpPaneExpanded());

        requestDeviceStates();
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        // The send-to-speaker dialog appears at most once: sendDialogShown is set after it shows,
        // and only while local playback is running with speakers available.
        if (!MediaRouteService.sendDialogShown && MediaBaseActivity.isLocalPlaying()) {
            PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
            if (service != null) {
                if (service.isPlaying() && hasSpeakers()) {
                    showSendToSpeakerDialog();
                    MediaRouteService.sendDialogShown = true;
                }
            }
        }
        // Enabled routes are asked for product info unless the speaker list fills the container. A
        // route with an empty version string also gets a version check.
        if (route.isEnabled()) {
            if (!(mActivityReference.get().getSupportFragmentManager()
                    .findFragmentById(R.id.container) instanceof SpeakerListFragment)) {
                // Request product information
                AsyncSocketManager.getInstance().send(route.getSocketAddress(),
                        new ProductInfoRequest(true, MediaBaseActivity.getDeviceUniqueId()));
            }
            if (TextUtils.isEmpty(route.getBeVersion())) {
                updateVersionInfo(route.getSocketAddress());
            }
        }
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute mediaRouteInfo) {

    }

    @Override
    public void onRouteUnselected(MusicFlowRoute mediaRouteInfo) {

    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {
        // The name is always refreshed. Default and Bluetooth routes also redraw through
        // updateForRouteChange. Non-MusicFlow routes resync the repeat and shuffle icons from the
        // service.
        updateSpeakerName();

        if (route.isDefault() || route.isBluetooth()) {
            updateForRouteChange();
        }
        updateEqButton();
        if (!route.isMusicFlow()) {
            updateRepeatIcon();
            updateShuffleIcon();
        }
    }

    public void handleFunctionInfo(final FunctionInfoResponse response, final InetSocketAddress address) {
        // While an alarm is selected, only ALARM reports get through, so other function reports
        // cannot replace the alarm panel.
        if (PlaybackService2.getSourceType().isAlarmSelected() && SourceType.fromId(response.getFunction()) != SourceType.ALARM) {
            return;
        }
        selectDefaultIfMasterLeft(response, address);

        // The function is stored before the UI-thread switch below reads getSourceType, so the
        // switch sees the reported source.
        PlaybackService2.setFunction(response.getFunction(), response.getIsConnected());

        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();

        if (service != null) {
            service.setMuted(response.getMuteStatus());

            if (response.getMuteStatus()) {
                muteButton.setImageResource(R.drawable.playback_con_mute);
                volumeButton.setImageResource(R.drawable.playback_con_btn_vol_mute);
            } else {
                muteButton.setImageResource(R.drawable.playback_con_unmute);
                volumeButton.setImageResource(R.drawable.playback_con_btn_vol);
            }
        }

        if (mActivityReference != null && mActivityReference.get() != null) {
            mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (PlaybackService2.getSourceType()) {
                        case DLNA:
                            MediaRouteService.setLocalPlayback(false);
                            AsyncSocketManager.getInstance().send(address, new PlayInfoRequest());
                            break;
                        case CP:
                            final MediaRouteService routeService = MediaBaseActivity.getMediaRouteService();
                            if (routeService != null) {
                                final InetSocketAddress socketAddress = routeService.getCurrentSocketAddress();
                                // The callback is stored in mDataCallbackCache under the route
                                // service's current socket address, and the request is then sent
                                // with that same callback.
                                final AsyncSocketManager.ResponseCallback callback = new AsyncSocketManager.ResponseCallback() {
                                    public void handleResponse(final ContentsProviderInfoResponse response) {
                                        final AudioItem track = response.getTrack();
                                        final boolean isRadio = response.isRadio();

                                        if (response.isResultOk()) {
                                            mActivityReference.get().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Checked again when the reply arrives, because an
                                                    // alarm can become selected between the request and
                                                    // the reply.
                                                    if (PlaybackService2.getSourceType().isAlarmSelected()) {
                                                        return;
                                                    }
                                                    playCpTrack(track, isRadio);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onMessageReceived(MultiroomResponse response) {
                                        handleResponse((ContentsProviderInfoResponse) response);
                                    }
                                };
                                mDataCallbackCache.put(socketAddress, callback);
                                // Request currently playing track
                                AsyncSocketManager.getInstance().sendWithCallback(
                                        socketAddress, new ContentsProviderInfoRequest(), callback);
                            }
                            break;
                        case SPOTIFY:
                            // SPOTIFY restores the last track into the service, shows the Spotify
                            // function image in the panel and the Spotify state, and asks the
                            // speaker for play info.
                            PlaybackService2.setCurrentTrack(currentTrack);
                            MediaRouteService.setLocalPlayback(false);
                            int socketAddressId = 0;
                            if(PlaybackService2.getSourceType() == SourceType.SPOTIFY) {
                                    socketAddressId = R.drawable.speaker_function_spotify;
                            }

                            Picasso.with((Context) mActivityReference.get())
                                    .cancelRequest(panelCoverArt);
                            Picasso.with((Context) mActivityReference.get())
                                    .load(socketAddressId)
                                    .resizeDimen(R.dimen.playback_panel_head_cover_art_width,
                                            R.dimen.playback_panel_head_cover_art_height)
                                    .into(panelCoverArt);
                            showSpotifyState();
                            ((MediaBaseActivity) getActivity()).showSlidingUpPane();

                            AsyncSocketManager.getInstance().send(address, new PlayInfoRequest());
                            break;
                        case C4A:
                            showSpotifyState();
                            ((MediaBaseActivity) getActivity()).showSlidingUpPane();
                            AsyncSocketManager.getInstance().send(address, new PlayInfoRequest());
                            break;
                        default:
                            // Every other function restores the last track and draws the function
                            // panel through showFunctionInfo.
                            PlaybackService2.setCurrentTrack(currentTrack);
                            MediaRouteService.setLocalPlayback(false);
                            showFunctionInfo(response);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Draws a function that has no track. The panel line gets the model-specific title and the
     * control title gets a title chosen per source type. It loads the function icon and resets the
     * controls, then stores an empty track whose title is that name and whose index is the icon
     * resource.
     */
    public void showFunctionInfo(FunctionInfoResponse response) {
        MusicFlowRoute selectedRoute = MediaBaseActivity.getMediaRouteService().getCurrentRoute();
        SourceType sourceType = PlaybackService2.getSourceType();
        String functionInfoText = getString(sourceType.getTitleRes());
        boolean hasMoreThanTwo;

        switch (sourceType) {
            case BLUETOOTH:
                // A selected Bluetooth source formats its title with the connected device name
                // from the response.
                if (sourceType.selected) {
                    functionInfoText = getString(sourceType.getTitleRes(), response.getBTName());
                }
                break;
            case OPTICAL1:
            case OPTICAL2:
                // For optical and HDMI inputs the title depends on whether the route's function
                // list has more than two of that input, and on the model number.
                hasMoreThanTwo = ProductInfoResponse.hasMoreThanTwoOptical(selectedRoute.getFunctionList());
                sourceType.updateTitleForModel(hasMoreThanTwo, selectedRoute.getModelNumber());
                functionInfoText = getString(sourceType.getTitleRes());
                break;
            case HDMI1:
            case HDMI2:
            case HDMI3:
                hasMoreThanTwo = ProductInfoResponse.hasMoreThanTwoHDMI(selectedRoute.getFunctionList());
                sourceType.updateTitleForModel(hasMoreThanTwo, selectedRoute.getModelNumber());
                functionInfoText = getString(sourceType.getTitleRes());
                break;
            case ARC:
                functionInfoText = getString(sourceType.getNewTitleRes(selectedRoute.getModelNumber()));
                break;
            default:
                functionInfoText = getString(sourceType.getTitleRes());
                break;
        }
        trackInfoText.setText(getString(sourceType.getNewTitleRes(selectedRoute.getModelNumber())));
        controlTrackTitle.setText(functionInfoText);
        controlTrackTitle.setSelected(true);

        loadSpeakerCover(getActivity(), sourceType.iconRes);

        resetPanel(response.getMuteStatus(), SourceType.isBluRayType(sourceType));

        AudioItem track = AudioItem.empty();
        track.setTitle(getString(sourceType.getNewTitleRes(selectedRoute.getModelNumber())));
        track.setIndex(sourceType.iconRes);
        PlaybackService2.setCurrentTrack(track);

        String contentString = getString(R.string.label_mini_player) + "," +
                panelSpeakerNameLabel.getText() + "," + trackInfoText.getText();
        playInfoLayout.setContentDescription(contentString);
    }

    /**
     * The track is saved only while a service is bound, and onCreateView reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
        if (service != null) {
            outState.putParcelable("playback_fragment_current_track", PlaybackService2.getCurrentTrack());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MediaBaseActivity) getActivity()).registerPlaybackPanelListener(panelListener);

        // The playback listener is keyed by this fragment, and onStop removes it by the same key.
        PlaybackService2.addPlaybackListener(this, playbackCallback);
    }

    @Override
    public void onStop() {
        ((MediaBaseActivity) getActivity()).unregisterPlaybackPanelListener(panelListener);

        PlaybackService2.removePlaybackListener(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The helper is released only once, because databaseHelper is cleared afterwards.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        super.onDestroy();
    }

    /**
     * Every message is posted to the main looper before views are touched. Product info and
     * update-start messages are handled from any speaker. From any other non-selected speaker,
     * only function reports are checked for a master leaving. All other types are handled only for
     * the selected speaker.
     */
    private AsyncSocketManager.MessageCallback socketListener = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (message instanceof ProductInfoResponse) {
                        ProductInfoResponse response = (ProductInfoResponse)message;

                        // Reports that failed or come from an unregistered product are ignored.
                        if (!response.isResultOk() || !response.isRegistered()) {
                            return;
                        }

                        processSpeakerUpdate(response);
                        MusicFlowRoute route = MusicFlowRoute.fromRoute(getMediaRouter().getSelectedRoute());
                        // The product name is copied onto the selected route when the report came
                        // from its address.
                        if (route.isMusicFlow() && address.equals(route.getSocketAddress()) && response.getProductInfo() != null) {
                            route.setName(response.getProductInfo().name);
                        }

                        int newSpeakerGroupId = response.getProductInfo().groupid;
                        // A group id below 256 returns here, so the sound-bar mapping
                        // further down only ever sees ids from 256 up. If selectMasterRoute
                        // switched routes nothing else runs; otherwise the name is refreshed, and
                        // a default route also gets updateForRouteChange.
                        if (newSpeakerGroupId < 256) {
                            boolean isSpeakerMaster = selectMasterRoute();
                            if (!isSpeakerMaster) {
                                updateSpeakerName();
                                if (getMediaRouter().getSelectedRoute().isDefault()) {
                                    updateForRouteChange();
                                }
                            }
                            return;
                        }
                        int currentGroupId = getSelectedRouteGroupId();
                        if (currentGroupId >= 256 && currentGroupId == newSpeakerGroupId
                                && !PlaybackService2.getSourceType().isHomeAudio()) {
                            // Group ids from 256 to 450 select a sound bar type function
                            SourceType sourceType;
                            if (newSpeakerGroupId >= 256 && newSpeakerGroupId <= 300) {
                                sourceType = SourceType.BLURAY;
                            } else if (newSpeakerGroupId >= 301 && newSpeakerGroupId <= 350) {
                                sourceType = SourceType.HOME_THEATER;
                            } else if (newSpeakerGroupId >= 351 && newSpeakerGroupId <= 400) {
                                sourceType = SourceType.SOUND_PLATE;
                            } else if (newSpeakerGroupId >= 401 && newSpeakerGroupId <= 450) {
                                sourceType = SourceType.SOUND_BAR;
                            } else {
                                return;
                            }

                            selectFunction(sourceType.id, newSpeakerGroupId);
                            return;
                        }
                        updateSpeakerName();
                    } else if (message instanceof UpdateStartResponse) {
                        UpdateStartResponse response = (UpdateStartResponse)message;

                        if (response.isResultOk() && response.getResult()) {
                            showUpdatingDialog();
                        } else {
                            UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                        }
                    } else if (!address.equals(getSelectedRouteSocketAddress())) {
                        if (message instanceof FunctionInfoResponse) {
                            selectDefaultIfMasterLeft((FunctionInfoResponse) message, address);
                        }
                    } else if (message instanceof SpeakerNameChangeResponse) {
                        updateSpeakerName();
                    } else if (message instanceof FunctionInfoResponse) {
                        handleFunctionInfo((FunctionInfoResponse) message, address);
                    } else if (message instanceof ContentsProviderInfoResponse) {
                        if (PlaybackService2.getSourceType().isAlarmSelected()) return;

                        final ContentsProviderInfoResponse response = (ContentsProviderInfoResponse) message;
                        if (response.isResultOk()) {
                            // A radio report with cptype 3 takes its album title from
                            // currentTrack. A cptype 4 report updates progress. A cptype 6 report
                            // with duration 30 shows the sample toast once per title while the
                            // pane is expanded.
                            if (response.isRadio() && response.getCPtype() == 3) {
                                if (currentTrack != null)
                                    response.data.albumtitle = currentTrack.getAlbum();
                            }
                            else {
                                if (response.getCPtype() == 4) {
                                    updateProgress(response.getPosition(), response.getDuration());
                                }
                                else if (response.data.cptype == 6 && response.data.duration == 30) {
                                    MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                                    if (activity.isSlidingUpPaneExpanded()
                                            && !lastSampleTitle.equals(response.getTitle())) {
                                        lastSampleTitle = response.getTitle();

                                        // The toast is shown only when no earlier toast window is
                                        // still visible.
                                        if (!(toast != null && toast.getView().getWindowVisibility() == View.VISIBLE)) {
                                            String msg = getString(R.string.juke_msg_sample_track);
                                            toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                                            toast.show();
                                        }
                                    }
                                }
                            }
                            // The track is drawn, the icon follows the speaker, and shuffle and
                            // repeat are forced to off and none.
                            playCpTrack(response.getTrack(), response.isRadio());
                            updatePlayPauseIcon(response.isPlaying());
                            applyPlaybackModes(false, PlaybackService2.RepeatMode.NONE);
                        }
                        // cptype 7 returns before the buffering wheels are touched.
                        if (response.data.cptype == 7) {
                            return;
                        } else {
                            if (response.isBuffering()) {
                                showBuffering();
                            } else {
                                hideBuffering();
                            }
                        }
                    } else if (message instanceof PlayInfoResponse) {
                        if (PlaybackService2.getSourceType().isAlarmSelected()) return;

                        PlayInfoResponse response = (PlayInfoResponse) message;
                        if (response.data.cptype == 3) {
                            // For cptype 3, a non-null exception string is shown unless it is
                            // "NULL" or the invalid playback session exception.
                            if (response.getResponse().exception != null &&
                                    !response.getResponse().exception.equalsIgnoreCase("NULL") &&
                                    !response.getResponse().exception.equalsIgnoreCase(
                                            "com.real.common.kani.exception.InvalidPlaybackSessionException")) {
                                Toast.makeText(getActivity().getApplicationContext(),
                                       response.getResponse().exception, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Accepted when the result is ok and not buffering, or when it is ok with
                        // cptype 7, which is taken even while buffering.
                        if ((response.isResultOk() && !response.isBuffering()) ||
                                (response.isResultOk() && response.data.cptype == 7)){
                            PlaybackService2.setRadioMode(false);
                            currentSource = response.data.source;
                            updateTrackInfo(response.getTrack(getActivity().getApplicationContext()));
                            updatePlayPauseIcon(response.isPlaying());
                            applyPlaybackModes(response.isShuffle(), response.getRepeatState());
                            if (response.data.cptype != 7) {
                                updateProgress(response.getPosition(), response.getDuration());
                            }
                            // Supported source and cptype pairs get skip-button rules and
                            // forced-off modes. With cptype 7 the panel shows "label app" when an
                            // app name is present, and empty text otherwise.
                            if(AudioItem.isSupportedType(response.data.source, response.data.cptype)){
                                updateSkipButtons(response.data.cptype, response.data.inactive);
                                applyPlaybackModes(false, PlaybackService2.RepeatMode.NONE);
                                if (response.data.cptype == 7) {
                                    String appName = response.getAppName();
                                    String appNameText = "";
                                    if (!appName.equals("")){
                                        appNameText = getString(R.string.google_cast_playback_app_name) + " " +
                                                response.getAppName();
                                    }
                                    trackInfoText.setText(appNameText);
                                    controlTrackTitle.setText(appNameText);
                                }
                            } else if(response.data.cptype == 6 && response.data.duration == 30) {
                                MediaBaseActivity activity = (MediaBaseActivity) getActivity();
                                if (activity.isSlidingUpPaneExpanded()&& !lastSampleTitle.equals
                                        (response.getTrack(getActivity().getApplicationContext()).getTitle())){
                                    lastSampleTitle = response.getTrack(getActivity()
                                            .getApplicationContext()).getTitle();

                                    if (!(toast != null && toast.getView().getWindowVisibility() == View.VISIBLE)) {
                                        String msg = getString(R.string.juke_msg_sample_track);
                                        toast = Toast.makeText(mActivityReference.get().getApplicationContext(), msg, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                }
                            }
                            updateVolumeIcon(response.data.cptype);
                            // The speaker's queue index is stored so a later playFrom starts at
                            // the same item.
                            PlaybackService2.setCurrentIndex(response.getIndex());
                        }
                        if (response.data.cptype == 7) {
                            return;
                        } else {
                            if (response.isBuffering()) {
                                showBuffering();
                            } else {
                                hideBuffering();
                            }
                        }
                    } else if (message instanceof PlayTimeResponse) {
                        PlayTimeResponse response = (PlayTimeResponse) message;
                        // Ignored while buffering. C4A only hides the wheels and its progress is
                        // never written.
                        if (response.isResultOk() && !response.isBuffering()) {
                            updatePlayPauseIcon(response.isPlaying());
                            PlaybackService2.setCurrentIndex(response.getIndex());
                            if (PlaybackService2.getSourceType() == SourceType.C4A){
                                progressWheel.setVisibility(View.GONE);
                                panelProgressWheel.setVisibility(View.GONE);
                            } else {
                                updateProgress(response.getPosition(), response.getDuration());
                                hideBuffering();
                            }

                        }
                    } else if (message instanceof MuteChangeResponse) {
                        MuteChangeResponse response = (MuteChangeResponse) message;
                        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                        if (service != null) {
                            // The mute reported by the speaker is stored in the service, and the
                            // drawables follow the report even without a service.
                            service.setMuted(response.getMute());
                        }

                        if (response.getMute()) {
                            muteButton.setImageResource(R.drawable.playback_con_mute);
                            volumeButton.setImageResource(R.drawable.playback_con_btn_vol_mute);
                        } else {
                            muteButton.setImageResource(R.drawable.playback_con_unmute);
                            volumeButton.setImageResource(R.drawable.playback_con_btn_vol);
                        }
                    }
                    else if (message instanceof RhapsodyEventResponse) {
                        RhapsodyEventResponse response = (RhapsodyEventResponse) message;
                        if (response.getEvent().equalsIgnoreCase("exception")) {
                            if (!RhapsodyMessage.mDialogShow)
                                RhapsodyMessage.exceptionDialog(getActivity(), response.getString());
                        } else if (response.getEvent().equalsIgnoreCase("request_confirm")){
                            if (!RhapsodyMessage.mDialogShow)
                                RhapsodyMessage.popupPlayConfirmDialog(getActivity());
                        }
                    }
                    else if (message instanceof VolumeChangeResponse) {
                        // Any volume change clears mute in the service and the drawables. Without
                        // a service nothing changes.
                        PlaybackService2 service = MediaBaseActivity.getMediaPlayService();
                        if (service != null) {
                            service.setMuted(false);

                            muteButton.setImageResource(R.drawable.playback_con_unmute);
                            volumeButton.setImageResource(R.drawable.playback_con_btn_vol);
                        } else {
                            return;
                        }
                    }
                    else if (message instanceof AlarmStateResponse) {
                        AlarmStateResponse response = (AlarmStateResponse) message;
                        // Alarm on is turned into an ALARM function report marked connected and
                        // handled like a real one. Alarm off while ALARM is current clears its
                        // selected flag and asks the speaker for its actual function.
                        if (response.isAlarmOn()) {
                            FunctionInfoResponse functionInfoResponse = new FunctionInfoResponse();
                            functionInfoResponse.data = functionInfoResponse.new Data();
                            functionInfoResponse.data.type = SourceType.ALARM.id;
                            functionInfoResponse.data.connect = 1;
                            handleFunctionInfo(functionInfoResponse, address);
                        } else if (PlaybackService2.getSourceType() == SourceType.ALARM) {
                            PlaybackService2.getSourceType().selected = false;
                            AsyncSocketManager.getInstance().send(getSelectedRouteSocketAddress(),
                                    new FunctionInfoRequest());
                        }
                    }
                }
            });
        }
    };
}
