/*
 * Tracks whether any MediaBaseActivity is in the resumed state: onCreate registers an
 * ActivityTracker whose counter rises on each resume and falls on each pause of such an activity,
 * and isInForeground reads that counter. isInForeground relies on onCreate having set the static
 * tracker first.
 */
package com.lge.media.musicflow;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

public class MediaApplication extends MultiDexApplication {

    private static ActivityTracker activityTracker;

    public static boolean isInForeground() {
        return activityTracker.hasResumedActivity();
    }

    @Override
    protected void attachBaseContext(Context base) {
        try {
            super.attachBaseContext(base);
        } catch (RuntimeException e) {
            // Failures while attaching the base context are ignored.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(activityTracker = new ActivityTracker());
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(activityTracker);
        super.onTerminate();
    }

    public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Switching between two MediaBaseActivity screens pauses the old one before resuming the
         * new one, so the count goes 1, 0, 1 and briefly reads as background in between.
         */
        private int resumedCount = 0;

        public boolean hasResumedActivity() {
            return resumedCount > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Other activity types are not counted, so a resumed non-media screen reads as
            // background.
            if (activity instanceof MediaBaseActivity) {
                resumedCount++;
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity instanceof MediaBaseActivity) {
                resumedCount--;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

}
