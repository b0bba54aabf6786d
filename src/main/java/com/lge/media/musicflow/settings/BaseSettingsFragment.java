/*
 * Base for settings screens that show a ListView of string titles and exchange messages with
 * speakers through AsyncSocketManager. onCreateView inflates the list and a description view, then
 * calls the hooks createAdapter, onFooterReady and onListViewReady around attaching the adapter.
 * Subclasses fill titles with loadTitles, keep speakerItems current with refreshSpeaker and
 * removeSpeakerItem, and send multiroomRequest through requestMultiroom; replies come back to
 * onMultiroomResponse. Between onStart and onStop a callback handles update-start replies.
 */
package com.lge.media.musicflow.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.MultiroomRequest;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.UpdateStartResponse;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.speaker.SpeakerInfo2;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Base class for fragments that contain a setting list.
 */
public abstract class BaseSettingsFragment extends SpeakerRouteFragment implements AdapterView.OnItemClickListener {
    /**
     * refreshSpeaker and removeSpeakerItem find entries here by comparing deviceUuid with a
     * route's UUID.
     */
    protected List<SpeakerInfo2> speakerItems = Collections.synchronizedList
            (new ArrayList<SpeakerInfo2>());

    /**
     * Null until a subclass assigns it; requestMultiroom sends whatever this holds.
     */
    protected MultiroomRequest<?> multiroomRequest = null;
    protected ArrayAdapter adapter = null;
    protected ListView listView = null;
    /**
     * The adapter is built over this same list, so rows follow its contents and order.
     */
    protected ArrayList<String> titles = new ArrayList<>();
    protected TextView footerDescription = null;
    protected FrameLayout footerLayout = null;
    protected View rootView = null;

    protected abstract String getTitle();

    protected void loadTitles(int resId) {
        // Clearing first means a repeat call does not duplicate rows.
        titles.clear();
        String[] titleArray = getResources().getStringArray(resId);
        for (String title : titleArray) {
            titles.add(title);
        }
    }

    public void createAdapter(View view) {
        // Each row reads its text from titles by position. The view argument is not used.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.item_setting_list, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_setting_list, null);
                }

                TextView textView = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                textView.setText(titles.get(position));
                // A marquee-ellipsized TextView only scrolls while it is selected.
                textView.setSelected(true);
                // Only the privacy-policy row gets the opens-browser hint. Other rows clear it,
                // because a recycled view may still carry the hint.
                if (titles.get(position).equals(getString(R.string.settings_privacy_policy))) {
                    textView.setContentDescription(titles.get(position) + ", " + getString(R.string.label_open_browser));
                } else {
                    textView.setContentDescription(null);
                }

                return convertView;
            }
        };
    }

    protected void refreshSpeaker(MusicFlowRoute route) {
        // A null route is ignored, and no fetch happens.
        if(route != null) {
            UUID removedUUID = route.getUuid();
            Iterator<SpeakerInfo2> iterator = speakerItems.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speaker = iterator.next();
                // The loop stops at the first match, so at most one entry is removed before
                // fetchProductInfo runs for that UUID and route.
                if (speaker.deviceUuid.equals(removedUUID)) {
                    iterator.remove();
                    break;
                }
            }
            fetchProductInfo(removedUUID, route);

        }
    }

    /**
     * Empty hook. Replies to requestMultiroom arrive here with the address they were sent to.
     */
    public void onMultiroomResponse(MultiroomResponse<?> response, InetSocketAddress address) {}

    /**
     * A subclass must assign multiroomRequest before calling this.
     */
    public void requestMultiroom(InetSocketAddress address) {
        // The listener keeps the address because the reply callback only receives the response. It
        // is cached under that address before the send.
        AddressResponseListener listener = new AddressResponseListener(address);
        mDataCallbackCache.put(address, listener);
        AsyncSocketManager.getInstance().sendWithCallback(address, multiroomRequest, listener);
    }

    protected void broadcastRefresh() {
        Context context = getActivity();
        Intent refreshIntent = new Intent("com.lge.media.musicflow.refresh_devices");
        // Limits delivery to receivers in this app's own package.
        refreshIntent.setPackage(context.getPackageName());
        // The UUID extra is added only when routes exist. With two routes it holds their two UUID
        // strings; with none, the intent carries no list.
        if (!getMediaRouteMap().isEmpty()) {
            ArrayList<String> uuidStrings = new ArrayList<>(getMediaRouteMap().size());
            for (MusicFlowRoute route : getMediaRouteMap().values()) {
                uuidStrings.add(route.getUuid().toString());
            }
            refreshIntent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", uuidStrings);
        }
        context.sendBroadcast(refreshIntent);
    }

    protected void setDescription(int textId) {
        // -1 means no description. Nothing happens either if the layout has no description text
        // view.
        if (textId != -1) {
            TextView textView = (TextView) rootView.findViewById(R.id.setting_description_text);
            if (textView != null)
                textView.setText(getString(textId));
        }
    }

    /**
     * onFooterReady receives the description view before setAdapter runs. onListViewReady receives
     * the root view afterwards.
     */
    protected void onFooterReady(View footerView) {}
    protected void onListViewReady(View rootView) {}

    /**
     * Unlike refreshSpeaker, this removes every speaker with the UUID and always calls
     * onItemsChanged, even for a null route.
     */
    protected void removeSpeakerItem(MusicFlowRoute route) {
        if(route != null) {
            Iterator<SpeakerInfo2> iterator = speakerItems.iterator();
            while (iterator.hasNext()) {
                SpeakerInfo2 speaker = iterator.next();
                if (speaker.deviceUuid.equals(route.getUuid())) {
                    iterator.remove();
                }
            }
        }
        onItemsChanged();
    }

    protected void onItemsChanged() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be assigned first, because setDescription below looks up its text view
        // inside it.
        rootView = inflater.inflate(R.layout.fragment_setting_list, container, false);
        // This is inflated from the footer layout and given AbsListView params so a subclass can
        // add it to the list. It is not attached here.
        View headerView = inflater.inflate(R.layout.footer_setting_description, container, false);
        headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

        listView = (ListView) rootView.findViewById(android.R.id.list);
        footerLayout = (FrameLayout) headerView.findViewById(R.id.layout_footer);
        footerDescription = (TextView) headerView.findViewById(R.id.footer_description);

        // Set the adapter
        createAdapter(rootView);
        // Passing -1 makes the base version do nothing, so a subclass shows text by overriding
        // setDescription.
        setDescription(-1);
        // Runs before setAdapter, so a subclass can add the view as a list header or footer here,
        // which older platform versions reject once an adapter is set.
        onFooterReady(headerView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        onListViewReady(rootView);

        setActionBarTitle(getTitle());
        ViewCompat.setNestedScrollingEnabled(listView, true);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

    @Override
    public void onStart() {
        super.onStart();
        // The same types and callback instance are removed in onStop, so replies only reach a
        // started fragment.
        AsyncSocketManager.getInstance().addMessageCallbacks(updateRequestTypes, responseCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        AsyncSocketManager.getInstance().removeMessageCallbacks(updateRequestTypes, responseCallback);
    }

    private static final RouteMessageType[] updateRequestTypes = new RouteMessageType[]{RouteMessageType.UPDATE_START};

    private AsyncSocketManager.MessageCallback responseCallback = new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address, final Object message) {
            // Handling is posted to the main looper so the dialog appears on the UI thread,
            // whatever thread onMessage runs on.
            Handler handler  = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The message is dropped if the activity is gone by the time the post runs.
                    if (mActivityReference == null || mActivityReference.get() == null)
                        return;
                    if (message instanceof UpdateStartResponse) {
                        UpdateStartResponse response = (UpdateStartResponse)message;
                        // The updating dialog needs both an OK status and a true result. Any other
                        // reply clears the shared isSpeakerBeingUpdated flag.
                        if (response.isResultOk() && response.getResult()) {
                            showUpdatingDialog();
                        } else {
                            UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                        }
                    }
                }
            });
        }
    };

    /**
     * Ties one target address to a reply callback, so onMultiroomResponse can tell which speaker
     * answered.
     */
    private class AddressResponseListener implements AsyncSocketManager.ResponseCallback<MultiroomResponse<?>> {
        private InetSocketAddress address;

        AddressResponseListener(InetSocketAddress address) {
            this.address = address;
        }

        @Override
        public void onMessageReceived(MultiroomResponse<?> response) {
            onMultiroomResponse(response, address);
        }
    }
}
