/*
 * Base for Juke screens that show their content as swipeable tabs. onCreateView inflates the pager
 * layout and takes the TabLayout from the hosting MediaTabsActivity, so the host must be one.
 * Subclasses build a MediaPagerAdapter in initPagerAdapter, set mTabTitles and pass the adapter to
 * refreshPageAdapter, which attaches it and links the tabs. The tab count and titles both come
 * from mTabTitles, so it must be set before the adapter is attached.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.lge.media.musicflow.MediaTabsActivity;
import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeItem;

public abstract class JukeTabBaseFragment<DATA extends JukeItem> extends JukeBaseFragment<DATA> {
    protected ViewPager mViewPager;           
    protected TabLayout mTabs;    
    protected JukeTabBaseFragment<DATA>.MediaPagerAdapter mPagerAdapter;
    protected String[] mTabTitles;
    protected boolean mOnCreatedViewCalled = false;
    
    protected abstract void initPagerAdapter();
    
	/**
	 * Leaves getItem to subclasses; as an inner class it reads mTabTitles from the enclosing
	 * fragment.
	 */
	public abstract class MediaPagerAdapter extends FragmentStatePagerAdapter{

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTabTitles.length;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mOnCreatedViewCalled = true;

        final View rootview = inflater.inflate(R.layout.fragment_media_tabs, container, false);

        mTabs = ((MediaTabsActivity)getActivity()).getTabs();
    
        mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        
        // switch to fixed mode once laid out if all tabs fit in the available width
        mTabs.post(new Runnable() {

			@Override
			public void run() {
				// post delays the check until the tabs are attached; the listener then removes
				// itself, so the check runs on one layout pass only, using the older removal
				// method below API 16, where removeOnGlobalLayoutListener does not exist.
				mTabs.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								if (Build.VERSION.SDK_INT >= 16) {
									mTabs.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);
								} else {
									mTabs.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								}

								// The TabLayout's first child is the strip holding every tab, so
								// its width is the total width of the tabs; for example, a
								// 900-pixel strip in a 1080-pixel bar switches to fixed mode with
								// the tabs stretched to fill it.
								View firstTab = mTabs.getChildAt(0);
								if (firstTab.getMeasuredWidth() <= mTabs.getMeasuredWidth()) {
									mTabs.setTabMode(TabLayout.MODE_FIXED);
									mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
								}
							}
						});
			}
		});

        mViewPager = (ViewPager) rootview.findViewById(R.id.pager);

        return rootview;
    }
    
    protected void refreshPageAdapter(JukeTabBaseFragment<DATA>.MediaPagerAdapter adapter) {
        mPagerAdapter = adapter;
        
        // The adapter must be on the pager before setupWithViewPager, which builds the tabs from
        // the adapter's page titles.
        mTabs.setVisibility(View.VISIBLE);
        mViewPager.setAdapter(mPagerAdapter);
        mTabs.setupWithViewPager(mViewPager);
        mPagerAdapter.notifyDataSetChanged();
    }
}
