/*
 * Lists the registered speakers sorted by name, keeps the list in step with route events, and
 * opens a settings screen for the tapped speaker. Product info replies passed to updateSpeakerList
 * update or add entries in speakerItems on the main thread, then call onItemsChanged to sort and
 * redraw. The fragment registers as a route listener in onCreate and removes itself in onDestroy,
 * and onStart requests product info again each time the screen is shown.
 */
package com.lge.media.musicflow.settings.speaker;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.speaker.SpeakerInfo2;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SpeakerListFragment extends BaseSettingsFragment implements MediaRouteService.RouteListener {

    public static SpeakerListFragment newInstance() {
        return new SpeakerListFragment();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_speakers);
    }

    @Override
    public void createAdapter(View view) {
        // Each row shows the speaker name and the icon ProductModel picks for its model name; rows
        // are reused when convertView is given.
        adapter = new ArrayAdapter<SpeakerInfo2>(getActivity(), R.layout.item_setting_list, speakerItems) {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = vi.inflate(R.layout.item_setting_list, null);
                }
                TextView titleText = (TextView) convertView.findViewById(R.id.setting_list_item_title);
                titleText.setText(speakerItems.get(position).name);

                ImageView productIcon = (ImageView) convertView.findViewById(R.id.list_item_image);
                productIcon.setVisibility(View.VISIBLE);
                productIcon.setImageResource(ProductModel.getIconRes(speakerItems.get(position).modelName));

                return convertView;
            }
        };
    }

    /**
     * Ignores resId and always shows the speaker description text.
     */
    @Override
    public void setDescription(int resId) {
        super.setDescription(R.string.speaker_description);
    }

    @Override
    protected void onItemsChanged() {
        if (mActivityReference == null || mActivityReference.get() == null) return;

        // Sorting and the adapter refresh run together on the UI thread, and both are skipped when
        // there is no activity reference.
        mActivityReference.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Collections.sort(speakerItems, new Comparator() {
                    public int compareSpeakers(SpeakerInfo2 lhs, SpeakerInfo2 rhs) {
                        String name1 = lhs.name;
                        String name2 = rhs.name;

                        // Equal names are ordered by UUID string, so the order is stable:
                        // "Bedroom" sorts before "Kitchen", and two speakers named "Kitchen" are
                        // ordered by their device UUIDs.
                        if (name1.equals(name2)) {
                            name1 = lhs.deviceUuid.toString();
                            name2 = rhs.deviceUuid.toString();
                        }
                        return name1.compareTo(name2);
                    }

                    public int compare(Object o1, Object o2) {
                        return compareSpeakers((SpeakerInfo2) o1, (SpeakerInfo2) o2);
                    }
                });
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        MediaRouteService.addRouteListener(this);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_speaker_list, menu);
        // The refresh action from the menu resource stays hidden on this screen.
        MenuItem item = menu.findItem(R.id.speaker_refresh);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaRouteService.removeRouteListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // commitAllowingStateLoss lets the transaction go through even after the activity has
        // saved its state, where commit would throw.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, SpeakerSettingFragment.newInstance(speakerItems.get(position))).addToBackStack(null).commitAllowingStateLoss();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.speaker_add_item:
                // The flag is set to true before addProduct and cleared again in onStart when this
                // screen comes back.
                mPreferences.edit().putBoolean("from_speaker_list_setting", true).apply();
                addProduct();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int onPrepareCallbackFlags() {
        return 1;
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
        refreshSpeaker(route);
    }

    @Override
    public void onRouteRemoved(MusicFlowRoute route) {
        removeSpeakerItem(route);
    }

    @Override
    public void onRouteSelected(MusicFlowRoute route) {
    }

    @Override
    public void onRouteUnselected(MusicFlowRoute route) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start clears the add flag, requests product info for all speakers and broadcasts a
        // refresh.
        mPreferences.edit().putBoolean("from_speaker_list_setting", false).apply();
        fetchAllProductInfo();
        broadcastRefresh();
    }

    /**
     * synchronized covers only the posting; the work runs later on the main looper, where
     * speakerItems is read and changed. Unregistered speakers and failed replies are dropped
     * without touching the list.
     */
    protected synchronized void updateSpeakerList(final UUID deviceUuid, final InetSocketAddress address, final ProductInfoResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (response.isResultOk() && response.isRegistered()) {
                    boolean foundSpeakerInList = false;
                    final Iterator<SpeakerInfo2> iterator = speakerItems.iterator();
                    while (iterator.hasNext()) {
                        final SpeakerInfo2 speaker = iterator.next();
                        // Speakers are matched by device UUID, so a reply from a known speaker
                        // updates it in place and no duplicate is added.
                        if (speaker.deviceUuid.equals(deviceUuid)) {
                            foundSpeakerInList = true;
                            speaker.updateFromResponse(response);
                            break;
                        }
                    }
                    if (!foundSpeakerInList) {
                        final SpeakerInfo2 newItem = new SpeakerInfo2(deviceUuid, response, address);
                        // A new speaker takes its busy flag from getGoogleTos of the first route
                        // whose address equals the reply's IP address; only the IP is compared,
                        // not the port. With no matching route, busy keeps whatever SpeakerInfo2
                        // set.
                        Iterator<Map.Entry<UUID, MusicFlowRoute>> it = getMediaRouteMap().entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<UUID, MusicFlowRoute> entry = it.next();
                            MusicFlowRoute route = entry.getValue();
                            if (address.getAddress().equals(route.getAddress())) {
                                newItem.busy = route.getGoogleTos();
                                break;
                            }
                        }
                        speakerItems.add(newItem);
                    }
                    // This runs for updates and additions alike, so the list is re-sorted whenever
                    // a registered speaker replies.
                    onItemsChanged();
                }
            }
        });
    }
}
