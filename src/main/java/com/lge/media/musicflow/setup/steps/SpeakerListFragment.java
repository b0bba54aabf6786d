/*
 * Shows the final setup step, listing the speakers found earlier. Each row can be renamed through
 * a dialog, and a speaker with a non-zero type can be asked to play a test tone. Both bottom
 * buttons call finishSetup, which sends an add request to each speaker and updates the matching
 * media routes. It then sets static flags on PrepareSetupActivity, chooses the activity result and
 * finishes. A successful add response triggers a product info request, and because the fragment
 * and its inner adapter share the speakers list, renames made through the adapter are what
 * finishSetup sends.
 */
package com.lge.media.musicflow.setup.steps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.DefaultResponse;
import com.lge.media.musicflow.route.model.MultiroomResponse;
import com.lge.media.musicflow.route.model.ProductInfoRequest;
import com.lge.media.musicflow.route.model.SpeakerAddSetRequest;
import com.lge.media.musicflow.route.model.TestToneRequest;
import com.lge.media.musicflow.settings.speaker.SpeakerNameDialog;
import com.lge.media.musicflow.setup.ezsetup.PrepareSetupActivity;
import com.lge.media.musicflow.setup.soundbar.SoundBarActivity;
import com.lge.media.musicflow.setup.update.SetupUpdateCheckActivity;
import com.lge.media.musicflow.speaker.SpeakerInfo;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SpeakerListFragment extends BaseSetupFragment {

    public final static String TAG8;
    public TextView titleView;
    /**
     * Backing list for the adapter, filled once in onCreate from the arguments and cleared by
     * finishSetup when any speaker has a non-zero type.
     */
    public List<SpeakerInfo> speakers = new ArrayList<>();
    /**
     * Index of the row whose rename dialog is open, read back when the dialog result arrives.
     */
    public int selectedPosition;
    public SpeakerListAdapter adapter;

    public TextView connectedTextView;

    static  {
        TAG8 = "o";
    }

    public static SpeakerListFragment newInstance(ArrayList<SpeakerInfo> foundSpeakers) {
        final SpeakerListFragment fragment = new SpeakerListFragment();

        final Bundle bundle = new Bundle();
        // The speakers travel as a parcelable list in the arguments, so the fragment framework
        // restores them when it re-creates the fragment.
        bundle.putParcelableArrayList("key_found_speakers", foundSpeakers);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // When the arguments or the list are missing, speakers stays empty and the count text
        // later shows zero connections.
        if (bundle != null) {
            ArrayList<SpeakerInfo> arrayList = bundle.getParcelableArrayList("key_found_speakers");
            if (arrayList != null) {
                speakers.addAll(arrayList);
            }
        }

        Log.e(TAG8 ,"speaker size : " + speakers.size());
        // The adapter wraps this same list object, so later changes to speakers show up in the
        // rows.
        adapter = new SpeakerListAdapter(mActivityReference.get(), android.R.id.list, speakers);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_setup_speaker_list, container, false);

        final Button addProductButton = (Button) view.findViewById(android.R.id.button1);
        addProductButton.setText(R.string.setup_add_product);
        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finishSetup(true);
            }
        });

        final Button finishButton = (Button) view.findViewById(android.R.id.button2);
        finishButton.setText(R.string.setup_finish);
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finishSetup(false);
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);

        titleView = (TextView) view.findViewById(android.R.id.title);
        // Bridge products get their own title. Others pick a title by connectionType, 1 for wired
        // and 2 for wireless, and any other value keeps the layout's title text.
        if (selectedProductType == SpeakerType.BRIDGE) {
            titleView.setText(R.string.setup_bridge_connection_title);
            titleView.setContentDescription(getString(R.string.setup_bridge_connection_title) +
                    ", " + getString(R.string.label_title) + 1);
        } else {
            switch (selectedProductType.connectionType) {
                case 1: {
                    titleView.setText(R.string.setup_wired_connection_title);
                    titleView.setContentDescription(getString(R.string.setup_wired_connection_title) +
                            ", " + getString(R.string.label_title) + 1);
                    break;
                }

                case 2: {
                    titleView.setText(R.string.setup_wireless_connection_title);
                    titleView.setContentDescription(getString(R.string.setup_wireless_connection_title) +
                            ", " + getString(R.string.label_title) + 1);
                    break;
                }
            }
        }

        connectedTextView = (TextView) view.findViewById(R.id.connected_text);
        // The plural form is chosen from the speaker count, and the same count is substituted into
        // the text; for example, 3 speakers uses the form for 3 with 3 filled in.
        connectedTextView.setText(getResources().getQuantityString(R.plurals.setup_complete_connections, speakers.size(), speakers.size()));

        setAccessibilityFocus(titleView);
        return view;
    }

    /**
     * openSpeakerAddFlow is true from the Add product button and false from Finish.
     */
    public void finishSetup(boolean openSpeakerAddFlow) {
        if (speakers == null) {
            return;
        }

        boolean allMRO = true;
        boolean hasSoundbar = false;
        for (SpeakerInfo child : speakers) {

            UUID uuid = child.uuid;
            InetSocketAddress address = child.address;
            // Each speaker's callback is cached under its address in mDataCallbackCache before the
            // request is sent, so a second speaker at the same address replaces the earlier entry.
            SpeakerAddCallback callback = new SpeakerAddCallback(address);
            mDataCallbackCache.put(address, callback);
            AsyncSocketManager.getInstance().sendWithCallback(address, new SpeakerAddSetRequest(child.name, child.iconRes), callback);

            // Scans every known route for the speaker's UUID and marks the match as a registered
            // new device with the chosen name and icon. A matching route whose Google Cast terms
            // flag is false gets a terms request.
            for (Map.Entry<UUID, MusicFlowRoute> entry : getMediaRouteMap().entrySet()) {

                if (entry.getKey().equals(uuid)) {
                    MusicFlowRoute newRoute = entry.getValue();
                    newRoute.setAddress(address.getAddress());
                    newRoute.setRegistered();
                    newRoute.setName(child.name);
                    newRoute.setIcon(child.iconRes);
                    newRoute.setNewDevice(true);

                    if (!newRoute.getGoogleTos()) {
                        MediaBaseActivity.getMediaRouteService().requestGoogleCastTos(uuid, address, newRoute);
                    }
                }
            }

            // Any non-zero product type clears allMRO; type 2 also marks a soundbar
            if (child.type != 0) {
                allMRO = false;
                if (child.type == 2) {
                    hasSoundbar = true;
                }
            }
        }

        // The list is kept only when every speaker has type 0.
        if (!allMRO) {
            speakers.clear();
        }

        // These static flags combine with values already set: finish and sound bar are OR-ed and
        // skip-update is AND-ed. So one non-zero-type speaker turns skip-update off even if it was
        // on before.
        PrepareSetupActivity.sFinishRequested = openSpeakerAddFlow || PrepareSetupActivity.sFinishRequested;
        PrepareSetupActivity.sOpenSoundBar = hasSoundbar || PrepareSetupActivity.sOpenSoundBar;
        PrepareSetupActivity.sSkipUpdateCheck = allMRO && PrepareSetupActivity.sSkipUpdateCheck;

        // Add product sets result 800 with additional_add_speaker. Finish starts the sound bar
        // screen when any speaker is type 2, otherwise the update check when any type is non-zero,
        // and with all types 0 sets no result. For example, types 0 and 2 give hasSoundbar true
        // and allMRO false, so SoundBarActivity starts.
        if (openSpeakerAddFlow) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("additional_add_speaker", true);
            mActivityReference.get().setResult(800, resultIntent);

        } else {

            if (hasSoundbar) {
                Intent intent = new Intent(mActivityReference.get(), SoundBarActivity.class);
                startActivity(intent);
                mActivityReference.get().setResult(Activity.RESULT_OK);

            } else if (!allMRO) {
                Intent intent = new Intent(mActivityReference.get(), SetupUpdateCheckActivity.class);
                startActivity(intent);
                mActivityReference.get().setResult(Activity.RESULT_OK);
            }
        }

        // Every path past the null check ends by finishing the host activity.
        mActivityReference.get().finish();
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps only the speaker address for the
     * follow-up request.
     */
    public static class SpeakerAddCallback implements AsyncSocketManager.ResponseCallback {

        private InetSocketAddress address;

        public SpeakerAddCallback(InetSocketAddress address) {
            this.address = address;
        }

        public void handleAddResponse(DefaultResponse response) {
            // Only a successful add response leads to a product info request, which is sent
            // without a callback.
            if (response.isResultOk()) {
                AsyncSocketManager.getInstance().send(address, new ProductInfoRequest(false,
                        MediaBaseActivity.getDeviceUniqueId()));
            }
        }

        @Override
        public void onMessageReceived(MultiroomResponse response) {
            // Treats every reply it receives as a DefaultResponse.
            handleAddResponse((DefaultResponse) response);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case MultiroomDialogFragment.SPEAKER_INFO_MODIFY_DIALOG_REQUEST_CODE : {
                // selectedPosition was set when the dialog opened. The new name comes from the
                // selected_name extra, and the list then redraws.
                SpeakerInfo speaker = adapter.getSpeaker(selectedPosition);
                if (speaker != null) {
                    speaker.name = data.getStringExtra("selected_name");
                    adapter.notifyDataSetChanged();
                }

                break;
            }
        }
    }

    @Override
    public void onRouteAdded(MusicFlowRoute route) {
    }

    /**
     * Its count and items come straight from the fragment's speakers list rather than from the
     * adapter's own storage.
     */
    public class SpeakerListAdapter extends ArrayAdapter {

        public SpeakerListAdapter(final Context context, final int resource, final List<SpeakerInfo> objects) {
            super(context, resource, objects);
        }

        @Override
        public int getCount() {
            return speakers.size();
        }

        @Override
        public Object getItem(final int position) {
            return getSpeaker(position);
        }

        public SpeakerInfo getSpeaker(int index) {
            return speakers.get(index);
        }

        private void showCustomSpeakerDialog(int position, SpeakerInfo speaker, View v) {
            // Records the row before the dialog opens, so that onActivityResult can find the
            // speaker to rename.
            selectedPosition = position;
            if (getActivity() != null) {
                SpeakerNameDialog dialog = SpeakerNameDialog.newInstance(speaker.name);
                dialog.setTargetFragment(SpeakerListFragment.this, MultiroomDialogFragment.SPEAKER_INFO_MODIFY_DIALOG_REQUEST_CODE);
                dialog.show(getActivity().getSupportFragmentManager(), "custom_speaker_dialog");
            }
        }

        private void playTestTone(SpeakerInfo speaker, View v) {
            AsyncSocketManager.getInstance().send(speaker.address, new TestToneRequest(true));
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Reuses the recycled row when one is passed in, and inflates a new row only when
            // convertView is null.
            View view = convertView;
            final LayoutInflater inflater = LayoutInflater.from(mActivityReference.get());
            if (view == null) {
                view = inflater.inflate(R.layout.item_setup_wizard_speaker_list, parent, false);
            }

            SpeakerInfo speaker = getSpeaker(position);
            if (speaker != null) {

                ((TextView) view.findViewById(R.id.list_item_speaker_name)).setText(speaker.name);
                ((ImageView) view.findViewById(R.id.list_item_speaker_icon)).setBackgroundResource(speaker.iconRes);

                Button button = (Button) view.findViewById(R.id.list_item_test_tone_button);
                button.setContentDescription(getString(R.string.label_listen_to_sound, speaker.name));

                // A type 0 speaker gets a disabled tone button with the disabled icon. Any other
                // type gets an active button that sends a test tone request to that speaker's
                // address.
                if (speaker.type == 0) {
                    button.setBackgroundResource(R.drawable.ic_setup_tone_disable);
                    button.setEnabled(false);
                } else {
                    button.setBackgroundResource(R.drawable.ic_setup_tone);
                    button.setEnabled(true);
                    button.setOnClickListener(v -> playTestTone(speaker, v));
                }

                // Tapping anywhere on the row opens the rename dialog for that position.
                view.findViewById(R.id.item_layout).setOnClickListener(v -> {
                    showCustomSpeakerDialog(position, speaker, v);
                });
            }
            return view;
        }
    }
}
