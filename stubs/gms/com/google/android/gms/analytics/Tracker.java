/*
 * Stand-in for Google Analytics' tracker (com.google.android.gms.analytics): hits are dropped, as
 * no analytics service is reached. Only the members that the app calls.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    /**
     * Name ignored; the real tracker adds it to later hits.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
