// Stand-in for Google Mobile Ads' AdRequest (see MobileAds.kt in this folder).
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}
