// Stand-in for Google Mobile Ads' InterstitialAd (see MobileAds.kt in this folder): never loaded.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null

    val isLoaded: Boolean
        get() = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
