package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lge.media.musicflow.onlineservice.embedded.iheartradio.IHRMessage;

/**
 * Create-station guide screen; it shows the create-radio guide text over the base list layout.
 */
public class IHRCreateStationFragment extends IHRBaseFragment {
    public static final String TAG = "IHRCreateStationFragment";

    public IHRCreateStationFragment() {
    }

    public static IHRCreateStationFragment newInstance() {
        IHRCreateStationFragment fragment = new IHRCreateStationFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view is cast to RelativeLayout, so the parent layout's root must stay a
        // RelativeLayout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        IHRMessage.showTextToListView(this, IHRMessage.MessageType.GuideCreateRadio, (RelativeLayout)view);
        return view;
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        getActivity().getSupportFragmentManager();
    }
}
