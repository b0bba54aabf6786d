/*
 * Route picker that reuses the SpeakerRouteDialog list and changes only the tap handling. Taps are
 * dropped while a playlist transfer runs or fewer devices are known than expected. When leaving
 * the default route, the saved last route id is cleared before the session moves to the tapped
 * route.
 */
package com.lge.media.musicflow.playback;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lge.media.musicflow.MediaBaseActivity;
import com.lge.media.musicflow.route.MediaRouteService;

public class GroupRouteDialog extends SpeakerRouteDialog {
    public static GroupRouteDialog newInstance(int source) {
        GroupRouteDialog dialog = new GroupRouteDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_SOURCE, source);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, with an expected route count of 3 and only 2 devices found, a tap returns
        // here and the dialog stays open until the third device appears.
        if (MediaRouteService.isPlaylistTransferring() || MediaRouteService.getExpectedRouteCount() > MediaRouteService.getDevices().size()) {
            // Clicks are ignored until the service is ready to switch routes.
            return;
        }

        MediaRouteItem routeItem = mMediaRoutesAdapter.getItem(position);

        if (routeItem.isSelected() || !routeItem.route.isEnabled()) {
            return;
        }

        MediaRouteService service = MediaBaseActivity.getMediaRouteService();
        if (service != null) {
            // mSelectedRoute is the route that was selected when the dialog was created, so this
            // checks whether playback is moving off the local default route.
            if (mSelectedRoute.isDefault()) {
                MediaRouteService.clearLastRouteId();
            }

            service.selectRouteAndSession(routeItem.route);
        }

        // The dialog is dismissed even when the service is null, as long as the tap got past both
        // checks.
        dismiss();
    }
}
