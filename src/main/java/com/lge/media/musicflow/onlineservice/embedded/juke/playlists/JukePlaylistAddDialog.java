/*
 * Shows the signed-in user's Juke playlists page by page and reports the user's choice back to the
 * target fragment through onActivityResult. onCreate starts the first fetch. passURL sends an HTTP
 * GET, and both its outcomes go to onComplete. onComplete either starts a token refresh and later
 * resends the stored URL, posts a failure, or parses the links and playlists, appends them and
 * posts success. ResultHandler then refreshes the list on the thread that created it. Scrolling to
 * the end requests the next page, gated by isDataLoading and isLastPage.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.playlists;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.MultiroomDialog;
import com.lge.media.musicflow.util.DeviceUtils;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.OnlineListDataReader;
import com.lge.media.musicflow.onlineservice.embedded.Requestable;
import com.lge.media.musicflow.onlineservice.embedded.juke.api.JukeBaseAPIs;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeLink;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukePlaylist;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeTokenProcess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JukePlaylistAddDialog extends MultiroomDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener, Requestable {
	public static final int PLAYLIST_BY_ALBUM_REQUEST_CODE = 999;
	public static final int PLAYLIST_BY_PLAYLIST_REQUEST_CODE = 997;
	public static final int PLAYLIST_BY_PLAYLIST_TRACK_REQUEST_CODE = 996;
	public static final int PLAYLIST_BY_TRACK_REQUEST_CODE = 998;
	/**
	 * Result codes tell the target whether an existing playlist was picked (extra
	 * RESULT_DATA_PLAYLIST) or a new name was entered (extra RESULT_DATA_PLAYLIST_NAME).
	 */
	public static final int PLAYLIST_ADD_RESULT_CODE = 999;
	public static final int PLAYLIST_CREATE_RESULT_CODE = 998;
	public static final String RESULT_DATA_PLAYLIST = "PLAYLIST";
	public static final String RESULT_DATA_PLAYLIST_NAME = "PLAYLIST_NAME";

	/**
	 * Values for Message.what, read by handleResult.
	 */
	private static final int MSG_API_CALL_SUCCESS = 1;
	private static final int MSG_API_CALL_FAIL = 2;

	/**
	 * Substituted into the pageIndex query parameter; incremented once per next-page request.
	 */
	private int mCurPageIndex = 0;
	/**
	 * Set true before each next-page request and cleared only when a response carries a "next"
	 * link, so a page without one stops further loading.
	 */
	private boolean isLastPage = false;

	/**
	 * Kept so onComplete can resend the same page after a token refresh.
	 */
	private String mRequestUrl = "";
	private ListView mListView = null;
	private ProgressBar mLoading = null;
	/**
	 * Backs the adapter; pages are appended in arrival order and never cleared here.
	 */
	private ArrayList<JukePlaylist> mPlaylistList = new ArrayList<JukePlaylist>();
	private ArrayAdapter<JukePlaylist> mPlaylistAdapter = null;

	/**
	 * Holds the dialog weakly so queued messages do not keep it reachable; a message arriving
	 * after it is collected is dropped.
	 */
	private static class ResultHandler extends Handler {
		private final WeakReference<JukePlaylistAddDialog> mRef;

		private ResultHandler(JukePlaylistAddDialog frag) {
			mRef = new WeakReference<JukePlaylistAddDialog>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			JukePlaylistAddDialog frag = mRef.get();

			if (frag != null) {
				frag.handleResult(msg);
			}
		}
	}

	/**
	 * The isAdded guard skips UI work once the fragment is detached. Both outcomes hide the
	 * spinner and clear isDataLoading, which lets the scroll listener fetch again.
	 */
	private void handleResult(Message msg) {
		if (!isAdded()) return;
		if (msg.what == MSG_API_CALL_SUCCESS) {
			mPlaylistAdapter.notifyDataSetChanged();
		} else if (msg.what == MSG_API_CALL_FAIL) {
			Context context = getActivity().getApplicationContext() ;
			Toast.makeText(context, getString(R.string.juke_msg_exception), Toast.LENGTH_SHORT).show();
		}

		mLoading.setVisibility(View.GONE);
		isDataLoading = false;
	}

	/**
	 * Posts a failure message so the toast and spinner update run through handleResult rather than
	 * on the calling thread.
	 */
	protected void sendMessageToHandler(String errorMessage) {
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_API_CALL_FAIL;
		msg.obj = errorMessage;
		mHandler.sendMessage(msg);
	}

	/**
	 * 48dp is converted to pixels for the resize, e.g. 96x96 on a display with density 2.0.
	 * Without a URL a folder icon is shown instead of album art; a failed load falls back to the
	 * default art.
	 */
	private void loadCoverArtSmall(Context context, ImageView coverView, String coverArtUrl) {
		RequestCreator req;
		if (coverArtUrl != null && !coverArtUrl.isEmpty()) {
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
			req = Picasso.with(context).load(coverArtUrl).resize(width, height).placeholder(R.drawable.ic_album_art_default).error(R.drawable.ic_album_art_default);
		} else {
			req = Picasso.with(context).load(R.drawable.ic_global_list_folder_normal);
		}
		req.into(coverView);
	}

	public static JukePlaylistAddDialog newInstance() {
		return new JukePlaylistAddDialog();
	}


	/**
	 * The bearer token is added only for https URLs. An HTTP 401 becomes AUTH_ERROR, which makes
	 * onComplete refresh the token; any other failure becomes REQUEST_EXCEPTION.
	 */
	private void passURL(String url) {
		Map<String, String> requestHeader = new HashMap<String, String>();
		requestHeader.put("Accept", "application/vnd.247e.playlist.v2+json");
		if (url.startsWith("https")) {
			requestHeader.put("Authorization", "Bearer " + JukeAccountManager.getInstance().getAccessToken());
		}

		EmbeddedBaseFragment.sendHttpGetRequest(getActivity(), url, new EmbeddedBaseFragment.RequestListener() {
			@Override
			public void onFailed(int errorCode) {
				onComplete(errorCode == 401 ? "AUTH_ERROR" : "REQUEST_EXCEPTION");
			}

			@Override
			public void onSuccess(String result) {
				onComplete(result);
			}
		}, requestHeader, null);
	}
	/**
	 * isDataLoading is set first so the scroll listener cannot start a second fetch. An empty URL
	 * fails through the handler, which clears the flag again.
	 */
	private void retrieveUserPlaylist() {
		isDataLoading = true;
		String userPlaylistUrl = JukeBaseAPIs.getUserPlaylistURL();
		if (TextUtils.isEmpty(userPlaylistUrl)) {
			sendMessageToHandler(getString(R.string.juke_msg_exception));
			return;
		}
		// With mCurPageIndex 2, "pageIndex=0" becomes "pageIndex=2"; a URL without that text is
		// sent unchanged.
		mRequestUrl = userPlaylistUrl.replace("pageIndex=0", "pageIndex=" + Integer.toString(mCurPageIndex));
		passURL(mRequestUrl);
	}

	/**
	 * Builds the list, spinner and create-playlist row. The adapter wraps mPlaylistList directly,
	 * so pages appended in onComplete appear after notifyDataSetChanged.
	 */
	@Override
	protected View createDialog(AlertDialog.Builder builder) {
		View root =
				getActivity().getLayoutInflater().inflate(R.layout.dialog_add_to_playlist_juke, null);
		builder.setCustomTitle(DeviceUtils.createTitleView(getActivity(), getString(R.string.juke_add_to_playlist)));
		root.findViewById(R.id.create_new_playlist).setOnClickListener(this);
		mListView = (ListView) root.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});


		mPlaylistAdapter = new ArrayAdapter<JukePlaylist>(
				getActivity(), R.layout.item_playlist_dialog_list_juke,
				mPlaylistList) {
			// Reuses convertView when given, hides the subtitle and loads the 64x64 image URL as
			// the cover.
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.item_playlist_dialog_list_juke, null);
				}
				JukePlaylist data = mPlaylistList.get(position);
				TextView titleView = (TextView) convertView.findViewById(R.id.list_item_title);
				titleView.setText(data.getName());

				convertView.findViewById(R.id.list_item_subtitle).setVisibility(View.GONE);
				ImageView coverArt = (ImageView) convertView.findViewById(R.id.list_item_cover_art);
				loadCoverArtSmall(getActivity(), coverArt, data.getImage64x64url());
				return convertView;
			}
		};

		mListView.setAdapter(mPlaylistAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(mListScrollListener);
		mLoading = (ProgressBar) root.findViewById(R.id.loading);

		return root;
	}

	/**
	 * Only the create-playlist row is registered with this listener, so any click opens the name
	 * prompt. This dialog dismisses itself right after showing the prompt. The prompt's OK
	 * callback still reads this fragment's target.
	 */
	@Override
	public void onClick(View view) {
		final MultiroomDialog dialog = new MultiroomDialog(getActivity());
		View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_playlist, null);
		final EditText titleEditText = (EditText) root.findViewById(R.id.new_playlist_name);
		titleEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables OK only for a non-empty name. Clearing the field disables it again.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(s.length()!=0);
			}
		});
		Button clearButton = (Button)root.findViewById(R.id.clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				titleEditText.setText("");
			}
		});


		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener () {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = titleEditText.getText().toString();
				Fragment target = getTargetFragment();
				// Without a target fragment the entered name is discarded.
				if (target != null) {
					target.onActivityResult(getTargetRequestCode(),
							PLAYLIST_CREATE_RESULT_CODE,
							new Intent().putExtra(RESULT_DATA_PLAYLIST_NAME, value));
				}
				dialog.dismiss();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// OK starts disabled because the field is empty when the prompt opens.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		});
		dialog.setTitle(R.string.juke_create_new_playlist);
		dialog.setView(root);
		dialog.show();
		dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes mPlaylistList directly, matching the adapter's order.
		JukePlaylist playlist = mPlaylistList.get(position);
		Fragment target = getTargetFragment();
		if (target != null) {
			target.onActivityResult(getTargetRequestCode(),
					PLAYLIST_ADD_RESULT_CODE,
					new Intent().putExtra(RESULT_DATA_PLAYLIST, playlist));
		}
		dismiss();
	}



	/**
	 * Results are matched against fixed strings. The auth and request strings come from passURL.
	 * The token strings are handled after a refresh started by AUTH_ERROR, with this dialog
	 * registered as the listener. Any other string is parsed as a response body.
	 */
	@Override
	public void onComplete(String result) {
		if("AUTH_ERROR".equals(result)) {
			mTokenProcess.registerListener(this);
			mTokenProcess.refreshTokenProcess();
		} else if(result.equals("TOKEN_PROCESS_SUCCEED")) {
			// Non-premium users get the subscription dialog and the request is not resent.
			if (!JukeAccountManager.getInstance().isPremiumUser()) {
				JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
			} else {
				passURL(mRequestUrl);
			}
		} else if(result.equals("TOKEN_PROCESS_FAIL")
				|| "REQUEST_EXCEPTION".equals(result)
				|| "REQUEST_FAIL".equals(result)) {
			// getString needs an attached fragment, so a detached one passes null.
			sendMessageToHandler(isAdded() ? getString(R.string.juke_msg_exception) : null);
		} else {
			OnlineListDataReader<JukeLink> linkReader = new OnlineListDataReader<JukeLink>(JukeLink.class, "links");
			List<JukeLink> linkList = linkReader.readList(result);
			// Any link with rel "next" marks that more pages exist; the scan stops at the first.
			for(JukeLink link : linkList) {
				if ("next".equals(link.getRel())) {
					isLastPage = false;
					break;
				}
			}

			OnlineListDataReader<JukePlaylist> dataReader = new OnlineListDataReader<JukePlaylist>(JukePlaylist.class, "playlists");
			List<JukePlaylist> dataList = dataReader.readList(result);
			// The list is changed from the callback, but the adapter is notified through the
			// handler.
			mPlaylistList.addAll(dataList);
			mHandler.sendEmptyMessage(MSG_API_CALL_SUCCESS);
		}
	}

	private ResultHandler mHandler;
	private JukeTokenProcess mTokenProcess;

	/**
	 * setRetainInstance keeps the fragment and its loaded list across configuration changes, so
	 * this fetch runs once per instance. The handler and token process must exist before
	 * retrieveUserPlaylist, because its failure path uses mHandler.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		mHandler = new ResultHandler(this);
		mTokenProcess = JukeTokenProcess.getInstance(getActivity());

		retrieveUserPlaylist();
	}

	/**
	 * True from the start of a request until handleResult runs.
	 */
	private boolean isDataLoading = false;

	private AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// With 20 items, first visible 14 and 6 visible, 14+6 >= 20 triggers a fetch.
			// totalItemCount > 0 keeps an empty list from triggering before the first page
			// arrives.
			if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount) && !isLastPage && !isDataLoading) {
				mCurPageIndex++;
				// cleared again in onComplete when the response has a "next" link
				isLastPage = true;
				retrieveUserPlaylist();
			}
		}
	};

}
