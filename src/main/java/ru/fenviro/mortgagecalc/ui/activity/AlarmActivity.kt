/*
 * Opened with a mortgage id in its extras, it shows that mortgage's name and the scheduled payment
 * for the current month and year. Tapping the screen opens the payments screen for that mortgage.
 * With no extras or no id, it goes straight to MainActivity. In both paths an interstitial ad is
 * requested and shown before navigating, but only if it has already finished loading.
 */
package ru.fenviro.mortgagecalc.ui.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds

import io.realm.Realm

import java.text.DecimalFormat
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_alarm.*

import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgagesDB
import ru.fenviro.mortgagecalc.utils.Utils

class AlarmActivity : AppCompatActivity() {

    companion object {
        val MORTGAGE_ID = "MORTGAGE_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
        val mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.loadAd(AdRequest.Builder().build())

        intent.extras?.let {
            it.getString(MORTGAGE_ID, null)?.let { mortgageId ->
                val realm = Realm.getDefaultInstance()
                // If no mortgage has this id, the texts keep their layout defaults, but the tap
                // handler is still set.
                realm.where(MortgagesDB::class.java).equalTo("id", mortgageId).findFirst()?.let { mortgage ->
                    txtMortgageName.text = mortgage.name
                    var mortgageEveryPayment = 0.0
                    val calendar = Calendar.getInstance()
                    // The last payment that matches the current month and year wins; if none
                    // matches, 0 is shown.
                    Utils.instance.getPayments(mortgageId).forEach { payment ->
                        if (payment.month == calendar.get(Calendar.MONTH) &&
                                payment.year == calendar.get(Calendar.YEAR)) {
                            mortgageEveryPayment = payment.mortgageEveryPayment
                        }
                    }
                    txtMortgageSumm.text = getString(R.string.rub_mask,
                            DecimalFormat("#,###").format(mortgageEveryPayment))
                }
                // The name is copied into the view before this close, so the managed object is not
                // read afterwards.
                realm.close()

                mainFrame.setOnClickListener {
                    val paymentsActivity = Intent(this, MortgagePaymentsActivity::class.java)
                    paymentsActivity.putExtra(MortgagePaymentsActivity.MORTGAGE_ID, mortgageId)
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    }
                    startActivity(paymentsActivity)
                    finish()
                }
                // Returning here skips the fallback jump to MainActivity.
                return
            }
        }
        // This check comes right after loadAd, so the ad is shown only if it has already loaded by
        // this point.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        }
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
