/*
 * Shows a non-cancelable "speaker updating" dialog whose OK button stays disabled while speakers
 * report update progress through AsyncSocketManager. onCreate registers one message callback for
 * the four update message types and a disconnect listener, then calls fetchAllProductInfo. The
 * overridden updateSpeakerList hook collects the addresses of registered speakers flagged for
 * update. Socket callbacks are moved onto the main thread. There, start and complete replies
 * toggle the button, while failed downloads and disconnects drop an address through removeSpeaker.
 * When no address is left, the shared isSpeakerBeingUpdated flag is cleared, a failure toast is
 * shown and the dialog is dismissed. onDestroy unregisters both listeners.
 */
package com.lge.media.musicflow.settings.updates.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.media.musicflow.MultiroomDialogFragment;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.RouteMessageType;
import com.lge.media.musicflow.route.model.ProductInfoResponse;
import com.lge.media.musicflow.route.model.UpdateCompleteResponse;
import com.lge.media.musicflow.route.model.UpdateDownResultResponse;
import com.lge.media.musicflow.route.model.UpdateStartResponse;
import com.lge.media.musicflow.settings.updates.query.UpdateVersionCheckAPI;
import com.lge.media.musicflow.widget.DialogQueue;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.UUID;

public class SpeakerUpdateDialog2 extends MultiroomDialogFragment {
    /**
     * The same array is passed to addMessageCallbacks and removeMessageCallbacks, so registration
     * and unregistration cover exactly the same types.
     */
    private static final RouteMessageType[] updateMessageTypes = new RouteMessageType[] {
        RouteMessageType.UPDATE_START,
        RouteMessageType.UPDATE_COMPLETE,
        RouteMessageType.UPDATE_START_REBOOT,
        RouteMessageType.UPDATE_DOWN_RESULT
    };

    /**
     * Speakers still counted as updating; updateSpeakerList keeps it free of duplicates, and
     * emptying it in removeSpeaker ends the dialog.
     */
    private ArrayList<InetSocketAddress> updatingAddresses = new ArrayList<>();
    /**
     * Captured in the first onStart, so it is null before then; every use checks for null.
     */
    private Button updateButton = null;
    /**
     * Makes onStart fetch and disable the button only once, so a later onStart does not disable a
     * button that a completion message has already enabled.
     */
    private boolean buttonDisabled = false;

    public static SpeakerUpdateDialog2 newInstance() {
        return new SpeakerUpdateDialog2();
    }

    /**
     * Counts a speaker as failed only while the global update flag is set and the button is still
     * disabled; once completion has enabled the button, disconnects are ignored. Example: the list
     * holds [A, B]; a failed download from A leaves [B]; then B disconnects, which leaves [], so
     * the flag is cleared, a toast is shown and the dialog closes.
     */
    private void removeSpeaker(InetSocketAddress address) {
        if (this.updatingAddresses == null) return;

        if (UpdateVersionCheckAPI.isSpeakerBeingUpdated) {
            // A ListIterator lets entries be removed during traversal without a
            // ConcurrentModificationException; every entry equal to the address is removed.
            ListIterator<InetSocketAddress> iterator = this.updatingAddresses.listIterator();
            while (iterator.hasNext()) {
                InetSocketAddress updatingAddress = iterator.next();
                if (address.equals(updatingAddress)
                        && this.updateButton != null && !this.updateButton.isEnabled()) {
                    iterator.remove();
                }
            }

            // This also fires if the list was empty to begin with and the flag is set.
            if (this.updatingAddresses.size() == 0) {
                UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                Toast.makeText(this.mActivityReference.get().getApplicationContext(),
                        R.string.update_failed, Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }
        }
    }

    private AsyncSocketManager.MessageCallback updateListener =
            new AsyncSocketManager.MessageCallback() {
        @Override
        public void onMessage(final InetSocketAddress address,
                final Object message) {
            // Replies that arrive after the activity is gone are dropped, because the work below
            // needs the activity to reach the UI thread.
            if (SpeakerUpdateDialog2.this.mActivityReference == null ||
                    SpeakerUpdateDialog2.this.mActivityReference.get() == null) {
                return;
            }
            // Runs on the UI thread because it touches the button and the shared address list.
            SpeakerUpdateDialog2.this.mActivityReference.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (message instanceof UpdateCompleteResponse) {
                        // Only a successful completion enables OK; a failed completion leaves the
                        // user unable to close the dialog through the button.
                        if (((UpdateCompleteResponse) message).getUpdateResult() &&
                                updateButton != null)
                            updateButton.setEnabled(true);
                    } else if (message instanceof UpdateStartResponse) {
                        // A rejected start re-enables the button and clears the global flag, so
                        // removeSpeaker will ignore later disconnects; an accepted start keeps the
                        // button disabled.
                        if (!((UpdateStartResponse) message).getResult()) {
                            if (updateButton != null)
                                updateButton.setEnabled(true);
                            UpdateVersionCheckAPI.isSpeakerBeingUpdated = false;
                        } else if (updateButton != null) {
                            updateButton.setEnabled(false);
                        }
                    } else if (message instanceof UpdateDownResultResponse &&
                            !((UpdateDownResultResponse) message).getResult()) {
                        // Only failed download results remove a speaker; successful ones are
                        // ignored here.
                        removeSpeaker(address);
                    }
                }
            });
        }
    };

    private AsyncSocketManager.DisconnectListener routeListener =
            new AsyncSocketManager.DisconnectListener() {
        @Override
        public void onDisconnected(final InetSocketAddress address) {
            if (SpeakerUpdateDialog2.this.mActivityReference == null ||
                    SpeakerUpdateDialog2.this.mActivityReference.get() == null) {
                return;
            }
            // Posts to the main looper so removeSpeaker runs on the same thread as the message
            // handling above.
            new Handler(SpeakerUpdateDialog2.this.mActivityReference.get().getMainLooper())
                    .post(new Runnable() {
                @Override
                public void run() {
                    SpeakerUpdateDialog2.this.removeSpeaker(address);
                }
            });
        }
    };

    @Override
    protected View createDialog(AlertDialog.Builder builder) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_common_layout, null);
        if (view != null)
            ((TextView) view.findViewById(R.id.dialog_body_text))
                    .setText(R.string.speaker_updating_description);

        // Removes the DialogQueue entry under the tag that show() registered, then reports result
        // code 52 to the target fragment; this requires the caller to have set a target fragment.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogQueue.removeByTag("updating_dialog");
                SpeakerUpdateDialog2.this.getTargetFragment().onActivityResult(
                        SpeakerUpdateDialog2.this.getTargetRequestCode(), 52, null);
            }
        });

        // Together with setCancelable in onStart, this keeps back presses and outside touches from
        // closing the dialog.
        builder.setCancelable(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AsyncSocketManager.getInstance().addMessageCallbacks(updateMessageTypes, this.updateListener);
        AsyncSocketManager.getInstance().addDisconnectListener(this.routeListener);

        // Keeps the fragment, its socket registrations and its address list across configuration
        // changes, so onCreate registers only once.
        setRetainInstance(true);

        fetchAllProductInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AsyncSocketManager.getInstance().removeMessageCallbacks(
                updateMessageTypes, this.updateListener);
        AsyncSocketManager.getInstance().removeDisconnectListener(this.routeListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog alertDialog = (AlertDialog) getDialog();
        // getDialog() can be null, for example when the fragment is not shown as a dialog.
        if (alertDialog != null) {
            alertDialog.setCancelable(false);

            if (!this.buttonDisabled) {
                this.updateButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                this.updateButton.setEnabled(false);
                this.buttonDisabled = true;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses whenever the fragment stops, so the dialog never reappears after
        // backgrounding; onDestroy then unregisters the listeners.
        dismissAllowingStateLoss();
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        // commitAllowingStateLoss avoids an exception when the dialog is shown after the state has
        // been saved. The DialogQueue entry is then either claimed from a pending one or enqueued
        // as already SHOWING with code 52.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();

        if(DialogQueue.claimPending("updating_dialog")) {
            DialogQueue.updateState("updating_dialog",
                DialogQueue.DialogEntry.DialogState.SHOWING);
        } else {
            DialogQueue.enqueue(
                new DialogQueue.DialogEntry(
                    "updating_dialog", 52,
                    DialogQueue.DialogEntry.DialogState.SHOWING));
        }
    }

    @Override
    protected synchronized void updateSpeakerList(UUID uuid,
                                                  InetSocketAddress address,
                                                  ProductInfoResponse productInfoResponse) {
        // Only successful replies from registered speakers whose product info has the update flag
        // set are counted.
        if (productInfoResponse.isResultOk() && productInfoResponse.isRegistered() &&
                productInfoResponse.getProductInfo().update) {
            boolean found = false;
            // Linear search by InetSocketAddress.equals, so replies A, A, B give the list [A, B].
            Iterator<InetSocketAddress> iterator = this.updatingAddresses.iterator();
            while(true) {
                if (!iterator.hasNext()) break;

                InetSocketAddress addr = iterator.next();
                if (addr.equals(address)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                this.updatingAddresses.add(address);
        }
    }
}
