// Stand-in for Google Analytics.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics' EasyTracker. It tracks nothing.
 */
public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return sInstance;
    }

    /**
     * Empty here, while Google Analytics' EasyTracker starts tracking the activity on this call.
     */
    public void activityStart(android.app.Activity activity) {
    }

    public void activityStop(android.app.Activity activity) {
    }
}
