/*
 * Stand-in for Google's ad view (play-services-ads), which no registry here serves. It only lets
 * the app inflate the view and ask for an ad; it shows no ad and reaches no ad service.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads nothing, unlike the real AdView.
     */
    public void loadAd(AdRequest request) {
    }
}
