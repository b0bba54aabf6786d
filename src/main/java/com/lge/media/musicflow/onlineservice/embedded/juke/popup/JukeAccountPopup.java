/*
 * Shows a single alert dialog at a time, telling the user either that no account was found or that
 * a premium subscription is missing or has expired. It works through one lazily created shared
 * instance. A showing flag is set as soon as a show method accepts the call and is cleared on
 * dismiss or on OK, so a second request is dropped while a dialog is pending. Two weakly held
 * listeners are notified when OK is pressed and then released, so each registration fires at most
 * once. Dialogs are built inside the activity's runOnUiThread, so the show methods can be called
 * off the UI thread.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke.popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;

import java.lang.ref.WeakReference;

public class JukeAccountPopup {
    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile JukeAccountPopup instance = null;

    /**
     * Weak references keep this long-lived singleton from holding a listener in memory. A listener
     * that has already been collected is skipped without error.
     */
    private WeakReference<PopupListener> mDefaultPopupListener;
    private WeakReference<PopupListener> mSearchPopupListener;
    /**
     * True from the moment a show method accepts a call until the dialog is dismissed or OK is
     * pressed. Both show methods read it to drop overlapping requests.
     */
    private boolean isShowing = false;

    private JukeAccountPopup() {
    }

    /**
     * The outer null check avoids taking the lock once the instance exists. The inner check stops
     * two threads that both saw null from creating two instances.
     */
    public static JukeAccountPopup getInstance() {
        if (instance == null) {
            synchronized (JukeAccountPopup.class) {
                if (instance == null) {
                    instance = new JukeAccountPopup();
                }
            }
        }
        return instance;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Replaces any earlier default listener. It is notified once on OK and then cleared, so it
     * must be set again for a later dialog.
     */
    public void setJukeDefaultPopupListener(PopupListener listener) {
        mDefaultPopupListener = new WeakReference<PopupListener>(listener);
    }

    public void setJukeSearchPopupListener(PopupListener listener) {
        mSearchPopupListener = new WeakReference<PopupListener>(listener);
    }

    /**
     * Returns at once if a dialog is already pending or the activity is null. The flag is set here
     * on the calling thread, before the posted runnable runs, so a second call made in between is
     * rejected too.
     */
    public void showNoUserDialog(Activity activity) {
        if (isShowing || activity == null) return;
        isShowing = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.juke_msg_no_user_found));
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowing = false;
                    }
                });
                // The search listener is notified before the default listener. Each reference is
                // cleared and nulled after its call, so a later dialog notifies only listeners
                // registered again. A reference whose target was already collected is left in
                // place, uncalled.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShowing = false;
                        if (mSearchPopupListener != null && mSearchPopupListener.get() != null) {
                            mSearchPopupListener.get().onPopupClose();
                            mSearchPopupListener.clear();
                            mSearchPopupListener = null;
                        }

                        if (mDefaultPopupListener != null && mDefaultPopupListener.get() != null) {
                            mDefaultPopupListener.get().onPopupClose();
                            mDefaultPopupListener.clear();
                            mDefaultPopupListener = null;
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Unlike showNoUserDialog, this method does not check the activity for null.
     */
    public void showSubscriptionDialog(final Activity activity) {
        if (isShowing) return;
        isShowing = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Not cancelable, so back or an outside touch cannot close it. The OK button is
                // the way out, and it notifies the listeners.
                builder.setCancelable(false);
                // A null or empty expiry date selects the not-subscribed message. Any non-empty
                // value selects the expired message.
                if (TextUtils.isEmpty(JukeAccountManager.getInstance().getExpiryDate())) {
                    builder.setMessage(activity.getString(R.string.juke_msg_not_premium_subscription_user));
                } else {
                    builder.setMessage(activity.getString(R.string.juke_msg_premium_subscription_expired));
                }

                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        isShowing = false;
                    }
                });
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isShowing = false;
                        if (mSearchPopupListener != null && mSearchPopupListener.get() != null) {
                            mSearchPopupListener.get().onPopupClose();
                            mSearchPopupListener.clear();
                            mSearchPopupListener = null;
                        }

                        if (mDefaultPopupListener != null && mDefaultPopupListener.get() != null) {
                            mDefaultPopupListener.get().onPopupClose();
                            mDefaultPopupListener.clear();
                            mDefaultPopupListener = null;
                        }
                    }
                }).show();
            }
        });
    }

    /**
     * Called when the user presses OK on either dialog.
     */
    public interface PopupListener {
        void onPopupClose();
    }
}
