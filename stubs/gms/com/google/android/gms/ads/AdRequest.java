/*
 * Stand-in for Google's ad request (com.google.android.gms.ads), which no registry serves. Only the
 * members that the app calls.
 */
package com.google.android.gms.ads;

/**
 * Device is ignored here; the real builder records it.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String device) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
