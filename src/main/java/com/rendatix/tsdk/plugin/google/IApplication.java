/*
 * Lets the host Application supply its shared analytics Tracker and GoogleAnalytics instance to
 * this plugin.
 */
package com.rendatix.tsdk.plugin.google;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public interface IApplication {
    // retrieve the shared Tracker
    Tracker getTracker();
    GoogleAnalytics getAnalytics();
}
