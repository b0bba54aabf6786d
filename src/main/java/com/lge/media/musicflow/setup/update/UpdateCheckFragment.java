/*
 * Checks each registered speaker route for newer component versions and hands the results to
 * NeedUpdateFragment. On first creation checkVersions sorts routes into availableUpdates and
 * unavailableUpdates. showResultsDelayed then waits 500 ms and replaces the container with
 * NeedUpdateFragment, or finishes the activity when both lists are empty. The view shows a title
 * and a checking message and swallows back and menu keys.
 */
package com.lge.media.musicflow.setup.update;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.SystemVersionResponse;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment.SpeakerUpdateInfo;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.UUID;

public class UpdateCheckFragment extends SpeakerRouteFragment {

    private ArrayList<SpeakerUpdateInfo> availableUpdates = new ArrayList<>();
    /**
     * Routes with nothing flagged still carry the latest known versions of all four components.
     */
    private ArrayList<SpeakerUpdateInfo> unavailableUpdates = new ArrayList<>();

    public static UpdateCheckFragment newInstance() {
        return new UpdateCheckFragment();
    }

    private void checkVersions(){

        // Unregistered routes are skipped and land in neither list.
        for(MusicFlowRoute mediaRoute: getMediaRouteMap().values()){
            if (mediaRoute.isRegistered()) {
                String modelName = mediaRoute.getModelName();
                InetSocketAddress speakerAddress = mediaRoute.getSocketAddress();
                UUID uuid = mediaRoute.getUuid();
                String displayName = mediaRoute.getDisplayName();
                boolean newDevice = mediaRoute.isNewDevice();

                String newBeVersion = UpdateVersionCheckAPI.getNewBeVersion(modelName);
                String newMicomVersion = UpdateVersionCheckAPI.getNewMicomVersion(modelName);
                String newDspVersion = UpdateVersionCheckAPI.getNewDspVersion(modelName);
                String newHdmiVersion = UpdateVersionCheckAPI.getNewHdmiVersion(modelName);

                // A bit mask read below: 1 keeps the BE version, 2 Micom, 4 DSP and 8 HDMI. For
                // example, 5 keeps the BE and DSP versions and nulls Micom and HDMI.
                int versionAvailable = UpdateVersionCheckAPI.getVersionAvailable(mediaRoute);

                // Any positive mask counts as available; zero or a negative value goes to the
                // unavailable list.
                if (versionAvailable > 0) {
                    // Only the components flagged in versionAvailable get a new version
                    availableUpdates.add(new SpeakerUpdateInfo(uuid, speakerAddress, modelName, displayName, new SystemVersionResponse(true,
                            (versionAvailable & 1) != 0 ? newBeVersion : null,
                            (versionAvailable & 2) != 0 ? newMicomVersion : null,
                            (versionAvailable & 4) != 0 ? newDspVersion : null,
                            (versionAvailable & 8) != 0 ? newHdmiVersion : null)));
                    // Both fields are set on the entry just added, which is the last element of
                    // the list.
                    availableUpdates.get(availableUpdates.size() - 1).updateState = 0;
                    availableUpdates.get(availableUpdates.size() - 1).flagged = newDevice;
                } else {
                    // Unlike available entries, all four versions are kept here and updateState is
                    // left unset.
                    unavailableUpdates.add(new SpeakerUpdateInfo(uuid, speakerAddress, modelName, displayName, new SystemVersionResponse(false, newBeVersion,
                            newMicomVersion, newDspVersion, newHdmiVersion)));
                    unavailableUpdates.get(unavailableUpdates.size() - 1).flagged = newDevice;
                }

            }
        }
        // Called even when no route is registered. The empty lists then make the delayed task
        // finish the activity.
        showResultsDelayed();
    }

    private void showResultsDelayed() {
        if (getActivity() != null) {
            // A Handler built without a looper binds to the calling thread's looper. getActivity
            // is checked again inside because the fragment may be detached during the 500 ms wait.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && (!availableUpdates.isEmpty() || !unavailableUpdates.isEmpty())) {
                        // The replace is not added to the back stack, so the activity still sees
                        // one entry and back finishes it.
                        getActivity()
                                .getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.container, NeedUpdateFragment.newInstance(availableUpdates, unavailableUpdates))
                                .commit();
                    } else if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only on fresh creation, so a recreated fragment does not run the check again.
        if (savedInstanceState == null) {
            checkVersions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_update_check, container, false);

        // Returning true consumes both the down and the up events of back and menu; other keys
        // pass through.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
            }
        });

        ((TextView) view.findViewById(android.R.id.title)).setText(getString(R.string.update));
        ((TextView) view.findViewById(android.R.id.title)).setContentDescription(
                getString(R.string.update) + ", " + getString(R.string.label_title) + "1");
        ((TextView) view.findViewById(android.R.id.text1)).setText(getResources().getText(R.string.google_cast_update_check));

        // Moves accessibility focus to the checking message so screen readers announce it.
        setAccessibilityFocus(view.findViewById(android.R.id.text1));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
