package com.lge.media.musicflow.settings.advanced;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.lge.media.musicflow.settings.BaseSettingsFragment;
import com.lge.media.musicflow.settings.SettingsActivity;

import java.net.InetSocketAddress;

public class AdvancedActivity extends SettingsActivity {
    /**
     * Opens one settings screen directly, chosen by the "position_for_direct" extra. The default
     * -1 and any unknown value show nothing.
     */
    @Override
    protected void openDirectSettings(Intent intent) {
        BaseSettingsFragment fragment = null;
        int stdPosition = intent.getIntExtra("position_for_direct", -1);
        if (stdPosition == AdvancedSettingsFragment.MODE_MESH_CHANNEL) {
            InetSocketAddress address = (InetSocketAddress) intent.getSerializableExtra("socket_address");
            // The mesh channel screen needs the speaker address, so without one nothing is shown.
            if (address == null) {
                return;
            } else {
                fragment = MeshNetworkChannelFragment.newInstance(address);
            }
        } else if (stdPosition == AdvancedSettingsFragment.MODE_AUTO_PLAY) {
            fragment = AutoPlayHelpFragment.newInstance();
        } else if (stdPosition == AdvancedSettingsFragment.MODE_AUTO_PLAY_ADJUST) {
            fragment = AutoMusicPlayAdjustFragment.newInstance();
        } else {
            return;
        }

        showFragment(fragment);
    }

    /**
     * When d() is 1 the activity finishes. Otherwise the tag read at index d() - 1 decides: start
     * and error configuration screens call c() d() - 1 times, the configuration screen itself
     * ignores back, and anything else calls b().
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().d() == 1) {
            finish();
        } else {
            String backTag = getSupportFragmentManager().b(getSupportFragmentManager().d() - 1).i();
            if ("MeshNetworkConfigurationStartFragment".equals(backTag)
                    || "MeshNetworkConfigurationErrorFragment".equals(backTag)) {
                FragmentManager fm = getSupportFragmentManager();
                int stackCount = fm.d();
                for (int i = 0; i < stackCount - 1; ++i) {
                    fm.c();
                }
            } else if (!"MeshNetworkConfigurationFragment".equals(backTag)) {
                getSupportFragmentManager().b();
            }
        }
    }
}
