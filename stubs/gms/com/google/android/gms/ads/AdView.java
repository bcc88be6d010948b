/*
 * Stand-in for Google's ad view (com.google.android.gms.ads), which no registry serves: a view that
 * takes a request and shows no ad. Only the members that the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing; the real view fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }

    /** No ad, no room taken. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
