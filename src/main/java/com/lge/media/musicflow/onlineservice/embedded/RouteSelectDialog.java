/*
 * Speaker chooser that reuses SpeakerRouteDialog's route list, selects the tapped route through
 * the shared MediaRouteService, and then notifies the listener given to show(manager, listener).
 */
package com.lge.media.musicflow.onlineservice.embedded;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.playback.SpeakerRouteDialog;
import com.lge.media.musicflow.route.MediaRouteService;

public class RouteSelectDialog extends SpeakerRouteDialog {
    public static final String TAG = RouteSelectDialog.class.getSimpleName();
    private RouteSelectListener mListener;

    public interface RouteSelectListener {
        void onRouteSelected();
    }

    public static RouteSelectDialog newInstance() {
        RouteSelectDialog dialog = new RouteSelectDialog();

        Bundle args = new Bundle();
        args.putInt("source", 1);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Taps on disabled routes are ignored and keep the dialog open; for an enabled route the
     * listener runs only if the route service exists, but the dialog closes either way.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaRouter.RouteInfo routeItem = this.mMediaRoutesAdapter.getItem(position).route;
        if (routeItem.isEnabled()) {
            MediaRouteService router = MediaBaseActivity.getMediaRouteService();
            if (router != null) {
                router.selectRoute(routeItem);
                if (mListener != null) {
                    mListener.onRouteSelected();
                }
            }
            dismiss();
        }
    }

    /**
     * newInstance sets no listener, so this overload is how a callback gets attached; TAG serves
     * as the fragment tag.
     */
    public void show(FragmentManager manager, RouteSelectListener listener) {
        mListener = listener;
        super.show(manager, TAG);
    }
}
