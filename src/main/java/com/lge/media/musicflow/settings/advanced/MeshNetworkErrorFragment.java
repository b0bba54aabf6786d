/*
 * Shows the mesh network configuration error screen with cancel and retry actions. Cancel pops the
 * back stack down to its bottom entry, and retry places a fresh MeshNetworkStartFragment in the
 * container on top of the stack. While the screen is started, the activity's title text size is
 * set to 15, and onStop sets it back to 17. The menu opens the channel guide dialog.
 */
package com.lge.media.musicflow.settings.advanced;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.settings.SettingsActivity;

public class MeshNetworkErrorFragment extends BaseSettingsFragment {

    private int selectedChannel = 0;
    public static MeshNetworkErrorFragment newInstance(int channel) {
        MeshNetworkErrorFragment fragment = new MeshNetworkErrorFragment();
        Bundle args = new Bundle();
        args.putInt("selected_channel",channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained across configuration changes, so the instance and selectedChannel survive
        // activity recreation.
        setRetainInstance(true);
        // Read from the arguments written by newInstance.
        selectedChannel = getArguments().getInt("selected_channel");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ab_mesh_network, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.meshnetwork_configuration_error_layout, container, false);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = mActivityReference.get().getSupportFragmentManager();
                int count = fragmentManager.getBackStackEntryCount();
                // Pops count − 1 entries, leaving only the bottom one: with 4 entries it pops 3,
                // and with 0 or 1 entries it pops nothing.
                for(int i = 0 ; i < count - 1 ; i++) {
                    fragmentManager.popBackStackImmediate();
                }
            }
        });

        view.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = mActivityReference.get().getSupportFragmentManager();
                // The replacement adds a back-stack entry, so going back from the start screen
                // returns here. commitAllowingStateLoss lets the commit proceed even after the
                // activity has saved its state, and a commit made then is not part of that saved
                // state.
                fragmentManager.beginTransaction().replace(R.id.container, MeshNetworkStartFragment.newInstance())
                        .addToBackStack("MeshNetworkConfigurationStartFragment")
                        .commitAllowingStateLoss();
            }
        });

        setActionBarTitle(getTitle());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Casts the host to SettingsActivity; the size set here is reset in onStop.
        if (mActivityReference.get() != null) {
            ((SettingsActivity) mActivityReference.get()).setTitleTextSize(15);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mActivityReference.get() != null) {
            ((SettingsActivity) mActivityReference.get()).setTitleTextSize(17);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.mesh_network_configuration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.mesh_network_channel_item) {
            // This menu item opens the same channel guide dialog as the
            // channel screen.
            MeshNetworkChannelGuideDialog.newInstance().show(getActivity().getSupportFragmentManager(), null);
        }
        // Every item is reported as handled.
        return true;
    }
}
