// Stand-in for Google Mobile Ads' AdListener (see MobileAds.kt in this folder).
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}
}
