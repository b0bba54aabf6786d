/*
 * Base for list screens whose items of type DATA live in mDataList, whose size is the item count.
 * A subclass that also implements PagedItemList gets a scroll listener that asks for more data as
 * the list nears its end.
 */
package com.lge.media.musicflow.onlineservice.embedded.rhapsody.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class RhapsodyItemFragment<DATA> extends RhapsodyBaseFragment {

	protected static final int MAX_ONCE_DATA_SIZE = 30;

	public interface PagedItemList {
		void requestNextPage();
	}

	protected ArrayList<DATA> mDataList = new ArrayList<>();
	protected boolean searchStopRequested = true;
	protected int mCurrentIndex = 0;

	@Override
	public int getItemCount() {
		return mDataList.size();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if(this instanceof PagedItemList) {
			final PagedItemList pagedFragment = (PagedItemList) this;
			// The cast needs the recycler view to use a LinearLayoutManager.
			final LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
			mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					// With 50 items, scrolling so that item 40 is the last one visible gives 40 +
					// 10 >= 50 and asks for a page. This repeats on every scroll event in that
					// range, so requestNextPage must tolerate repeated calls.
					if( layoutManager.findLastVisibleItemPosition() + 10 >= layoutManager.getItemCount() )  {// Request more data before arrive to last
						pagedFragment.requestNextPage();
					}
				}
			});
		}
		return v;
	}
}
