/*
 * A base activity for tabbed media screens that requests an overlaid action mode before setup and
 * inflates the tabs layout, with or without a navigation drawer as set by a TabsConfig annotation
 * on the concrete class. It keeps the TabLayout for subclasses.
 */
package com.lge.media.musicflow;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MediaTabsActivity extends MediaBaseActivity {
    protected TabLayout mTabs = null;
    protected MenuItem mSearchMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content is set up, so this comes before
        // super.onCreate.
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        super.onCreate(savedInstanceState);
        // Without a TabsConfig annotation, navigationDrawer is false.
        TabsConfig config = this.getClass().getAnnotation(TabsConfig.class);
        boolean withNavigationDrawer = config != null && config.navigationDrawer();
        setupMediaContentView(R.layout.activity_media_tabs, withNavigationDrawer, true);
        mTabs = (TabLayout) findViewById(R.id.tabs);

        setPanelSlidingListener();
    }

    /**
     * The empty body skips super, so nothing is saved to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
    @Override
    protected void showCollapsedToolbar() {
        // The collapsed toolbar is shown only when the tabs are missing or not visible.
        if (mTabs == null || mTabs.getVisibility() != View.VISIBLE) {
            super.showCollapsedToolbar();
        }
    }

    public MenuItem getSearchMenuItem() {
        return mSearchMenuItem;
    }

    public TabLayout getTabs() {
        return mTabs;
    }

    /**
     * Annotation for this Activity
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface TabsConfig {
        /**
         * Read with getAnnotation on the runtime class; because TabsConfig is not marked
         * Inherited, a subclass of an annotated activity gets the default unless it is annotated
         * too.
         */
        boolean navigationDrawer() default false;
    }
}
