// Stand-in for Google Mobile Ads' LoadAdError (ads are not served here).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
