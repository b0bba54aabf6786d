/*
 * Offers two values for the group compress setting. A tap on the auto_compress_layout row sends
 * GroupCompressSet(0) to the speaker address through AsyncSocketManager. A tap on the
 * none_compress_layout row sends GroupCompressSet(1). Either tap then pops the back stack to leave
 * the screen. onCreate reads the address and current value from the arguments before onCreateView
 * builds the click handlers that use them.
 */
package com.lge.media.musicflow.settings.speaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.route.AsyncSocketManager;
import com.lge.media.musicflow.route.model.GroupCompressSet;
import com.lge.media.musicflow.settings.BaseSettingsFragment;

import java.net.InetSocketAddress;

public class GroupCompressFragment extends BaseSettingsFragment {
    /**
     * The current value passed to newInstance; Bundle.getInt returns 0 if the key is missing.
     */
    private int groupCompress = 0;
    /**
     * Target of both requests; read from the "selected_address" argument in onCreate.
     */
    private InetSocketAddress address;

    public static GroupCompressFragment newInstance(int groupCompress , InetSocketAddress address) {
        GroupCompressFragment fragment = new GroupCompressFragment();
        Bundle args = new Bundle();
        args.putInt("group_compress", groupCompress);
        args.putSerializable("selected_address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.group_compress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupCompress = getArguments().getInt("group_compress");
        address = (InetSocketAddress) getArguments().getSerializable("selected_address");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_compress_layout, container, false);

        LinearLayout autoCompressLayout = (LinearLayout) rootView.findViewById(R.id.auto_compress_layout);
        autoCompressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The screen is left right after the call; nothing here waits for a reply from the
                // speaker.
                AsyncSocketManager.getInstance().send(address, new GroupCompressSet(0));
                getFragmentManager().popBackStack();
            }
        });

        LinearLayout noneCompressLayout = (LinearLayout) rootView.findViewById(R.id.none_compress_layout);
        noneCompressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AsyncSocketManager.getInstance().send(address, new GroupCompressSet(1));
                getFragmentManager().popBackStack();
            }
        });

        setActionBarTitle(getTitle());
        return rootView;
    }

}
