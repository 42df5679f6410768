// Stand-in for Google Mobile Ads' RewardItem (ads are not served here): the reward a shown video grants.
package com.google.android.gms.ads.reward;

/**
 * Has no type or amount, unlike the SDK's RewardItem.
 */
public class RewardItem {
}
