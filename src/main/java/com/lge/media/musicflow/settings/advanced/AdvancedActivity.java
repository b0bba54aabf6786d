/*
 * Opens one advanced settings screen straight from intent extras and changes back navigation for
 * the mesh network configuration flow. openDirectSettings reads "position_for_direct", compares it
 * with AdvancedSettingsFragment's mode constants and shows the matching fragment. Only the mesh
 * channel screen also needs a socket address extra. onBackPressed uses the name of the top
 * back-stack entry to decide how far to pop.
 */
package com.lge.media.musicflow.settings.advanced;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.settings.SettingsActivity;

import java.net.InetSocketAddress;

public class AdvancedActivity extends SettingsActivity {
    @Override
    protected void openDirectSettings(Intent intent) {
        BaseSettingsFragment fragment = null;
        // The default of -1 matches no mode, so an intent without this extra reaches the final
        // branch and nothing is shown.
        int mode = intent.getIntExtra("position_for_direct", -1);
        if (mode == AdvancedSettingsFragment.MODE_MESH_CHANNEL) {
            InetSocketAddress address = (InetSocketAddress) intent.getSerializableExtra("socket_address");
            // The channel screen is built for one speaker address, so without one the method
            // returns and shows nothing.
            if (address == null) {
                return;
            } else {
                fragment = MeshNetworkChannelFragment.newInstance(address);
            }
        } else if (mode == AdvancedSettingsFragment.MODE_AUTO_PLAY) {
            fragment = AutoPlayHelpFragment.newInstance();
        } else if (mode == AdvancedSettingsFragment.MODE_AUTO_PLAY_ADJUST) {
            fragment = AutoMusicPlayAdjustFragment.newInstance();
        } else {
            return;
        }

        showFragment(fragment);
    }

    /**
     * With one back-stack entry the activity finishes. Otherwise the top entry's name decides: start
     * and error configuration screens pop immediately down to the first entry, the configuration screen itself
     * ignores back, and anything else pops one entry.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            String backTag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
            if ("MeshNetworkConfigurationStartFragment".equals(backTag)
                    || "MeshNetworkConfigurationErrorFragment".equals(backTag)) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                int stackCount = fragmentManager.getBackStackEntryCount();
                // The count is read before the loop, and each pop runs at once, so count minus one
                // pops leave only the bottom entry. For example, 4 entries take three pops and
                // leave 1.
                for (int i = 0; i < stackCount - 1; ++i) {
                    fragmentManager.popBackStackImmediate();
                }
            } else if (!"MeshNetworkConfigurationFragment".equals(backTag)) {
                // Unlike the loop above, this pop is queued rather than immediate, and it removes
                // only the top entry.
                getSupportFragmentManager().popBackStack();
            }
        }
    }
}
