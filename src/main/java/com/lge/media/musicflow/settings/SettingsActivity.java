/*
 * Hosts settings screens chosen by an int extra, stacking them in R.id.container and handling back
 * navigation over that stack. On a fresh start, onCreate has openDirectSettings map
 * position_for_direct to a fragment, and showFragment pushes it. Back and home presses pop the
 * stack, and the activity finishes once one entry is left. Activity results are relayed to every
 * attached fragment.
 */
package com.lge.media.musicflow.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.settings.advanced.AdvancedSettingsFragment;
import com.lge.media.musicflow.settings.alarm.AlarmTimerFragment;
import com.lge.media.musicflow.settings.alarm.SleepTimerFragment;
import com.lge.media.musicflow.settings.alarm.SpeakerUpdateFragment;
import com.lge.media.musicflow.settings.developer.DeveloperSettingsFragment;
import com.lge.media.musicflow.settings.general.GeneralSettingsFragment;
import com.lge.media.musicflow.settings.googlecast.GoogleCastFragment;
import com.lge.media.musicflow.settings.speaker.SpeakerListFragment;
import com.lge.media.musicflow.settings.timezone.RoomSettingsFragment;
import com.lge.media.musicflow.settings.updates.dialog.UpdateSettingFragment;
import com.lge.media.musicflow.settings.opensource.OpenSourceLicensesFragment;

public class SettingsActivity extends MediaBaseActivity {

    protected TextView titleView = null;

    /**
     * Sizes the action-bar title in scaled pixels. Does nothing if onCreate did not find that
     * view.
     */
    public void setTitleTextSize(int textSize){
        if(titleView != null)
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    @Override
    public boolean canShowSlidingUpPane() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // getFragments can hold null slots, which are skipped. Each live fragment receives the
        // result directly.
        for(Fragment fragment : getSupportFragmentManager().getFragments()) {
            if(fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // An expanded sliding pane is collapsed first. With exactly one back-stack entry the
        // activity finishes instead of popping to an empty container.
        if (isSlidingUpPaneExpanded())
            collapseSlidingUpPane();
        else if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            // Otherwise the top entry is popped, and the fragment now in the container is removed
            // in a separate transaction.
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().beginTransaction()
                    .remove(getSupportFragmentManager()
                            .findFragmentById(R.id.container))
                    .commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this call precedes
        // super.onCreate and setupMediaContentView.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        setupMediaContentView(R.layout.activity_media_settings, false, true);
        Intent intent = getIntent();
        // Skipped on restore, because the fragment manager rebuilds the stacked fragments from
        // saved state and adding again would stack a duplicate.
        if (savedInstanceState == null && intent != null) {
            openDirectSettings(getIntent());
        }

        // The platform's action_bar_title id is resolved at runtime. If the id or the view is not
        // found, titleView stays null, and setTitleTextSize checks for that.
        final int idTitle = getResources().getIdentifier("action_bar_title", "id", "android");
        titleView = (TextView) findViewById(idTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Reads the name of the top back-stack entry. showFragment adds unnamed entries, so
            // only an entry pushed elsewhere under that name blocks the home button.
            String fragmentName = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName();
            if ("MeshNetworkConfigurationFragment".equals(fragmentName)) { // ignore back button in MeshNetwork config settings
                return true;
            } else {
                onBackPressed();
                return true;
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    protected void openDirectSettings(Intent intent) {
        // -1, or any value without a case such as 7, returns without showing anything. For
        // example, 3 opens RoomSettingsFragment.
        int position = intent.getIntExtra("position_for_direct", -1);
        SpeakerRouteFragment fragmentToShow;
        switch (position) {
            case 0:
                fragmentToShow = GeneralSettingsFragment.newInstance();
                break;
            case 1:
                fragmentToShow = SpeakerListFragment.newInstance();
                break;
            case 2:
                fragmentToShow =
                            AlarmTimerFragment.newInstance();
                break;
            case 3:
                fragmentToShow = RoomSettingsFragment.newInstance();
                break;
            case 4:
                fragmentToShow = AdvancedSettingsFragment.newInstance();
                break;

            case 5:
                fragmentToShow = GoogleCastFragment.newInstance();
                break;
            case 6:
                fragmentToShow = UpdateSettingFragment.newInstance();
                break;
            case 8:
                fragmentToShow = OpenSourceLicensesFragment.newInstance();
                break;
            case 9:
                fragmentToShow = DeveloperSettingsFragment.newInstance();
                break;
            case 10:
                fragmentToShow = SpeakerUpdateFragment.newInstance();
                break;
            case 11:
                fragmentToShow = SleepTimerFragment.newInstance();
                break;
            default:
                return;
        }
        showFragment(fragmentToShow);
    }

    protected void showFragment(Fragment fragment) {

        // Each call adds an unnamed back-stack entry. commitAllowingStateLoss avoids an exception
        // when this runs after state was saved, but the change can then be lost if the activity is
        // recreated.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }
}
