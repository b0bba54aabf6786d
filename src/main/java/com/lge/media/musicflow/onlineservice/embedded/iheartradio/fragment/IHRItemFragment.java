/*
 * Base for list screens whose rows come from mDataList; the row count always equals its size.
 */
package com.lge.media.musicflow.onlineservice.embedded.iheartradio.fragment;

import java.util.ArrayList;

public abstract class IHRItemFragment<DATA> extends IHRBaseFragment {
    protected ArrayList<DATA> mDataList = new ArrayList<>();

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

}
