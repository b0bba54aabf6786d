/*
 * Picker whose taps go to selectOrReplayRoute, with the replay flag true only for source 1. After
 * a tap it also reveals the host activity's sliding panel. Tapping a disabled route leaves the
 * dialog open and changes nothing.
 */
package com.lge.media.musicflow.playback;

import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.route.MediaRouteService;

/**
 * Playback route picker. Unlike the base dialog, it passes even the selected route on to
 * selectOrReplayRoute.
 */
public class PlaybackRouteDialog extends SpeakerRouteDialog {

    public static PlaybackRouteDialog newInstance(int source) {
        PlaybackRouteDialog dialog = new PlaybackRouteDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_SOURCE, source);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MediaRouteItem routeItem = mMediaRoutesAdapter.getItem(position);
        MediaRouter.RouteInfo route = routeItem.route;
        if (route.isEnabled()) {
            MediaRouteService service = MediaBaseActivity.getMediaRouteService();
            if (service != null) {
                // routingEnabled is cleared on the service class before the call, so the change
                // takes effect before the route switch starts.
                MediaRouteService.routingEnabled = false;
                service.selectOrReplayRoute(route, mSource == 1);
                ((MediaBaseActivity)getActivity()).showSlidingUpPane();
            }
            dismiss();
        }
    }
}
