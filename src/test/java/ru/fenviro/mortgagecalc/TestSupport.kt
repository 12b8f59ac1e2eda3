/*
 * Helpers for Robolectric UI tests that drive the app the way a user would. Nearly every helper
 * calls idle() after acting, so that queued main-thread work such as layout and click handling has
 * run before the test reads the result. saveMortgage chains the other steps: it builds the add
 * screen, fills it with fillForm, optionally confirms a start date in the date picker, and presses
 * the add button. It then reads the saved row back from Realm by its name.
 */
package ru.fenviro.mortgagecalc

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_mortgage_add.*

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import java.util.Calendar

import ru.fenviro.mortgagecalc.model.MortgagesDB
import ru.fenviro.mortgagecalc.ui.activity.MortgageAddActivity
import ru.fenviro.mortgagecalc.ui.activity.MortgagePaymentsActivity

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Keeps only the digit characters of the shown text, so a formatted "17 216,51" becomes "1721651".
 */
fun TextView.digits() = text.filter { it.isDigit() }.toString()

/** Fills the new-mortgage form as a user types it: a cost of 1,200,000 and nothing paid first. */
fun MortgageAddActivity.fillForm(name: String, differentiated: Boolean = false, firstPay: String = "0") {
    txtMortgageName.setText(name)
    txtFlatCost.setText("1200000")
    txtFirstPay.setText(firstPay)
    txtPercents.setText("12")
    txtPeriod.setText("10")
    spinnerPeriod.setSelection(1)
    spinnerMortgageType.setSelection(if (differentiated) 1 else 0)
    idle()
}

/** Saves a mortgage through the form: 1,200,000 at 12 % for 10 years, first paid monthsAgo. */
fun saveMortgage(name: String, monthsAgo: Int = 0, differentiated: Boolean = false): MortgagesDB {
    // setup() runs the activity through create, start and resume, so its views exist before the
    // form is filled.
    val activity = Robolectric.buildActivity(MortgageAddActivity::class.java).setup().get()
    activity.fillForm(name, differentiated)
    if (monthsAgo > 0) {
        // Calendar.add clamps the day to the target month's length: three months back from 31 May
        // gives the last day of February.
        val start = Calendar.getInstance().apply { add(Calendar.MONTH, -monthsAgo) }
        // Calendar months count from 0, which is the convention updateDate expects, so the fields
        // pass through unchanged; this throws if the activity has no date dialog.
        activity.datePickerDialog!!.updateDate(start[Calendar.YEAR], start[Calendar.MONTH], start[Calendar.DAY_OF_MONTH])
        // Invokes the OK button's handler directly, as if the user had confirmed the date.
        activity.datePickerDialog!!.onClick(activity.datePickerDialog, DialogInterface.BUTTON_POSITIVE)
    }
    activity.btnAddMortgage.performClick()
    // Throws if nothing was saved; if several mortgages share the name, the earliest stored one is
    // returned.
    return Realm.getDefaultInstance().where(MortgagesDB::class.java).equalTo("name", name).findFirst()!!
}

fun scheduleIntent(mortgageId: String) =
    Intent().putExtra(MortgagePaymentsActivity.MORTGAGE_ID, mortgageId)

fun RecyclerView.holderAt(position: Int): RecyclerView.ViewHolder {
    // A RecyclerView only binds holders for laid-out positions, so it scrolls first and idles to
    // let layout run; the !! fails if the position is still unbound.
    scrollToPosition(position)
    idle()
    return findViewHolderForAdapterPosition(position)!!
}

/**
 * The cast fails unless the newest dialog is an androidx AlertDialog.
 */
fun confirmLatestDialog() {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
