// Stand-in for Google Mobile Ads (com.google.android.gms.ads), an ad service that is not served
// here: the members the app calls, and no ad is ever loaded or shown.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, appId: String) {}
}
