// Stand-in for Google Mobile Ads' RewardedVideoAdListener (ads are not served here).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    /** A shown video has earned its reward. */
    void onRewarded(RewardItem reward);

    /**
     * Never called here, unlike the SDK on a failed load.
     */
    void onRewardedVideoAdFailedToLoad(int errorCode);

    /** A video has loaded. */
    void onRewardedVideoAdLoaded();

    /** The other ad events; the stand-in does not report them. */
    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoCompleted();
}
