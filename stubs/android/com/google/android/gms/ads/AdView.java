// Stand-in for Google Mobile Ads' AdView (ads are not served here): a plain placeholder banner that
// shows "Ad" once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
    }

    /**
     * The request is ignored and nothing is fetched, unlike the SDK's AdView.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
