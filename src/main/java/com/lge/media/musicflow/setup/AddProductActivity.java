/*
 * Runs the add-product setup wizard in a single fragment container, starting at the product
 * selection step, and manages network sharing on the speakers that are already registered.
 * updateMode scans the registered routes into the shared mode and wiredAddress fields.
 * applyNetworkShare refreshes those fields, then sends a wired request to the wired speaker or
 * wireless requests to each wireless one. onStop reuses the same fields to switch sharing off when
 * the activity finishes. onBackPressed reads the fragment back stack and asks for confirmation
 * before abandoning the completed-connection steps.
 */
package com.lge.media.musicflow.setup;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.MediaRouteService;
import com.lge.media.musicflow.route.MusicFlowRoute;
import com.lge.media.musicflow.route.model.ShareNetworkWiredRequest;
import com.lge.media.musicflow.route.model.ShareNetworkWirelessRequest;
import com.lge.media.musicflow.setup.steps.EnterPasswordFragment;
import com.lge.media.musicflow.setup.steps.ProductSelectFragment;
import com.lge.media.musicflow.setup.steps.SetupIndex;
import com.lge.media.musicflow.util.DeviceUtils;

import java.net.InetSocketAddress;

public class AddProductActivity extends MediaBaseActivity {

    /**
     * NONE stays until updateMode finds a registered route, and while it holds, both
     * applyNetworkShare and onStop send nothing.
     */
    enum ConnectionMode {
        NONE,
        ONE_MORE_WIRED,
        ALL_WIRELESS
    }

    // Connection mode is derived from the registered routes: either one of them is wired, or all
    // of them are wireless.
    private ConnectionMode mode = ConnectionMode.NONE;
    /**
     * Socket address written by updateMode when it finds a registered wired route, and also by
     * sendWirelessShare; it is null until then, which is why callers check it before sending a
     * wired request.
     */
    private InetSocketAddress wiredAddress;

    /**
     *  Updates the connection mode of this Add Product activity based on the registered routes.
     */
    public void updateMode() {
        // Unregistered routes are skipped, and mode is only ever assigned here, never reset to
        // NONE, so the previous value stays if no registered route is found. Network type 0 wins
        // as soon as it is seen, while any other type sets ALL_WIRELESS, which a later wired route
        // still overrides; for example, routes [wireless, wired] end as ONE_MORE_WIRED.
        for (MusicFlowRoute route : MediaRouteService.getDevices().values()) {
            if (!route.isRegistered()) {
                continue;
            }
            if (route.getNetworkType() == 0) { // One wired device is enough
                wiredAddress = route.getSocketAddress();
                mode = ConnectionMode.ONE_MORE_WIRED;
                break;
            } else { // All other devices are wireless
                mode = ConnectionMode.ALL_WIRELESS;
            }
        }
    }

    /**
     * Sends network share command to all registered wireless devices.
     */
    public void sendWirelessShare(boolean share) {
        for (MusicFlowRoute route : MediaRouteService.getDevices().values()) {
            if (!route.isRegistered()) {
                continue;
            }
            // Only network type 1 is sent to here, whereas updateMode counts any non-zero type as
            // wireless.
            if (route.getNetworkType() == 1) {
                wiredAddress = route.getSocketAddress();
                AsyncSocketManager.getInstance().send(wiredAddress, new ShareNetworkWirelessRequest(share));
            }
        }
    }

    /**
     * Sends network share command to all connected devices.
     */
    public void applyNetworkShare(boolean share) {
        // Refreshing first makes the targets match the routes registered right now; with NONE
        // neither case runs and nothing is sent.
        updateMode(); // update affected devices first
        switch (mode) {
            case ALL_WIRELESS: // share for all
                sendWirelessShare(share);
                break;
            case ONE_MORE_WIRED: // share for the one
                if (wiredAddress != null) {
                    AsyncSocketManager.getInstance().send(wiredAddress, new ShareNetworkWiredRequest(share));
                }
                break;
        }
    }

    /**
     * Here we need to override onBackPressed to determine when to go back to the first step in our
     * wizard depending on the current state.
     */
    @Override
    public void onBackPressed() {
        // While the password step is changing the access point SSID, back is ignored entirely.
        Fragment ftPassword = getSupportFragmentManager().findFragmentByTag(EnterPasswordFragment.TAG7);
        if (ftPassword != null && ((EnterPasswordFragment)ftPassword).isChangingApSsid()) {
            return;
        }
        // An empty back stack falls through to finishing with RESULT_CANCELED.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
                String name = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                // Leaving a finished-connection step needs confirmation, while any other step just
                // pops one entry.
                if (getResources().getString(SetupIndex.WIRED_CONNECTION_DONE.stringResId).equals(name)
                        || getResources().getString(SetupIndex.ADD_PRODUCT_DONE.stringResId).equals(name)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.cancel_connection)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentManager fm = getSupportFragmentManager();
                                    int entryCount = fm.getBackStackEntryCount();
                                    int i = 0;
                                    // Pops every entry but the bottom one, returning to the
                                    // product selection step added in onCreate; for example, 4
                                    // entries lead to 3 immediate pops.
                                    while (i < entryCount - 1) {
                                        fm.popBackStackImmediate();
                                        i++;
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
                    return;
                }
                getSupportFragmentManager().popBackStack();
                return;
            } else {
                // With only one entry left, ADD_PRODUCT_DONE asks first and then closes the
                // activity on OK; any other entry falls through and finishes at once.
                String name = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
                if (getResources().getString(SetupIndex.ADD_PRODUCT_DONE.stringResId).equals(name)) {
                    new AlertDialog.Builder(this)
                            .setMessage(R.string.cancel_connection)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    return;
                }
            }
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        // Runs only on first creation, because after recreation the fragment manager restores the
        // back stack itself and adding here again would stack a second product selection step.
        if (savedInstanceState == null) {
            // Computes mode and wiredAddress up front, so onStop has values even if
            // applyNetworkShare is never called.
            updateMode();
            ProductSelectFragment fragment = ProductSelectFragment.newInstance();
            Bundle args = new Bundle();
            // This flag reaches ProductSelectFragment through its arguments bundle.
            args.putBoolean("arg_adding_a_new_speaker", true);
            fragment.setArguments(args);
            // The first step goes on the back stack under the SELECT_PRODUCT name, so
            // onBackPressed sees a count of at least 1 while it is showing.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(getResources().getString(SetupIndex.SELECT_PRODUCT.stringResId))
                    .commit();
        }
    }

    @Override
    public void onDestroy() {
        DeviceUtils.clearTextLineCache();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // isFinishing separates leaving for good from merely being stopped, and in the latter case
        // sharing stays on. The mode last computed by updateMode is used here, not a fresh scan of
        // the routes.
        if (isFinishing()) {
            // Turn network sharing off again when leaving
            if (mode == ConnectionMode.ALL_WIRELESS) {
                sendWirelessShare(false);
            } else
            if (wiredAddress != null && mode == ConnectionMode.ONE_MORE_WIRED) {
                AsyncSocketManager.getInstance()
                        .send(wiredAddress, new ShareNetworkWiredRequest(false));
            }
        }
        super.onStop();
    }

}
