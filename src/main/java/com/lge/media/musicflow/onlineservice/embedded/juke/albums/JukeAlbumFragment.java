/*
 * Shows the track list of one Juke album and runs each user action on it (play, queue, add to
 * playlist, save or remove favorites) as a chain of server requests. The field mRequestType names
 * the current step. requestServer issues the call for that step. onComplete parses the reply and
 * either switches to a follow-up step and calls requestServer again, or posts MSG_API_CALL_SUCCESS
 * so that handleResult updates the list, starts playback or shows a toast. onCreate picks the
 * first step from the arguments written by newInstance, onActivityResult starts the playlist steps
 * when the playlist dialog returns, and every server request first requires a premium account,
 * otherwise the subscription dialog is shown instead.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.albums;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineDataReader;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeTabBaseActivity;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeUserAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.artists.JukeArtistTabFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeSpeakerIFManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeAlbum;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeToken;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyMusicListener;
import com.lge.media.musicflow.onlineservice.embedded.juke.myfavorites.JukeMyPlaylistChangeManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.playlists.JukePlaylistAddDialog;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukePopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeTrackListPopupWindow;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeAddPlaylistProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Rows are JukeTrack items in the base class's mDataList; the overflow popup of each row reports
 * its menu choices back through onPopupMenuClick.
 */
public class JukeAlbumFragment extends JukeBaseFragment<JukeTrack> implements JukePopupWindow.OnPopupMenuClickListener {

	/**
	 * Step codes stored in mRequestType; each selects one branch in requestServer, onComplete and
	 * handleResult, and codes 1, 2, 13 and 14 are the start codes that onCreate accepts.
	 */
	public static final int REQ_BY_ALBUMS_LIST = 1;
	public static final int REQ_BY_TRACKS_LIST = 2;
	public static final int REQ_PLAY_ALBUM_TRACK = 3;
	public static final int REQ_PLAY_ALBUM = 4;
	public static final int REQ_PLAY_TRACK = 5;
	public static final int REQ_CREATE_PLAYLIST_WITH_ALBUM = 6;
	public static final int REQ_PLAYLIST_INFO = 7;
	public static final int REQ_ADD_ALBUM_TO_PLAYLIST = 8;
	public static final int REQ_ADD_MY_MUSIC = 9;
	public static final int REQ_CREATE_PLAYLIST_WITH_TRACK = 10;
	public static final int REQ_ADD_TRACK_TO_PLAYLIST = 11;
	public static final int REQ_REFRESH_TOKEN = 12;
	public static final int REQ_BY_MY_MUSIC_ALBUM_LIST = 13;
	public static final int REQ_BY_MY_MUSIC_TRACK_LIST = 14;
	public static final int REQ_REMOVE_ALBUM_FROM_MY_MUSIC = 15;
	public static final int REQ_REMOVE_TRACK_FROM_MY_MUSIC = 16;

	/**
	 * Origin of the list, set once in onCreate; it selects the JSON key and the paging in
	 * onComplete, the popup type, and how a track removal is handled.
	 */
	public static final int FROM_ALBUM_LIST = 1;
	public static final int FROM_TRACK_LIST = 2;
	public static final int FROM_MY_MUSIC_ALBUM_LIST = 3;
	public static final int FROM_MY_MUSIC_TRACK_LIST = 4;

	/**
	 * Argument bundle keys written by the newInstance factories and read back in onCreate.
	 */
	private static final String KEY_ALBUM = "key_album";
	private static final String KEY_TRACK = "key_track";
	private static final String KEY_REQ_TYPE = "key_req_type";

	/**
	 * Current step, rewritten by user actions and by chained steps in onActivityResult, onComplete
	 * and requestServer.
	 */
	private int mRequestType;
	private int mRequestFrom;
	/**
	 * Name typed in the create-playlist dialog, sent by the two create-playlist steps.
	 */
	private String mPlaylistName = "";

	/**
	 * Target playlist: first the one returned by the dialog, then replaced by the copy read from
	 * the REQ_PLAYLIST_INFO reply, whose entry count sets the insert positions.
	 */
	private JukePlaylist mPlaylist = null;
	private JukeAlbum mAlbum = null;
	private JukeTrack mTrack = null;
	/**
	 * Track and row chosen through a row's overflow button; onItemClick sets only
	 * mSelectedPosition, which playTracks reads.
	 */
	private JukeTrack mSelectedTrack = null;
	private int mSelectedPosition = 0;

	/**
	 * Request code the playlist dialog returned with, kept so the REQ_PLAYLIST_INFO reply can tell
	 * whether the album or the selected track is to be added.
	 */
	private int mPlaylistRequestCode = 0;
	/**
	 * Finished album-add tasks, successes and failures alike; the album add is complete when this
	 * equals mDataList.size().
	 */
	private int mAddPlaylistCnt = 0;
	/**
	 * A new executor is created for each album add.
	 */
	private ThreadPoolExecutor mThreadPool;
	/**
	 * Notified when a favorite album, or a track of one, is removed; may stay null.
	 */
	private JukeMyMusicListener mMyMusicListener = null;

	/**
	 * Factory for the album-based start codes (REQ_BY_ALBUMS_LIST, REQ_BY_MY_MUSIC_ALBUM_LIST),
	 * whose album onCreate reads from KEY_ALBUM.
	 */
	public static JukeAlbumFragment newInstance(JukeAlbum item, int request) {
		JukeAlbumFragment fragment = new JukeAlbumFragment();

		Bundle args = new Bundle();
		args.putParcelable(KEY_ALBUM, item);
		args.putInt(KEY_REQ_TYPE, request);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Factory for the track-based start codes (REQ_BY_TRACKS_LIST, REQ_BY_MY_MUSIC_TRACK_LIST);
	 * the album itself is later loaded from the track's links.
	 */
	public static JukeAlbumFragment newInstance(JukeTrack item, int request) {
		JukeAlbumFragment fragment = new JukeAlbumFragment();

		Bundle args = new Bundle();
		args.putParcelable(KEY_TRACK, item);
		args.putInt(KEY_REQ_TYPE, request);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Builds the play queue from the loaded rows according to the step. With 10 rows and
	 * mSelectedPosition 3, REQ_PLAY_ALBUM_TRACK plays all 10 starting at index 3, REQ_PLAY_ALBUM
	 * plays all 10 from index 0, and REQ_PLAY_TRACK plays a one-item list holding row 3 from index
	 * 0.
	 */
	private void playTracks() {
		List<JukeTrack> tracks = new ArrayList<JukeTrack>();
		// A new list is built so that clearing it for a single track leaves the adapter's rows
		// untouched.
		tracks.addAll(mDataList);

		int startPos = 0;

		if (mRequestType == REQ_PLAY_TRACK) {
			tracks.clear();
			tracks.add(mDataList.get(mSelectedPosition));
			startPos = 0;
		} else if (mRequestType != REQ_PLAY_ALBUM) {
			startPos = mSelectedPosition;
		}

		JukeSpeakerIFManager.playTracks(this, tracks, startPos);
	}

	/**
	 * Runs on the handler after onComplete or a failure report; the isAdded guard drops results
	 * that arrive after the fragment has left its activity, since getString and getActivity below
	 * need it.
	 */
	@Override
	protected void handleResult(Message msg) {
		if (!isAdded()) return;

		if (msg.what == MSG_API_CALL_SUCCESS) {
			switch (mRequestType) {
				case REQ_BY_TRACKS_LIST:
				case REQ_BY_MY_MUSIC_ALBUM_LIST:
				case REQ_BY_MY_MUSIC_TRACK_LIST:
					// Total duration in milliseconds. For a favorite album the row lengths are
					// summed, for example 200 + 180 + 220 s = 600 s, times 1000 gives 600000 ms;
					// otherwise the album's own length is used.
					long totalTime = 0;
					if (mRequestType == REQ_BY_MY_MUSIC_ALBUM_LIST) {
						for (int i = 0; i < mDataList.size(); i++) {
							totalTime += mDataList.get(i).getLengthInSeconds();
						}

						int trackCount = mDataList.size();
						totalTime *= 1000;
					} else {
						int trackCount = mAlbum.getTrackCount();
						totalTime = mAlbum.getLengthInSeconds() * 1000;
					}

	                String time = DeviceUtils.formatDuration(totalTime);

					mRecyclerAdapter.notifyDataSetChanged();
					setEmptyView(mNoDataString);
					break;
				case REQ_PLAY_ALBUM_TRACK:
				case REQ_PLAY_ALBUM:
                case REQ_PLAY_TRACK:
					// onComplete has just stored the fetched subscription info, so this check sees
					// the refreshed account state before playing.
					if (JukeAccountManager.getInstance().isPremiumUser()) {
						playTracks();
					} else {
						JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
					}
					break;
				case REQ_CREATE_PLAYLIST_WITH_ALBUM:
				case REQ_CREATE_PLAYLIST_WITH_TRACK:
					makeToast(getString(R.string.juke_msg_create_playlist_success));
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
					break;
				case REQ_ADD_ALBUM_TO_PLAYLIST:
					// Each finished task posts one result; the toast and the progress hide wait
					// for the last one, for example the third of three tracks.
					mAddPlaylistCnt++;
					if (mAddPlaylistCnt == mDataList.size()) {
						setProgressBarVisibility(false);
						makeToast(String.format(getString(R.string.juke_msg_add_playlist_success), 
								mPlaylist.getName()));
                        JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
					}
					break;
				case REQ_ADD_TRACK_TO_PLAYLIST:
					makeToast(String.format(getString(R.string.juke_msg_add_playlist_success), 
							mPlaylist.getName()));
                    JukeMyPlaylistChangeManager.getInstance().setNeedToRefresh(true);
					break;
				case REQ_ADD_MY_MUSIC:
					makeToast(getString(R.string.juke_msg_add_my_music));
                    break;
				case REQ_REMOVE_ALBUM_FROM_MY_MUSIC:
					if (mMyMusicListener != null) {
						mMyMusicListener.onMyAlbumRemoved();
					}
					makeToast(getString(R.string.juke_msg_remove_my_music));
					// The album is no longer a favorite, so its screen is closed.
					getActivity().getSupportFragmentManager().popBackStack();
					break;
				case REQ_REMOVE_TRACK_FROM_MY_MUSIC:
					makeToast(getString(R.string.juke_msg_remove_my_music));

					// Only the favorites album view drops the row locally; other views keep their
					// list as it is.
					if (mRequestFrom == FROM_MY_MUSIC_ALBUM_LIST) {
						if (mMyMusicListener != null) {
							mMyMusicListener.onMyAlbumRemoved();
						}

						// mSelectedPosition still points at the row whose overflow menu started
						// the removal.
						mDataList.remove(mSelectedPosition);

						// Removing the last track empties the favorite album, so the screen is
						// closed instead of showing an empty list.
						if (mDataList.size() == 0) {
							getActivity().getSupportFragmentManager().popBackStack();
						} else {
							totalTime = 0;
							for (int i = 0; i < mDataList.size(); i++) {
								totalTime += mDataList.get(i).getLengthInSeconds();
							}

							int trackCount = mDataList.size();
							totalTime *= 1000;

							String durationStr = DeviceUtils.formatDuration(totalTime);

							mRecyclerAdapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					mRecyclerAdapter.notifyDataSetChanged();
					setEmptyView(mNoDataString);
					break;
			}
		} else if (msg.what == MSG_API_CALL_FAIL) {
			makeToast(getString(R.string.juke_msg_exception));
			// Failures also count toward the album-add total, so the progress bar still hides once
			// every task has reported.
			if (mRequestType == REQ_ADD_ALBUM_TO_PLAYLIST && ++mAddPlaylistCnt == mDataList.size()) {
				setProgressBarVisibility(false);
			}
		}

		// The album add keeps its progress bar until the counter above reaches the list size;
		// every other step hides it after a single result.
		if (mRequestType != REQ_ADD_ALBUM_TO_PLAYLIST) {
			setProgressBarVisibility(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only album-started lists have an album at this point; track-started ones receive it
		// later from the server reply.
		if (mAlbum != null) {
			setActionBarTitle(mAlbum.getName() + " - " + mAlbum.getArtistName());
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stored for onComplete, which chooses between the album add and the track add from it
        // once the playlist info arrives.
        mPlaylistRequestCode = requestCode;

        // Add to playlist
        if(resultCode == JukePlaylistAddDialog.PLAYLIST_ADD_RESULT_CODE) {
            mPlaylist = data.getParcelableExtra("PLAYLIST");
            // The playlist's current details are fetched first, and onComplete then chains to the
            // add step.
            mRequestType = REQ_PLAYLIST_INFO;

            requestServer();
        }

        // Create playlist
        else if(resultCode == JukePlaylistAddDialog.PLAYLIST_CREATE_RESULT_CODE){

            mPlaylistName = data.getStringExtra("PLAYLIST_NAME");

            // A request code other than the album or track one starts nothing.
            if(mPlaylistRequestCode == JukePlaylistAddDialog.PLAYLIST_BY_ALBUM_REQUEST_CODE) {
                mRequestType = REQ_CREATE_PLAYLIST_WITH_ALBUM;
            } else if(mPlaylistRequestCode == JukePlaylistAddDialog.PLAYLIST_BY_TRACK_REQUEST_CODE) {
                mRequestType = REQ_CREATE_PLAYLIST_WITH_TRACK;
            } else {
                return;
            }

            requestServer();
        }
    }

	/**
	 * Binds one track row and wires its overflow button; only rows of VIEW_TYPE_ITEM are bound.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int type = holder.getItemViewType();

		if (type == VIEW_TYPE_ITEM) {
			EmbeddedBaseFragment.ItemViewHolder vHolder = (EmbeddedBaseFragment.ItemViewHolder) holder;

			final JukeTrack track = mDataList.get(position);

			vHolder.title.setText(track.getName());
			vHolder.subtitle.setText(track.getArtistName());
			// Track lengths are in seconds, while formatDuration takes milliseconds.
			vHolder.duration.setText(DeviceUtils.formatDuration(track.getLengthInSeconds() * 1000));
			vHolder.duration.setContentDescription(DeviceUtils.formatDurationLocalized(getActivity(), track.getLengthInSeconds() * 1000));

			loadCoverArtSmall(getActivity(), vHolder.cover, track.getImage64x64url());

			vHolder.overflowButton.setVisibility(View.VISIBLE);
			vHolder.overflowButton.setContentDescription(getString(R.string.label_option, track.getName()));
			// The row position travels in the tag and is read back on click and again by the go-to
			// actions in onPopupMenuClick.
			vHolder.overflowButton.setTag(position);
			vHolder.overflowButton.setFocusable(false);
			vHolder.overflowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Menu actions are refused while a request is still running, so they cannot
					// replace mRequestType in the middle of a chain.
					if (mProgressBarRequested > 0) {
						makeToast(getString(R.string.juke_msg_wait_for_loading));
						return;
					}

					mSelectedPosition = (Integer)v.getTag();
					mSelectedTrack = mDataList.get(mSelectedPosition);
					// popup menu type: 3 for album tracks, 12 for my music tracks
					int type = JukePopupWindow.TYPE_BY_ALBUM_TRACK;
					if (mRequestFrom == FROM_MY_MUSIC_ALBUM_LIST) {
						type = JukePopupWindow.TYPE_BY_MY_MUSIC_ALBUM_TRACK;
					}
					JukeTrackListPopupWindow popup = new JukeTrackListPopupWindow(JukeAlbumFragment.this, v, type, mSelectedTrack);
					popup.setOnMenuItemClickListener(JukeAlbumFragment.this);
					popup.createPopupWindow();
				}
			});
		}
	}

	/**
	 * Receives the server reply for the current step and parses it into fields or rows. It then
	 * either chains to the next request and returns early, or posts MSG_API_CALL_SUCCESS for
	 * handleResult.
	 */
	@Override
	public void onComplete(String result) {
		super.onComplete(result);

		// An error reply ends the step here without a success message.
		if (isJukeError(result)) {
			return;
		}

		switch (mRequestType) {
			case REQ_BY_TRACKS_LIST:
			case REQ_BY_MY_MUSIC_TRACK_LIST:
				// The track's links resolve to a full album, whose tracks fill the rows and whose
				// data feeds the activity header.
				mAlbum = new OnlineDataReader<JukeAlbum>(JukeAlbum.class).read(result);
				mDataList.addAll(mAlbum.getTracks());
				((JukeTracksActivity)getActivity()).setParallaxHeader(mAlbum);
				break;
			case REQ_PLAYLIST_INFO:
				mPlaylist = new OnlineDataReader<JukePlaylist>(JukePlaylist.class).read(result);
                // Adding an album goes through a token refresh first, while a single track goes
                // straight to its add request.
                if(mPlaylistRequestCode == JukePlaylistAddDialog.PLAYLIST_BY_ALBUM_REQUEST_CODE) {
                    mRequestType = REQ_REFRESH_TOKEN;
                }
                else if(mPlaylistRequestCode == JukePlaylistAddDialog.PLAYLIST_BY_TRACK_REQUEST_CODE) {
                    mRequestType = REQ_ADD_TRACK_TO_PLAYLIST;
                }
                else {
                    requestServer();
                    return;
                }

                // Returns without a success message; the reply to the chained request produces it.
                requestServer();
                return;

			// These replies need no parsing; handleResult reports the outcome.
			case REQ_ADD_MY_MUSIC:
			case REQ_ADD_ALBUM_TO_PLAYLIST:
			case REQ_REMOVE_ALBUM_FROM_MY_MUSIC:
			case REQ_REMOVE_TRACK_FROM_MY_MUSIC:
				break;
			case REQ_CREATE_PLAYLIST_WITH_ALBUM:
			case REQ_CREATE_PLAYLIST_WITH_TRACK:
			case REQ_ADD_TRACK_TO_PLAYLIST:
				break;
			case REQ_PLAY_ALBUM_TRACK:
			case REQ_PLAY_ALBUM:
			case REQ_PLAY_TRACK:
				// The first subscription token updates the account; with no token, the token info
				// is cleared unless the account has a purchase.
				List<JukeToken> tokens = new OnlineListDataReader<JukeToken>(JukeToken.class, "subscriptions").readList(result);
				if (tokens != null && tokens.size() > 0) {
					JukeAccountManager.getInstance().setExpiryDate(tokens.get(0).getExpiryDate());
					JukeAccountManager.getInstance().setIsActive(tokens.get(0).getIsActive());
					JukeAccountManager.getInstance().setIsRecurring(tokens.get(0).getIsRecurring());
				} else {
					if (!JukeAccountManager.getInstance().isPurchased()) {
						JukeAccountManager.getInstance().resetTokenInfo();
					}
				}
				break;
			default:
				// A "next" link means more pages remain.
				List<JukeLink> links = new OnlineListDataReader<JukeLink>(JukeLink.class, "links").readList(result);
				for (JukeLink item : links) {
					if ("next".equals(item.getRel())) {
						isLastPage = false;
						break;
					}
				}

				// Favorite albums list their tracks under a different key.
				String key = "tracks";
				if (mRequestFrom == FROM_MY_MUSIC_ALBUM_LIST) {
					key = "favoriteTracks";
				}

				List<JukeTrack> items = new OnlineListDataReader<JukeTrack>(JukeTrack.class, key).readList(result);

				mDataList.addAll(items);

				// Favorite albums load page by page: the page index advances and isLastPage is
				// reset to true, so only a new "next" link can clear it again, and the list is
				// shown once, after the last page.
				if ((mRequestFrom == FROM_MY_MUSIC_ALBUM_LIST) && !isLastPage) {
					mCurPageIndex++;
					isLastPage = true;
					requestServer();
					return;
				}
				break;
		}
		mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler is created before requestServer so that replies have somewhere to be posted.
		mHandler = new ResultHandler(this);

		Bundle args = getArguments();
		mRequestType = args.getInt(KEY_REQ_TYPE);

		// Codes other than the four start codes leave the album, the track and the origin unset.
		switch (mRequestType) {
			case REQ_BY_ALBUMS_LIST:
				mRequestFrom = FROM_ALBUM_LIST;

				mAlbum = (JukeAlbum) args.getParcelable(KEY_ALBUM);
				mFragmentTitle = getString(R.string.juke) + " - " + mAlbum.getName();
				break;
			case REQ_BY_TRACKS_LIST:
				mRequestFrom = FROM_TRACK_LIST;

				mTrack = (JukeTrack) args.getParcelable(KEY_TRACK);
				mFragmentTitle = getString(R.string.juke) + " - " + mTrack.getAlbumName();
				break;
			case REQ_BY_MY_MUSIC_ALBUM_LIST:
				mRequestFrom = FROM_MY_MUSIC_ALBUM_LIST;

				mAlbum = (JukeAlbum) args.getParcelable(KEY_ALBUM);
				mFragmentTitle = getString(R.string.juke) + " - " + getString(R.string.juke_menu_my_music) 
						+ " - " + mAlbum.getName();
				break;
			case REQ_BY_MY_MUSIC_TRACK_LIST:
				mRequestFrom = FROM_MY_MUSIC_TRACK_LIST;

				mTrack = (JukeTrack) args.getParcelable(KEY_TRACK);
				mFragmentTitle = getString(R.string.juke) + " - " + mTrack.getAlbumName();
				break;
		}

		requestServer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Album-started lists set the header right away; track-started ones set it in onComplete
		// once the album has been read.
		if (mAlbum != null) {
			((JukeTracksActivity)getActivity()).setParallaxHeader(mAlbum);
		}

		isOnCreateViewCalled = true;

        return v;
	}

	/**
	 * Tapping a row plays the whole list starting from that row, after the subscription check of
	 * REQ_PLAY_ALBUM_TRACK.
	 */
	@Override
	public void onItemClick(View v, int position, long id) {
		if (mProgressBarRequested > 0) {
			makeToast(getString(R.string.juke_msg_wait_for_loading));
			return;
		}

		mSelectedPosition = position;
		mRequestType = REQ_PLAY_ALBUM_TRACK;

		requestServer();
	}

	/**
	 * Queue and play-next go straight to the speaker manager. Play, favorites changes and playlist
	 * adds go through requestServer, and the go-to items open new screens using the row read from
	 * the clicked view's tag.
	 */
	@Override
	public void onPopupMenuClick(int itemId, View view) {
		if (mProgressBarRequested > 0) {
			makeToast(getString(R.string.juke_msg_wait_for_loading));
			return;
		}

        // add to queue
        if(itemId == JukePopupWindow.MENU_ADD_TO_QUEUE) {
            JukeSpeakerIFManager.addToQueue(mSelectedTrack);
        // play next
        } else if (itemId == JukePopupWindow.MENU_PLAY_NEXT) {
            JukeSpeakerIFManager.playNext(mSelectedTrack);
        // play track
		} else if (itemId == JukePopupWindow.MENU_PLAY) {
			mRequestType = REQ_PLAY_TRACK;
			requestServer();
        // go to artist
		} else if (itemId == JukePopupWindow.MENU_GO_TO_ARTIST) {
            Intent intent = new Intent(getActivity(), JukeTabBaseActivity.class);
            intent.putExtra("key_item_type", "item_artist");
            intent.putExtra("key_request", JukeArtistTabFragment.REQ_BY_TRACK);
            intent.putExtra("key_item_object", mDataList.get((Integer) view.getTag()));
            startActivityForResult(intent, 0);

        // go to album
        } else if(itemId == JukePopupWindow.MENU_GO_TO_ALBUM) {
            Intent intent = new Intent(getActivity(), JukeTracksActivity.class);
            intent.putExtra("juke_item", mDataList.get((Integer) view.getTag()));
            intent.putExtra("request_type", JukeAlbumFragment.REQ_BY_TRACKS_LIST);
            startActivityForResult(intent, 0);
        // save to my music
        } else if(itemId == JukePopupWindow.MENU_ADD_TO_MY_MUSIC) {
            mRequestType = REQ_ADD_MY_MUSIC;

            requestServer();
        // remove from my music
        } else if(itemId == JukePopupWindow.MENU_REMOVE_FROM_MY_MUSIC) {
			mRequestType = REQ_REMOVE_TRACK_FROM_MY_MUSIC;

			requestServer();
        // add to playlist
        } else if(itemId == JukePopupWindow.MENU_ADD_TO_PLAYLIST) {
            JukePlaylistAddDialog dialog = JukePlaylistAddDialog.newInstance();
            // This target request code tells onActivityResult, and later onComplete, that a single
            // track is being added.
            dialog.setTargetFragment(this, JukePlaylistAddDialog.PLAYLIST_BY_TRACK_REQUEST_CODE);
            dialog.show(getActivity().getSupportFragmentManager(),"");
        }
	}

	/**
	 * Sends the request for the current step, with replies arriving through onComplete; steps that
	 * wait on the server show the progress bar first.
	 */
	@Override
	protected void requestServer() {
		super.requestServer();

		// Without premium no request is sent, and the step ends at the subscription dialog.
		if(!JukeAccountManager.getInstance().isPremiumUser()) {
			JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
			return;
		}

		ArrayList<JukeLink> links = null;

		try {
			ArrayList<JukeTrack> tracks;
			// Link relation used by retrieveLinkResult for the album and track lookups.
			String linkType = "catalog:album";
			switch (mRequestType) {
				case REQ_BY_ALBUMS_LIST:
					setProgressBarVisibility(true);

					links = mAlbum.getLinks();
					JukeMetadataAPIs.retrieveLinkResult(this, links, linkType);
					break;
				case REQ_BY_TRACKS_LIST:
				case REQ_BY_MY_MUSIC_TRACK_LIST:
					setProgressBarVisibility(true);

					links = mTrack.getLinks();
					JukeMetadataAPIs.retrieveLinkResult(this, links, linkType);
					break;
				case REQ_CREATE_PLAYLIST_WITH_ALBUM:
					setProgressBarVisibility(true);

					JukeUserAPIs.createUserPlaylistWithTracks(this, mPlaylistName, mDataList);
					break;
				case REQ_CREATE_PLAYLIST_WITH_TRACK:
					setProgressBarVisibility(true);

					tracks = new ArrayList<JukeTrack>();
					tracks.add(mSelectedTrack);
					JukeUserAPIs.createUserPlaylistWithTracks(this, mPlaylistName, tracks);
					break;
				case REQ_PLAYLIST_INFO:
					setProgressBarVisibility(true);

					JukeMetadataAPIs.retrieveLinkResult(this, mPlaylist.getLinks(), "user:playlist");
					break;
				case REQ_ADD_ALBUM_TO_PLAYLIST:
					// The counter restarts because each track add reports to handleResult
					// separately.
					mAddPlaylistCnt = 0;

					// With one core thread and an unbounded queue, the pool never grows beyond one
					// thread, so the adds run one after another in list order.
					mThreadPool = new ThreadPoolExecutor(1, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

					for (int i = 0; i < mDataList.size(); i++) {
						JukeTrack item = mDataList.get(i);

						// New entries go after the existing ones; for example, a playlist with 5
						// entries receives this list's 3 tracks at positions 6, 7 and 8.
						int position = mPlaylist.getEntries().size() + i + 1;

						JukeAddPlaylistProcess process = new JukeAddPlaylistProcess(getActivity(), mPlaylist, item.getLinks(), position);
						process.registerListener(this);
						mThreadPool.execute(process);
					}
					// Queued adds still finish, but the pool accepts no further tasks.
					mThreadPool.shutdown();
					break;
				case REQ_ADD_TRACK_TO_PLAYLIST:
					JukeUserAPIs.addUserPlaylist(this, mPlaylist, mSelectedTrack);
					break;
				case REQ_ADD_MY_MUSIC:
					setProgressBarVisibility(true);

					links = mSelectedTrack.getLinks();
					JukeUserAPIs.addMyMusic(this, links, "user:favorite-track");
					break;
				case REQ_REMOVE_ALBUM_FROM_MY_MUSIC:
					setProgressBarVisibility(true);

					links = mAlbum.getLinks();
					JukeUserAPIs.removeMyMusic(this, links, "user:favorite-album");
					break;
				case REQ_REMOVE_TRACK_FROM_MY_MUSIC:
					setProgressBarVisibility(true);

					links = mSelectedTrack.getLinks();
					JukeUserAPIs.removeMyMusic(this, links, "user:favorite-track");
					break;
				case REQ_PLAY_ALBUM_TRACK:
				case REQ_PLAY_ALBUM:
                case REQ_PLAY_TRACK:
					setProgressBarVisibility(true);

					JukeUserAPIs.retrieveSubscriptionInfo(this);
                    break;
                case REQ_REFRESH_TOKEN:
                    // after the token refresh, the album is added to the playlist
                    mRequestType = REQ_ADD_ALBUM_TO_PLAYLIST;

                    /**
                     * set refresh listener and execute
                     */
                    mTokenProcess.registerListener(this);
                    mTokenProcess.refreshTokenProcess();
                    break;
                case REQ_BY_MY_MUSIC_ALBUM_LIST:
					// Only the first page shows the bar; later pages are chained from onComplete,
					// which returns before the success message that hides it.
					if (mCurPageIndex == 0) setProgressBarVisibility(true);

                    JukeUserAPIs.retrieveFavoriteAlbum(this, mAlbum, mCurPageIndex);
                    break;
			}
		} catch (Exception e) {
			// Any exception raised while building or sending the request is handed to the handler
			// as text.
			sendMessageToHandler(e.toString());
			e.printStackTrace();
		}
	}

	public void setMyMusicListener(JukeMyMusicListener listener) {
		mMyMusicListener = listener;
	}
}
