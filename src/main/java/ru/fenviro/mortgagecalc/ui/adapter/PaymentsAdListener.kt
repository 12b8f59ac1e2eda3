/*
 * Ad listener whose failure and load callbacks only pass through to the base AdListener behaviour.
 */
package ru.fenviro.mortgagecalc.ui.adapter

import com.google.android.gms.ads.AdListener

class PaymentsAdListener : AdListener() {
    override fun onAdFailedToLoad(errorCode: Int) {
        super.onAdFailedToLoad(errorCode)
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
    }
}
