/*
 * Lists Juke radio stations and starts a tapped one on the selected speaker through a chain of
 * three server calls. mRequestType is the shared state that both requestServer and onComplete
 * switch on. Loading the list (REQ_BY_MENU) fills mDataList. A radio tap fetches its tracks
 * (REQ_RADIO_TRACK), which leads straight into a subscription check (REQ_PLAY_TRACK_URL). Success
 * is posted to mHandler, so handleResult runs the UI step: it either refreshes the list or calls
 * playRadio, which sends the first track to the speaker, and updateData then pushes the whole
 * track list once the speaker confirms.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.radios;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.juke.JukeBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeMetadataAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeUserAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeSpeakerIFManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeRadio;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeToken;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeTrack;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.playlists.OnlinePlaylist;
import com.lge.media.musicflow.playback.GroupRouteDialog;
import com.lge.media.musicflow.playback.PlaybackService2;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ContentsProviderAddPlayListRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayRequest;
import com.lge.media.musicflow.route.model.ContentsProviderPlayResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Juke FM List
 */
public class JukeRadiosListFragment extends JukeBaseFragment<JukeRadio> {

	/**
	 * Values of mRequestType; each one selects both the request sent in requestServer and the
	 * parser used in onComplete.
	 */
	public static final int REQ_BY_MENU = 1;
	public static final int REQ_RADIO_TRACK = 2;
	public static final int REQ_PLAY_TRACK_URL = 3;

	/**
	 * Radio chosen in onItemClick; its links are read when the REQ_RADIO_TRACK request is built,
	 * so it must be set before that request.
	 */
	private JukeRadio mRadio = null;
	private int mRequestType;
	/**
	 * Tracks of the chosen radio, filled from the REQ_RADIO_TRACK response; playRadio and
	 * updateData both read its first element.
	 */
	private List<JukeTrack> mTrackList = null;

	/**
	 * Reused buffer for the playlist sent to the speaker; it is cleared before each fill so
	 * repeated plays do not pile up entries.
	 */
	private ArrayList<OnlinePlaylist> mRadioTrackList = new ArrayList<OnlinePlaylist>();

	public static JukeRadiosListFragment newInstance() {
		return new JukeRadiosListFragment();
	}

	private void playRadio() {
		// Nothing is played when no tracks were fetched or the radio returned none, and radio mode
		// is not switched on in that case.
		if (mTrackList == null || mTrackList.isEmpty()) {
			return;
		}
		PlaybackService2.setRadioMode(true);

		// With no selected speaker, the play request is dropped without notice.
		InetSocketAddress address = getSelectedRouteSocketAddress();

		if (address != null) {
			// Only the first track's URL starts playback, and the account's access and refresh
			// tokens travel with it; the rest of the list follows in updateData once the speaker
			// confirms.
			ContentsProviderPlayRequest request = new ContentsProviderPlayRequest(0, mTrackList.get(0).getPlayTrackUrl(),
					6,
					JukeAccountManager.getInstance().getAccessToken(), JukeAccountManager
							.getInstance().getRefreshToken());
			writeToSocket(address, request);
		}
	}

	@Override
	protected void handleResult(Message msg) {

		// The result can arrive after the fragment is detached, when touching resources or the
		// adapter would fail.
		if (!isAdded()) {
			return;
		}

		if (msg.what == MSG_API_CALL_SUCCESS) {
			// REQ_RADIO_TRACK never reaches this switch, because onComplete chains to the next
			// request without posting success.
			switch (mRequestType) {
				case REQ_BY_MENU:
					mRecyclerAdapter.notifyDataSetChanged();
					setEmptyView(mNoDataString);
					break;
				case REQ_PLAY_TRACK_URL:
					playRadio();
					break;
			}

		} else if (msg.what == MSG_API_CALL_FAIL) {
			makeToast(getString(R.string.juke_msg_exception));
		}

		// Hidden on both outcomes; the progress bar started by a radio tap stays up through the
		// track and subscription requests until this point.
		setProgressBarVisibility(false);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		int itemViewType = holder.getItemViewType();

		if (itemViewType == VIEW_TYPE_ITEM) {
			EmbeddedBaseFragment.ItemViewHolder vh = (EmbeddedBaseFragment.ItemViewHolder) holder;
			JukeRadio item = mDataList.get(position);

			vh.title.setText(item.getName());
			// A radio has only a name and a small cover here, so the subtitle and duration rows
			// are hidden.
			vh.subtitle.setVisibility(View.GONE);
			vh.duration.setVisibility(View.GONE);

			loadCoverArtSmall(getActivity(), vh.cover, item.getImage64x64Url());
		}
	}

	@Override
	public void onComplete(String response) {
		super.onComplete(response);
		// A Juke error response posts no success message, so handleResult does not run for it.
		if (isJukeError(response)) {
			return;
		}

		switch (mRequestType) {
			case REQ_BY_MENU: {
				OnlineListDataReader<JukeRadio> reader = new OnlineListDataReader<>(JukeRadio.class,
						"radios");

				List<JukeRadio> list = reader.readList(response);
				// Appends rather than replaces, so the list grows if REQ_BY_MENU is requested
				// again.
				mDataList.addAll(list);
				break;
			}
			case REQ_RADIO_TRACK: {
				OnlineListDataReader<JukeTrack> reader = new OnlineListDataReader<>(JukeTrack.class,
						"tracks");

				mTrackList = reader.readList(response);
				// The state is switched before requesting, so requestServer sends the subscription
				// check and its response is parsed as subscriptions.
				mRequestType = REQ_PLAY_TRACK_URL;
				requestServer();
				// Returns without posting success; the progress bar stays shown and playRadio
				// waits for the subscription response.
				return;
			}
			case REQ_PLAY_TRACK_URL: {
				OnlineListDataReader<JukeToken> reader = new OnlineListDataReader<>(JukeToken.class,
						"subscriptions");

				List<JukeToken> list = reader.readList(response);
				// A non-empty subscription list refreshes the stored expiry and status from its
				// first entry; an empty one clears the token info unless the account counts as
				// purchased.
				if (list != null && list.size() > 0) {
					JukeAccountManager.getInstance().setExpiryDate(list.get(0).getExpiryDate());
					JukeAccountManager.getInstance().setIsActive(list.get(0).getIsActive());
					JukeAccountManager.getInstance().setIsRecurring(list.get(0).getIsRecurring());
				} else {
					if (!JukeAccountManager.getInstance().isPurchased()) {
						JukeAccountManager.getInstance().resetTokenInfo();
					}
				}

				break;
			}
			default:
				return;
		}

		mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFragmentTitle = getString(R.string.juke).concat(" - ").concat(getString(R.string.juke_menu_radios));
		mHandler = new ResultHandler(this);

		mRequestType = REQ_BY_MENU;
		requestServer();
	}

	@Override
	public void onItemClick(View view, int position, long rowId) {

		// A count above zero means a request is still running; a second tap would overwrite
		// mRequestType in the middle of the chain.
		if (mProgressBarRequested > 0) {
			makeToast(getString(R.string.juke_msg_wait_for_loading));
			return;
		}

		mRadio = mDataList.get(position);

		InetSocketAddress address = getSelectedRouteSocketAddress();

		if (address != null) {
			mRequestType = REQ_RADIO_TRACK;
			requestServer();

		} else {
			// Marks that the route dialog came from this tap, so onRouteSelected knows to resume
			// the request for mRadio.
			mIsSendToSpeakerDialogExecuted = true;

			GroupRouteDialog dialog = GroupRouteDialog.newInstance(1);
			dialog.show(getActivity().getSupportFragmentManager(), "send_to_speaker_dialog");
		}
	}

	@Override
	public void onRouteSelected(MusicFlowRoute route) {
		// Route changes not started from this fragment's dialog are ignored; the flag is cleared
		// in every case, so one dialog triggers at most one request.
		if (mIsSendToSpeakerDialogExecuted) {
			if (getSelectedRouteSocketAddress() != null) {
				mRequestType = REQ_RADIO_TRACK;
				requestServer();
			}
		}
		mIsSendToSpeakerDialogExecuted = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The listener is registered only while the fragment is started and is removed again in
		// onStop.
		MediaRouteService.addRouteListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		MediaRouteService.removeRouteListener(this);
	}

	@Override
	protected void requestServer() {
		super.requestServer();

		// Every request, including the list load, is gated on premium status; other users get the
		// subscription dialog and no request is sent, so the chain stops here.
		if (!JukeAccountManager.getInstance().isPremiumUser()) {
			JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
		} else {
			try {
				switch (mRequestType) {
					case REQ_BY_MENU:
						setProgressBarVisibility(true);

						JukeMetadataAPIs.retrieveJUKEFMs(JukeRadiosListFragment.this);
						break;
					case REQ_RADIO_TRACK:
						setProgressBarVisibility(true);

						JukeMetadataAPIs.retrieveLinkResult(JukeRadiosListFragment.this, mRadio.getLinks(), "catalog:radio");
						break;
					// The progress bar is not touched here; it is still visible from the
					// REQ_RADIO_TRACK step.
					case REQ_PLAY_TRACK_URL:
						JukeUserAPIs.retrieveSubscriptionInfo(JukeRadiosListFragment.this);
						break;
				}
			} catch (Exception e) {
				// A failure while building a request is sent to the handler as an error message
				// instead of propagating.
				sendMessageToHandler(e.toString());
				e.printStackTrace();
			}
		}

	}

	@Override
	public void updateData(final MultiroomResponse<?> multiroomResponse, final InetSocketAddress socketAddress) {
		// Speaker responses arrive off the UI thread, so the work is posted to the activity's UI
		// thread and skipped if the activity is gone.
		if (mActivityReference != null && mActivityReference.get() != null) {
			mActivityReference.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only a successful play response continues; other responses on this socket
					// are ignored.
					if (multiroomResponse instanceof ContentsProviderPlayResponse && ((ContentsProviderPlayResponse) multiroomResponse)
							.isResultOk()) {
						mActivityReference.get().setCPView
								(JukeSpeakerIFManager.convertRadioTrack(mTrackList.get(0)), true);
						mActivityReference.get().showSlidingUpPane();

						// add track info to playlist on multiroom
						mRadioTrackList.clear();

						// Every fetched track, including the first one already playing, is copied
						// with the radio flag set, the same provider type 6 used in playRadio, and
						// the track id as object id.
						for (int i = 0; i < mTrackList.size(); i++) {
							JukeTrack item = mTrackList.get(i);
							mRadioTrackList.add(new OnlinePlaylist(item.getName(), item.getArtistName(),
									item.getPlayTrackUrl(), item.getThumbnailUrl(), true,
									6, item.getId()));
						}

						ContentsProviderAddPlayListRequest request =
								new ContentsProviderAddPlayListRequest(mRadioTrackList);
						writeToSocket(socketAddress, request);
					}
				}
			});
		}
	}

}
