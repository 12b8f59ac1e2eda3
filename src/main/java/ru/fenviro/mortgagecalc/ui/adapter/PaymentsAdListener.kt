package ru.fenviro.mortgagecalc.ui.adapter

import com.google.android.gms.ads.AdListener

/**
 * Both overrides only call super, so the behaviour matches AdListener's.
 */
class PaymentsAdListener : AdListener() {
    override fun onAdFailedToLoad(p0: Int) {
        super.onAdFailedToLoad(p0)
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
    }
}
