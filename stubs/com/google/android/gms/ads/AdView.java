/*
 * Stand-in for the Google Mobile Ads banner view (play-services-ads is not served): an ad service,
 * so not rebuilt. A plain View that layouts can hold; no ad ever loads into it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Holds no ad, so it takes no height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /** No ad service here: every request ends as "no fill". */
    public void loadAd(AdRequest request) {
        // The listener is called at once, inside loadAd, whereas the real SDK reports the result
        // later, after its request completes.
        if (adListener != null) {
            adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No ad service"));
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
