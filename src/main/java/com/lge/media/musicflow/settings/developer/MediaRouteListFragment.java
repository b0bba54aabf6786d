/*
 * Lists the media routes currently held by MediaRouteService in a developer settings screen, and
 * shows a route's full text in a dialog when its row is tapped. On start and on the reload menu
 * item, it first sends a refresh broadcast limited to this package. It then copies the service's
 * device map into the routes list that RouteAdapter reads, and calls notifyDataSetChanged so the
 * list redraws. Each copy is a fresh snapshot, so later changes in the service do not appear until
 * the next start or reload.
 */
package com.lge.media.musicflow.settings.developer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteListFragment extends SpeakerRouteFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "b";

    private ListView listView;
    private RouteAdapter adapter;
    private List<MusicFlowRoute> routes = new ArrayList<>();

    public static MediaRouteListFragment newInstance() {
        return new MediaRouteListFragment();
    }

    /**
     * Sends the refresh broadcast only to this app's own package, because setPackage limits which
     * receivers can get the intent. The UUID extra is added only when the service already reports
     * at least one device; with no devices the intent carries no list.
     */
    protected void sendRefreshBroadcast() {

        Context context = getActivity();
        Intent intent = new Intent("com.lge.media.musicflow.refresh_devices");
        intent.setPackage(context.getPackageName());
        // Attach the UUIDs of the known routes when the service already has devices
        if (!MediaRouteService.getDevices().isEmpty()) {
            // The UUIDs come from the inherited route map rather than from the service's device
            // map, and the list is sized to that map.
            ArrayList<String> list = new ArrayList<>(getMediaRouteMap().size());
            for (MusicFlowRoute mediaRoute : getMediaRouteMap().values()) {
                list.add(mediaRoute.getUuid().toString());
            }
            intent.putStringArrayListExtra("com.lge.media.musicflow.uuid_list", list);
        }
        context.sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_demo, menu);
        // The shared menu resource also has an add item, which this screen hides so it is not
        // offered here.
        menu.findItem(R.id.add_item).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_list, container, false);

        listView = (ListView) view.findViewById(android.R.id.list);
        adapter = new RouteAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        TextView desc = (TextView) view.findViewById(R.id.setting_description_text);
        desc.setText("Information of currently available media routes");

        setActionBarTitle("Media Routes");
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MusicFlowRoute route = (MusicFlowRoute) parent.getItemAtPosition(position);
        // A null entry is ignored instead of building a dialog for it.
        if (route == null) {
            return;
        }

        final String message = route.toString();
        new AlertDialog.Builder(getActivity())
                .setTitle(route.getDisplayName())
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
                sendRefreshBroadcast();
                // Reassigns routes rather than changing the old list; the adapter reads the field
                // on every call, so notifyDataSetChanged is enough to show the new snapshot.
                routes = new ArrayList<>(MediaRouteService.getDevices().values());
                adapter.notifyDataSetChanged();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        sendRefreshBroadcast();

        // Runs after onCreateView, so adapter is already set when it is notified here.
        routes = new ArrayList<>(MediaRouteService.getDevices().values());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the fragment's routes field directly on every call, so it follows whichever list was
     * last assigned; each row shows the display name as title and the route id as subtitle.
     */
    class RouteAdapter extends BaseAdapter {
        public MusicFlowRoute getRouteAt(int position) {
            return routes.get(position);
        }

        @Override
        public int getCount() {
            return routes.size();
        }

        @Override
        public Object getItem(int position) {
            return getRouteAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position through getItemAtPosition,
            // not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.item_setting_list, parent, false);
            }
            MusicFlowRoute item = getRouteAt(position);

            TextView title = (TextView) convertView.findViewById(R.id.setting_list_item_title);
            TextView desc = (TextView) convertView.findViewById(R.id.setting_list_item_subtitle);

            desc.setVisibility(View.VISIBLE);
            title.setText(item.getDisplayName());
            desc.setText(item.getRouteId());
            desc.setSelected(true);
            return convertView;
        }
    }
}
