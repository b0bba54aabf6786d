/*
 * Hosts the main setup wizard, where each step fragment replaces the single container and is
 * pushed on the back stack under its step name, starting with product selection. onBackPressed
 * reads the name of the top entry to decide whether to pop one step, confirm before unwinding, or
 * close the activity. onActivityResult resumes a portable or wireless description step once
 * location settings come back with RESULT_OK.
 */
package com.lge.media.musicflow.setup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.SpeakerRouteFragment;
import com.lge.media.musicflow.setup.steps.EnterPasswordFragment;
import com.lge.media.musicflow.setup.steps.ProductSelectFragment;
import com.lge.media.musicflow.setup.steps.SetupIndex;
import com.lge.media.musicflow.setup.steps.SetupPortableDescriptionFragment;
import com.lge.media.musicflow.setup.steps.WirelessDescriptionFragment;
import com.lge.media.musicflow.util.DeviceUtils;

public class SetupWelcomeActivity extends MediaBaseActivity {

    /**
     * The tag becomes the back stack entry name, not the fragment tag, and onBackPressed compares
     * these names against SetupIndex strings.
     */
    private void showStep(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * Only sets the inherited mForceToFinish flag; onBackPressed sets it just before finishing
     * from the first step.
     */
    public void forceFinish() {
        mForceToFinish = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The portable step is checked before the wireless one, at most one of them is resumed,
        // and each match returns without calling super.
        if (requestCode == SpeakerRouteFragment.REQUEST_LOCATION_SETTINGS && resultCode == RESULT_OK) {
            Fragment fragment;
            fragment = getSupportFragmentManager().findFragmentByTag(getString(SetupIndex.PORTABLE_1.stringResId));
            if (fragment != null) {
                ((SetupPortableDescriptionFragment) fragment).checkRequirementsAndProceed();
                return;
            }

            fragment = getSupportFragmentManager().findFragmentByTag(getString(SetupIndex.WIRELESS_1.stringResId));
            if (fragment != null) {
                ((WirelessDescriptionFragment) fragment).checkPrerequisites();
                return;
            }
        }
        // Other request codes, non-OK results, or no matching step fragment all go to the base
        // class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Fragment ftPassword = getSupportFragmentManager().findFragmentByTag(EnterPasswordFragment.TAG7);
        if (ftPassword != null && ((EnterPasswordFragment)ftPassword).isChangingApSsid()) {
            return;
        }
        // The count is captured once and reused by the dialog below, so the pops use the stack
        // size at the moment back was pressed.
        final int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        // With zero or one entry (only product selection), back leaves the whole wizard as
        // cancelled.
        if (backStackCount < 2) {
            forceFinish();
            setResult(RESULT_CANCELED);
            finish();
        } else {
            String name = getSupportFragmentManager().getBackStackEntryAt(backStackCount - 1).getName();
            // While connecting or after a wired connection, confirming unwinds to the first step;
            // for example, 5 entries lead to 4 pops, leaving product selection.
            if (getResources().getString(SetupIndex.WIRED_CONNECTION_DONE.stringResId).equals(name)
                    || getResources().getString(SetupIndex.CONNECTION_CONNECTING.stringResId).equals(name)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.cancel_connection)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FragmentManager fm = getSupportFragmentManager();
                                for (int i = 0; i < backStackCount - 1; i++) {
                                    fm.popBackStackImmediate();
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else if (getResources().getString(SetupIndex.ADD_PRODUCT_DONE.stringResId).equals(name)) {
                // On ADD_PRODUCT_DONE, confirming goes back only one step rather than to the
                // start.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.cancel_connection)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getSupportFragmentManager().popBackStack();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                // Any other step pops one entry without asking.
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // Runs only on first creation, since a recreated activity gets its back stack restored.
        if (savedInstanceState == null) {
            showStep(ProductSelectFragment.newInstance(),
                    getResources().getString(SetupIndex.SELECT_PRODUCT.stringResId));
        }
    }

    @Override
    public void onDestroy() {
        DeviceUtils.clearTextLineCache();
        super.onDestroy();
    }

}
