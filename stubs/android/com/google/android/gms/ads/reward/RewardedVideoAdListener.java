// Stand-in for Google Mobile Ads' RewardedVideoAdListener (ads are not served here), with the names the app overrides.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    /** A shown video has earned its reward. */
    void onRewarded(RewardItem reward);

    void onRewardedVideoAdFailedToLoad(int errorCode);

    /** A video has loaded. */
    void e();

    /** The other ad events; the stand-in does not report them. */
    void f();

    void g();

    void d();

    void b();

    void c();
}
