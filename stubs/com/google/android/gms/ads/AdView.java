/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), which is not
 * served here. A plain empty View that can stand in layouts; it loads and shows no ad, so, like a
 * banner without an ad, it takes no height.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
    }

    /** Loads nothing: no ad is ever reported loaded or failed. */
    public void loadAd(AdRequest request) {
    }
}
