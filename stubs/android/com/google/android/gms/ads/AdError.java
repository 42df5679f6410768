// Stand-in for Google Mobile Ads' AdError (ads are not served here).
package com.google.android.gms.ads;

/**
 * Carries no code or message, unlike the SDK's AdError.
 */
public class AdError {
}
