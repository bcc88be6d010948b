/*
 * Holds a single analytics Tracker for the whole application, built from R.xml.global_tracker on
 * first call.
 */
package fr.seldator.ebanking.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import fr.seldator.ebanking.R;

public class MaBanque extends Application {
    private Tracker mTracker;

    /**
     * The app's tracker, made on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
