/*
 * Shows a screen for creating a radio station that holds only guide text. The view comes from the
 * base fragment, and IHRMessage fills it with the create-radio guide message. newInstance sets no
 * arguments, so this screen needs no Bundle.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRMessage;

public class IHRCreateStationFragment extends IHRBaseFragment {
    public static final String TAG = "IHRCreateStationFragment";

    public IHRCreateStationFragment() {
    }

    public static IHRCreateStationFragment newInstance() {
        return new IHRCreateStationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The guide text replaces the first child of the base view's root.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        IHRMessage.showTextToListView(this, IHRMessage.MessageType.GuideCreateRadio, (ViewGroup) view);
        return view;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        getActivity().getSupportFragmentManager();
    }
}
