/*
 * Searches the current network for speakers and lists each reply in a developer settings screen,
 * one row per reply. An anonymous SpeakerDiscovery subclass built in onCreate posts every change
 * to the speakers list onto the main looper. The adapter reads that list to draw rows with
 * addresses, MAC addresses, mesh values and a test-tone button. Discovery starts in onStart and on
 * reload only while the active network is Wi-Fi, and it stops in onStop. Tapping a row opens a
 * dialog with the speaker's full text.
 */
package com.lge.media.musicflow.settings.developer;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.ByteBufferList;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.discovery.SpeakerDiscovery;
import com.lge.media.musicflow.route.discovery.SpeakerInfo;
import com.lge.media.musicflow.route.model.TestToneRequest;
import com.lge.media.musicflow.speaker.ProductModel;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class SpeakerListFragment extends SpeakerRouteFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "d";

    private SpeakerAdapter adapter;

    private SpeakerDiscovery discovery = null;
    private List<SpeakerInfo> speakers = new ArrayList<>();

    public static SpeakerListFragment newInstance() {
        return new SpeakerListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Created in onCreate, before onCreateView sets adapter. The posted runnables use adapter,
        // and searches are started only from onStart or reload, after the view is built.
        discovery = new SpeakerDiscovery(getActivity()) {
            @Override
            public void startSearch() {
                // Clear the previous results before searching again
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        speakers.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
                super.startSearch();
            }

            @Override
            public void onSpeakerFound(InetSocketAddress address, ByteBufferList jsonMessage) {
                // Parsing happens on the calling thread; only the finished SpeakerInfo, captured
                // in a final local, is handed to the main thread.
                final SpeakerInfo foundSpeaker = SpeakerInfo.from(address, jsonMessage);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Each reply appends a new entry with no check for a speaker already in
                        // the list, so two replies from one speaker give two rows until the next
                        // search clears them.
                        speakers.add(foundSpeaker);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_demo, menu);
        menu.findItem(R.id.add_item).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);

        ListView listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new SpeakerAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TextView desc = (TextView) view.findViewById(R.id.setting_description_text);
        desc.setText("Information of all speakers on the current network");

        setActionBarTitle("Speakers on Network");
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are SpeakerInfo objects from the adapter. The dialog title joins the model name
        // with the InetAddress string form, which puts a slash before the numeric address.
        SpeakerInfo device = (SpeakerInfo) parent.getItemAtPosition(position);

        final String message = device.toString();
        new AlertDialog.Builder(getActivity())
                .setTitle(device.modelName + device.address.getAddress().toString())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.reload:
                // Reload starts a new search only on Wi-Fi; on any other network it does nothing
                // but still consumes the menu item by returning true.
                if (DeviceUtils.getActiveNetworkType(getActivity()) == ConnectivityManager.TYPE_WIFI) {
                    discovery.startSearch();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Same Wi-Fi check as reload; the search runs while the fragment is started and is stopped
        // in onStop.
        if (DeviceUtils.getActiveNetworkType(getActivity()) == ConnectivityManager.TYPE_WIFI) {
            discovery.startSearch();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the search whether or not onStart started one.
        discovery.stopSearch();
    }

    /**
     * Reads the fragment's speakers list on every call; only the main-thread runnables change that
     * list, so counts and rows stay in step after each notify.
     */
    private class SpeakerAdapter extends BaseAdapter {

        public SpeakerInfo getSpeakerAt(int position) {
            return speakers.get(position);
        }

        @Override
        public int getCount() {
            return speakers.size();
        }

        @Override
        public Object getItem(int position) {
            return getSpeakerAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; click handling uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_discover_speaker_detail, parent, false);
            }
            final SpeakerInfo speaker = getSpeakerAt(position);

            TextView title = (TextView) convertView.findViewById(R.id.list_item_speaker_name);
            TextView model = (TextView) convertView.findViewById(R.id.list_item_speaker_model);

            // An empty or null name is shown as the text null rather than left blank.
            title.setText(String.format("%s", TextUtils.isEmpty(speaker.name) ? "null" : speaker.name));
            title.setSelected(true);
            model.setVisibility(View.VISIBLE);
            model.setText(speaker.address.getAddress().toString());
            model.setSelected(true);

            ImageView icon = (ImageView) convertView.findViewById(R.id.list_item_speaker_icon);
            icon.setVisibility(View.VISIBLE);
            // The icon resource is chosen from the model name by ProductModel.
            icon.setBackgroundResource(ProductModel.getIconRes(speaker.modelName));

            // 0: wired, 1: wireless, 2: mesh
            ImageView network = (ImageView) convertView.findViewById(R.id.network_type);
            // Any other value sets no image.
            switch (speaker.networkType) {
                case 0:
                    network.setImageResource(R.drawable.ic_settings_ethernet_black_24dp);
                    break;
                case 1:
                    network.setImageResource(R.drawable.ic_wifi_black_24dp);
                    break;
                case 2:
                    network.setImageResource(R.drawable.ic_device_hub_black_24dp);
                    break;
                default:
                    break;
            }

            Button testTone = (Button) convertView.findViewById(R.id.list_item_test_tone_button);
            testTone.setVisibility(View.VISIBLE);
            testTone.setBackgroundResource(R.drawable.ic_setup_tone);
            testTone.setEnabled(true);
            // The listener is set again on every bind because rows are recycled. It captures this
            // row's speaker and sends a TestToneRequest(true) to its address through the shared
            // AsyncSocketManager instance.
            testTone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AsyncSocketManager.getInstance().send(speaker.address, new TestToneRequest(true));
                }
            });

            ((TextView) convertView.findViewById(R.id.detail00)).setText(String.format("%s", speaker.modelName));
            ((TextView) convertView.findViewById(R.id.detail01)).setText(String.format("Mesh: %04d [%d]", speaker.meshId, speaker.meshIndex));
            ((TextView) convertView.findViewById(R.id.detail02)).setText(String.format("Wired mac: %s", speaker.wiredMac.toUpperCase()));
            ((TextView) convertView.findViewById(R.id.detail03)).setText(String.format("Wireless mac: %s", speaker.wirelessMac.toUpperCase()));
            ((TextView) convertView.findViewById(R.id.detail04)).setText(String.format("Bluetooth mac: %s", speaker.bluetoothMac.toUpperCase()));
            ((TextView) convertView.findViewById(R.id.detail05)).setText(String.format("Bluetooth name: %s", speaker.bluetoothName));

            // The detail fields set above pad the mesh id to four digits and put its index in
            // brackets, so id 7 and index 2 read Mesh: 0007 [2]. They also upper-case each MAC
            // address.
            return convertView;
        }
    }
}
