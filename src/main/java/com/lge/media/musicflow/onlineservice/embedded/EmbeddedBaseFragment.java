/*
 * Base fragment for the embedded online-service screens. It inflates a RecyclerView whose adapter
 * sends its item count, view types, holder creation and binding back to overridable fragment
 * methods, so subclasses shape the list by overriding those methods over mDataList. An observer
 * attached in setEmptyView shows the empty view whenever the adapter reports zero items. Static
 * helpers build Volley StringRequests for GET, POST, PUT and DELETE, and the instance wrappers
 * send results to onComplete or onError for subclasses to override. The class also loads cover art
 * through Picasso, sends multiroom requests over sockets whose replies reach updateData, and
 * broadcasts the current route UUIDs to ask for a device refresh.
 */
package com.lge.media.musicflow.onlineservice.embedded;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.image.ImageCacheManager;
import com.lge.media.musicflow.onlineservice.embedded.rhapsody.scom.HttpsWithCertificate;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Subclasses must implement getTitle, and the constructor is protected, so instances come only
 * from subclasses.
 */
public abstract class EmbeddedBaseFragment extends SpeakerRouteFragment implements Requestable,
		MediaRouteService.RouteListener {
	public static final String TAG = "EmbeddedBaseFragment";
	/**
	 * Static, so one title is shared by every fragment of this type until setCPTitle is called
	 * again.
	 */
	public static String sTitle;
	public static final String KEY_DATA = "data";

	protected static final int VIEW_TYPE_ITEM = 0;
	protected static final int VIEW_TYPE_SEPARATOR = 1;
	protected static final int VIEW_TYPE_TRACK = 2;
	public static final String TAG_TRUE = "true";
	public static final String TAG_FALSE = "false";
	public static final String TAG_ALREADY = "already";
	public static final String TAG_PARSING_ERROR = "parsing_error";
	public static final String TAG_TIME_OUT = "time_out";
	/**
	 * Static and overwritten by every response parsed in sendHttpRequest, so it holds the ETag
	 * header of the most recent response, or null when that response had none.
	 */
	public static String mEtag;
	/**
	 * Read once in onCreate, so a later Wi-Fi change does not update it.
	 */
	private String mMacAddress = null;
	/**
	 * Created lazily and reused, so repeated makeToast calls replace the shown text instead of
	 * queueing separate toasts.
	 */
	private Toast mToast = null;

	protected RecyclerView mRecyclerView;
	protected RecyclerView.Adapter<RecyclerView.ViewHolder> mRecyclerAdapter;
	/**
	 * Backs the default adapter behaviour: getItemCount returns its size and onBindViewHolder
	 * reads titles from it.
	 */
	protected ArrayList<String> mDataList = new ArrayList<String>();
	protected int mSelectedPosition = 0;
	private RecyclerView.AdapterDataObserver mEmptyDataObserver;
	protected boolean mIsSendToSpeakerDialogExecuted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		mMacAddress = wifiInfo.getMacAddress();
	}

	public String getWiFiMacAddress() {
		// Removes the separators from the address read in onCreate, so a value such as
		// "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; it needs onCreate to have run first.
		return mMacAddress.replaceAll(":", "");
	}

	@Override
	protected void setEmptyView() {
		if (mEmptyDataObserver != null) {
			mRecyclerAdapter.unregisterAdapterDataObserver(mEmptyDataObserver);
			mEmptyDataObserver = null;
		}

		if (mEmptyView != null) {
			// Only whole-set changes, inserts and removals can change the item count, so only
			// those events trigger a recheck.
			mEmptyDataObserver = new RecyclerView.AdapterDataObserver() {
				@Override
				public void onChanged() {
					checkIfEmpty(mEmptyView);
				}

				@Override
				public void onItemRangeInserted(int positionStart, int itemCount) {
					checkIfEmpty(mEmptyView);
				}

				@Override
				public void onItemRangeRemoved(int positionStart, int itemCount) {
					checkIfEmpty(mEmptyView);
				}
			};

			mRecyclerAdapter.registerAdapterDataObserver(mEmptyDataObserver);
			// The immediate check makes the empty view correct now, without waiting for the next
			// adapter event.
			checkIfEmpty(mEmptyView);
		}
	}

	private void checkIfEmpty(View emptyView) {
		// The count comes through the adapter, which in turn calls the fragment's getItemCount, so
		// subclass overrides decide emptiness.
		final int count = mRecyclerAdapter.getItemCount();
		if (emptyView != null) {
			emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_media_recycler, container, false);
		mRecyclerView = (RecyclerView) v.findViewById(android.R.id.list);
		mEmptyView = v.findViewById(R.id.empty_view);
		mEmptyTextView = (TextView) v.findViewById(R.id.empty_text);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		// Tells the RecyclerView that adapter content changes do not change its own size, so it
		// can skip a full relayout on updates.
		mRecyclerView.setHasFixedSize(true);
		// The adapter has no data of its own and asks the fragment on every call, so subclass
		// overrides take effect without a custom adapter.
		mRecyclerAdapter = createAdapter(inflater);
		mRecyclerView.setAdapter(mRecyclerAdapter);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

		return v;
	}

	@Override
	public void onDestroyView() {
		if (mEmptyView != null) {
			// unregisterAdapterDataObserver throws IllegalStateException for an observer that is
			// not registered; the hasObservers check and the catch both guard against that, and
			// the field is cleared either way.
			if (mEmptyDataObserver != null && mRecyclerAdapter != null && mRecyclerAdapter.hasObservers()) {
				try {
					mRecyclerAdapter.unregisterAdapterDataObserver(mEmptyDataObserver);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mEmptyDataObserver = null;
			}
		}

		super.onDestroyView();
	}

	/**
	 * The parent passed to onCreateViewHolder is ignored, and rows are inflated with the inflater
	 * captured in onCreateView.
	 */
	private RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter(final LayoutInflater inflater) {
		return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public int getItemCount() {
				return EmbeddedBaseFragment.this.getItemCount();
			}

			public int getItemViewType(int position) {
				return EmbeddedBaseFragment.this.getItemViewType(position);
			}

			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return EmbeddedBaseFragment.this.onCreateViewHolder(inflater, viewType);
			}

			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
				EmbeddedBaseFragment.this.onBindViewHolder(holder, position);
			}
		};
	}

	public int getItemCount() {
		return mDataList.size();
	}

	/**
	 * Every row is a plain item by default; subclasses return VIEW_TYPE_SEPARATOR or
	 * VIEW_TYPE_TRACK to get the other holders from onCreateViewHolder.
	 */
	public int getItemViewType(int position) {
		return VIEW_TYPE_ITEM;
	}

	public class CategoryViewHolder extends RecyclerView.ViewHolder {
		public TextView category;

		public CategoryViewHolder(View v) {
			super(v);
			category = (TextView) v.findViewById(R.id.text_category);
		}
	}

	/**
	 * Picks the row layout by view type, and any type other than separator or track falls back to
	 * ItemViewHolder. Separator rows get no click listener.
	 */
	public RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, int itemType) {
		// Each clickable holder gets a listener that forwards to onItemClick, so a single override
		// handles clicks from both item and track rows.
		final OnItemClickListener onItemClickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(View v, int position, long id) {
				EmbeddedBaseFragment.this.onItemClick(v, position, id);
			}
		};

		RecyclerView.ViewHolder viewHolder;

		if (itemType == VIEW_TYPE_SEPARATOR) {
			viewHolder = new CategoryViewHolder(inflater.inflate(
					R.layout.item_online_list_category, null));
		} else if (itemType == VIEW_TYPE_TRACK) {
			viewHolder = new TrackViewHolder(inflater.inflate(R.layout.item_tracks_list, null), onItemClickListener);
		} else {
			viewHolder = new ItemViewHolder(inflater.inflate(R.layout.cp_item_media_list, null), onItemClickListener);
		}

		return viewHolder;
	}

	/**
	 * Only VIEW_TYPE_ITEM rows are bound here. The title comes from mDataList, and the null uri
	 * makes loadCoverArt show the folder icon; track and separator rows are left for subclasses to
	 * bind.
	 */
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder.getItemViewType() == VIEW_TYPE_ITEM) {
			ItemViewHolder itemHolder = ((ItemViewHolder) holder);
			itemHolder.title.setText(mDataList.get(position));
			loadCoverArt(getActivity().getApplicationContext(), itemHolder.cover, null);
			itemHolder.duration.setVisibility(View.GONE);
			itemHolder.subtitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Static, so the value is visible to every fragment of this type.
	 */
	public static void setCPTitle(String title) {
		sTitle = title;
	}

	public static String getCPTitle() {
		return sTitle;
	}

	public class ItemViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView subtitle;
		public TextView duration;
		public ImageView cover;
		public ImageButton overflowButton;

		public ItemViewHolder(View v, final OnItemClickListener listener) {
			super(v);
			title = (TextView) v.findViewById(R.id.list_item_title);
			subtitle = (TextView) v.findViewById(R.id.list_item_subtitle);
			duration = (TextView) v.findViewById(R.id.list_item_desc);
			cover = (ImageView) v.findViewById(R.id.list_item_cover_art);
			overflowButton = (ImageButton) v.findViewById(R.id.list_item_overflow_menu);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item
						// is being removed or the layout is pending, and that value is passed to
						// the listener unchanged.
						listener.onItemClick(v, getAdapterPosition(), getItemId());
					}
				}
			});
		}
	}

	public class TrackViewHolder extends RecyclerView.ViewHolder {
		public TextView trackNumber;
		public TextView title;
		public TextView artist;
		public TextView duration;
		public ImageButton overflowButton;

		public TrackViewHolder(View v, final OnItemClickListener listener) {
			super(v);
			trackNumber = (TextView) v.findViewById(R.id.tracks_list_track_number);
			title = (TextView) v.findViewById(R.id.tracks_list_track_title);
			artist = (TextView) v.findViewById(R.id.tracks_list_track_artist);
			duration = (TextView) v.findViewById(R.id.tracks_list_track_duration);
			overflowButton = (ImageButton) v.findViewById(R.id.list_item_overflow_menu);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						// As in ItemViewHolder, the position can be NO_POSITION during layout
						// changes and is forwarded as is.
						listener.onItemClick(v, getAdapterPosition(), getItemId());
					}
				}
			});
		}
	}

	/**
	 * A null or empty uri loads the local folder drawable with no placeholder. Any other uri loads
	 * remotely with the default album art as both placeholder and error image; the ternary binds
	 * placeholder and error only to the remote branch.
	 */
	protected void loadCoverArt(Context context, ImageView coverView, String uri) {
		RequestCreator request = null;
		boolean isLocal = TextUtils.isEmpty(uri);

		Picasso imgLoader = Picasso.with(context);
		request = isLocal ? imgLoader.load(R.drawable.ic_global_list_folder_normal) : imgLoader.load(uri)
				.placeholder(R.drawable.ic_album_art_default).error(R.drawable.ic_album_art_default);
		request.into(coverView);
	}

	/**
	 * Loads the default album art directly, with the same image for errors, whatever the row
	 * holds.
	 */
	protected void loadDefaultCoverArt(Context context, ImageView coverView) {
		RequestCreator request = null;

		Picasso imgLoader = Picasso.with(context);
		request = imgLoader.load(R.drawable.ic_album_art_default).error(R.drawable.ic_album_art_default);
		request.into(coverView);
	}

	/**
	 * Remote images are resized to 48dp converted to pixels and truncated to an int, so at density
	 * 2.0 they become 96x96 px. An empty uri gets the folder icon without resizing.
	 */
	protected void loadCoverArtSmall(Context context, ImageView coverView, String uri) {
		RequestCreator request = null;
		if (TextUtils.isEmpty(uri)) {
			request = Picasso.with(context).load(R.drawable.ic_global_list_folder_normal);
		} else {
			final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources()
					.getDisplayMetrics());
			request = Picasso.with(context).load(uri).resize(size, size).placeholder(R.drawable.ic_album_art_default)
					.error(R.drawable.ic_album_art_default);
		}

		request.into(coverView);
	}

	protected abstract String getTitle();

	public void onItemClick(View view, int position, long id) {

	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position, long id);
	}

	public interface RequestListener {
		void onSuccess(String response);

		void onFailed(int error);
	}

	/**
	 * Convenience GET with Volley's default headers and no params.
	 */
	public static void sendHttpGetRequest(Context context, String url, RequestListener listener) {
		sendHttpGetRequest(context, url, listener, null, null);
	}

	/**
	 * Results go to onComplete and onError, so the subclass handles DELETE replies like GET and
	 * POST replies.
	 */
	public void deleteURL(String url, final Map<String, String> headers, final Map<String, String> params,
			final String entityString) {
		sendHttpDeleteRequest(getActivity(), url, new RequestListener() {
			@Override
			public void onSuccess(String response) {
				onComplete(response);
			}

			@Override
			public void onFailed(int error) {
				onError(error);
			}
		}, headers, params, entityString);
	}

	public static void sendHttpGetRequest(Context context, String url, RequestListener listener,
			Map<String, String> headers, Map<String, String> params) {
		sendHttpRequest(context, url, Request.Method.GET, listener, headers, params, null, null);
	}

	/**
	 * A null entityType with a non-null entityString makes the request body JSON with UTF-8.
	 */
	public static void sendHttpPostRequest(Context context, String url, RequestListener listener,
			Map<String, String> headers, Map<String, String> params, String entityType, String entityString) {
		sendHttpRequest(context, url, Request.Method.POST, listener, headers, params, entityType, entityString);
	}

	/**
	 * PUT and DELETE pass no entity type, so any body they carry is always sent as JSON.
	 */
	public static void sendHttpPutRequest(Context context, String url, RequestListener listener,
			Map<String, String> headers, Map<String, String> params, String entityString) {
		sendHttpRequest(context, url, Request.Method.PUT, listener, headers, params, null, entityString);
	}

	public static void sendHttpDeleteRequest(Context context, String url, RequestListener listener,
			Map<String, String> headers, Map<String, String> params, String entityString) {
		sendHttpRequest(context, url, Request.Method.DELETE, listener, headers, params, null, entityString);
	}

	/**
	 * Both Volley callbacks call the listener without a null check, so callers must always pass
	 * one. Each call builds a new request with the given method and overrides its headers, params,
	 * body and charset handling.
	 */
	private static void sendHttpRequest(final Context context, final String url, int method, final RequestListener listener, final Map<String, String> headers, final Map<String, String> params, final String entityType, final String entityString) {
		StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				listener.onSuccess(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failure without an HTTP status (timeout, no connection) is reported as
				// REQUEST_TIMEOUT, as OnlineServiceRequest reports a missing response.
				listener.onFailed(error != null && error.networkResponse != null ? error.networkResponse.statusCode
						: HttpStatus.REQUEST_TIMEOUT.value());
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Null headers fall back to Volley's default, which is an empty map.
				return headers != null ? headers : super.getHeaders();
			}

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley's default getBody form-encodes these params, so they become the body only
				// when entityString is null; with GET, Volley sends no body.
				return params != null ? params : super.getParams();
			}

			@Override
			public byte[] getBody() throws AuthFailureError {
				// An explicit entity string replaces any form-encoded params as the body, always
				// encoded as UTF-8.
				return entityString != null ? entityString.getBytes(Charset.forName("UTF-8")) : super.getBody();
			}

			@Override
			public String getBodyContentType() {
				// The JSON default applies only when an entity string is sent; otherwise Volley's
				// form-encoding content type is kept.
				return entityString != null ? (entityType != null ? entityType
						: "application/json;charset=UTF-8") : super
						.getBodyContentType();
			}

			// Runs before the response listener, so when onSuccess is called mEtag holds this
			// response's ETag unless another response has been parsed in between.
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {
				/* save ETag */
				EmbeddedBaseFragment.mEtag = response.headers.get("ETag");

				// Default to UTF-8 when the response declares no charset
				if (HttpHeaderParser.parseCharset(response.headers, null) == null) {
					String orgContentType = response.headers.get("Content-Type");
					// For example, a "text/html" Content-Type becomes "text/html;charset=UTF-8",
					// which the parent decoder then uses instead of its ISO-8859-1 fallback.
					String newContentType = orgContentType != null ? orgContentType
							+ ";charset=UTF-8" : "charset=UTF-8";
					response.headers.put("Content-Type", newContentType);
				}

				return super.parseNetworkResponse(response);
			}
		};

		// Twenty-second timeout with zero retries; the backoff multiplier has no effect when
		// nothing is retried.
		request.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1f));

		// Handed to ImageCacheManager's request queue together with the url. The method returns at
		// once and the listener fires later.
		ImageCacheManager.getInstance(context).addRequest(url, request);
	}

	/**
	 * doGet blocks, so the request runs on a new thread, and the listener is called on that thread
	 * rather than the main thread. Callers that update views must switch threads, as
	 * refreshDataList does.
	 */
	public static void sendHttpCertificate(final Context context, final String url, final RequestListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final String certification = "LG.cert.pem";
					final String keyStoreFile = "LG.p12";
					final String keyStoreFilePassword = "KEYSTORE_PASSWORD";
					
					HttpsWithCertificate https = new HttpsWithCertificate(context,certification,keyStoreFile, keyStoreFilePassword);
					String responseResultFrmServer = null;
					responseResultFrmServer = https.doGet(url);
					int responseCode = https.getLastResponseCode();

					// Only 200 counts as success, and any other code goes to onFailed. An
					// exception is printed and reported to onFailed as REQUEST_TIMEOUT.
					if(responseCode == 200){
						listener.onSuccess(responseResultFrmServer);
					}else{
						listener.onFailed(responseCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onFailed(HttpStatus.REQUEST_TIMEOUT.value());
				}


			}
		}).start();
	}

	/**
	 * GET with default headers whose reply goes to onComplete or onError.
	 */
	public void passURL(String url) {
		passURL(url, null);
	}

	public void passURL(String url, Map<String, String> requestHeaders) {
		passURL(url, new RequestListener() {

			@Override
			public void onFailed(int error) {
				onError(error);
			}

			@Override
			public void onSuccess(String response) {
				onComplete(response);
			}
		}, requestHeaders);
	}

	/**
	 * Sends the GET with the activity as context, so it needs the fragment to be attached.
	 */
	public void passURL(String url, RequestListener listener, Map<String, String> requestHeaders) {
		sendHttpGetRequest(getActivity(), url, listener, requestHeaders, null);
	}

	/**
	 * POST with no explicit body, so non-null params are form-encoded.
	 */
	public void postURL(String url, final Map<String, String> headers, final Map<String, String> params) {
		postURL(url, headers, params, null);
	}

	public void postURL(String url, final Map<String, String> headers, final Map<String, String> params, final String entityString) {
		postURL(url, new RequestListener() {
			@Override
			public void onSuccess(String response) {
				onComplete(response);
			}

			@Override
			public void onFailed(int error) {
				onError(error);
			}
		}, headers, params, entityString);
	}

	public void postURL(String url, RequestListener listener, final Map<String, String> headers, final Map<String, String> params, final String entityString) {
		sendHttpPostRequest(getActivity(), url, listener, headers, params, null, entityString);
	}

	/**
	 * PUT whose reply, like the other instance wrappers, goes to onComplete or onError.
	 */
	public void putURL(String url, final Map<String, String> headers, final Map<String, String> params, final String entityString) {
		sendHttpPutRequest(getActivity(), url, new RequestListener() {
			@Override
			public void onSuccess(String response) {
				onComplete(response);
			}

			@Override
			public void onFailed(int error) {
				onError(error);
			}
		}, headers, params, entityString);
	}

	/**
	 * Appends to mDataList without clearing it, so a second call duplicates the entries; the
	 * adapter is not notified until refreshDataList runs.
	 */
	protected void initArrayData(int res) {
		final String[] menuArray = getResources().getStringArray(res);
		for (int i = 0; i < menuArray.length; i++) {
			mDataList.add(menuArray[i]);
		}
	}

	/**
	 * Posts to the main looper, so it can be called from any thread, including
	 * sendHttpCertificate's worker. It hides the progress bar, redraws every row and reattaches
	 * the empty-view observer.
	 */
	protected void refreshDataList() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				setProgressBarVisibility(false);
				mRecyclerAdapter.notifyDataSetChanged();
				setEmptyView();
			}
		});
	}

	protected void refreshRouteMap() {

		Context context = getActivity();
		Intent intent = new Intent("com.lge.media.musicflow.refresh_devices");
		// Limiting the broadcast to this app's package keeps it inside the app.
		intent.setPackage(context.getPackageName());

		// The UUID extra is added only when routes exist, so receivers find no extra at all, not
		// an empty list, when the map is empty.
		if(!getMediaRouteMap().isEmpty()){
			ArrayList<String> uuidList = new ArrayList<>(getMediaRouteMap().size());
			for(MusicFlowRoute musicFlowRoute : getMediaRouteMap().values()){
				uuidList.add(musicFlowRoute.getUuid().toString());
			}

			intent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", uuidList);
		}
		context.sendBroadcast(intent);
	}

	public void makeToast (String message) {
		// The application context lets the toast outlive the activity, and the empty text is
		// replaced before each show.
		if (mToast == null) mToast = Toast.makeText(getActivity().getApplicationContext(), "", Toast.LENGTH_SHORT);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setText(message);
		mToast.show();
	}

	/*
	MediaRouteListener Interface
	 */
	@Override
	public void onRouteAdded(MusicFlowRoute musicFlowRoute) {

	}

	/**
	 * Route callbacks do nothing here; subclasses override the ones they need.
	 */
	@Override
	public void onRouteRemoved(MusicFlowRoute musicFlowRoute) {

	}

	@Override
	public void onRouteSelected(MusicFlowRoute musicFlowRoute) {

	}

	@Override
	public void onRouteUnselected(MusicFlowRoute musicFlowRoute) {

	}

	/*
	Requestable Interface
	 */
	@Override
	public void onComplete(String response) {
	}

	/**
	 * Receives the HTTP status code, or 408 (REQUEST_TIMEOUT) when the failure carried no
	 * response.
	 */
	public void onError(int error) {
	}

	/**
	 * Called with each multiroom reply that writeToSocket receives, together with the address it
	 * came from.
	 */
	public void updateData(MultiroomResponse<?> response, InetSocketAddress socketAddress) {

	}

	/**
	 * Stores the callback in mDataCallbackCache under the socket address, replacing any earlier
	 * one for that address, before the send, so the cache already holds it when a reply arrives.
	 */
	public void writeToSocket(final InetSocketAddress socketAddress, MultiroomRequest<?> inputData){

		final AsyncSocketManager.ResponseCallback<MultiroomResponse<?>> responseCallback = new AsyncSocketManager.ResponseCallback<MultiroomResponse<?>>() {
			@Override
			public void onMessageReceived(MultiroomResponse<?> output) {

				updateData(output,socketAddress);
			}
		};

		mDataCallbackCache.put(socketAddress,responseCallback);
		AsyncSocketManager.getInstance().sendWithCallback(socketAddress,inputData,responseCallback);
	}

	/**
	 * The dialog is cancelable, and OK only dismisses it, so it is purely informational.
	 */
	protected void showExplicitAlertDialog() {
		new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.iheartradio_explicit_contents)).setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing
					}
				}).show();
	}

	/**
	 * Protected, so only subclasses can create instances.
	 */
	protected EmbeddedBaseFragment() {
		super();
	}
}
