/*
 * Robolectric tests of the mortgage list and the add form, with all state kept in the default
 * Realm. A test saves records, starts MainActivity, and reads the bound rows of recyclerMortgages.
 * The form checks cover validation errors, the payment preview for both mortgage types, the card's
 * fade animation and the saved fields. Deleting is confirmed through a dialog before the store and
 * the list are checked.
 */
package ru.fenviro.mortgagecalc

import android.os.Looper
import android.view.View
import android.widget.TextView

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_mortgage_add.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

import java.time.Duration

import ru.fenviro.mortgagecalc.model.MortgageExtraDB
import ru.fenviro.mortgagecalc.model.MortgagesDB
import ru.fenviro.mortgagecalc.ui.activity.MainActivity
import ru.fenviro.mortgagecalc.ui.activity.MortgageAddActivity

@RunWith(RobolectricTestRunner::class)
class MainScreensTest {

    /**
     * The looper is idled after setup so the adapter has bound its rows before any view holder is
     * looked up.
     */
    private fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * The !! fails the test when no view holder is bound at that position, for example when the
     * row is off screen.
     */
    private fun MainActivity.rowText(position: Int, id: Int) =
        recyclerMortgages.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    private fun MainActivity.assertEmptyRowShown() {
        // An empty store gives one placeholder row rather than zero items.
        assertEquals(1, recyclerMortgages.adapter!!.itemCount)
        assertEquals(getString(R.string.empty_mortgages),
            (recyclerMortgages.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
    }

    @Test
    fun startListsSavedMortgagesOrTheEmptyRow() {
        startMain().assertEmptyRowShown()

        saveMortgage("Квартира")
        val main = startMain()
        assertEquals("Квартира", main.rowText(0, R.id.txtMortgageName))
        assertEquals("1200000", main.recyclerMortgages.findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<TextView>(R.id.txtFlatCost).digits())
    }

    @Test
    fun addingAMortgageShowsThePreviewChecksTheFormAndSavesTheChosenType() {
        val form = Robolectric.buildActivity(MortgageAddActivity::class.java).setup().get()
        // The first payment of 1,300,000 exceeds the 1,200,000 price used below, so the form
        // reports it along with the missing name.
        form.fillForm("", firstPay = "1300000")
        form.txtOtherpayments.setText("5000")
        // Both errors are set by a single click, and the form stays open.
        form.btnAddMortgage.performClick()
        assertEquals(form.getString(R.string.error_need_name), form.inputMortgageName.error)
        assertEquals(form.getString(R.string.error_first_pay), form.inputFirstPay.error)
        assertFalse(form.isFinishing)

        // Annuity: 1,200,000 at 1 % a month over 120 months
        form.txtFirstPay.setText("0")
        assertEquals(View.VISIBLE, form.cardPayments.visibility)
        // 1,200,000 × 0.01 × 1.01^120 / (1.01^120 − 1) ≈ 12,000 × 3.3004 / 2.3004 ≈ 17,216.51,
        // compared digit by digit.
        assertEquals("1721651", form.txtEveryMonthPayment.digits())
        assertEquals("40136", form.txtNeedSalary.digits())
        // Made valid again while the card fades out: the card stays shown
        ShadowChoreographer.setPaused(true)
        form.txtPercents.setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        form.txtPercents.setText("12")
        ShadowChoreographer.setPaused(false)
        // One second is enough for any pending animation to finish before the visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, form.cardPayments.visibility)

        // Differentiated: the first month is 10,000 of the loan plus 12,000 of interest
        form.spinnerMortgageType.setSelection(1)
        idle()
        // The preview shows the first month, the largest differentiated payment, as 22,000.00.
        assertEquals("2200000", form.txtEveryMonthPayment.digits())
        assertEquals("49898", form.txtNeedSalary.digits())

        form.txtMortgageName.setText("Дом")
        form.btnAddMortgage.performClick()
        assertTrue(form.isFinishing)
        val saved = Realm.getDefaultInstance().where(MortgagesDB::class.java).findFirst()!!
        assertEquals("Дом", saved.name)
        assertFalse(saved.mortgageAnnuity)
        assertEquals(120, saved.mortgageMonths)
        // The other payments field is stored as a Long in otherMortgages.
        assertEquals(5000L, saved.otherMortgages)

        val main = startMain()
        assertEquals("Дом", main.rowText(0, R.id.txtMortgageName))
        assertEquals(form.getString(R.string.to_rub_month_mask, java.text.DecimalFormat("#,###.00").format(22000.0)),
            main.rowText(0, R.id.txtEveryMonthPay))
    }

    @Test
    fun deletingAMortgageRemovesItAndItsExtraPayments() {
        val mortgage = saveMortgage("Квартира")
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // Month 0 is January in Calendar numbering. The year puts the extra payment well inside
        // the schedule.
        realm.insert(MortgageExtraDB().apply { mortgageId = mortgage.id; extraSumm = 1000.0; month = 0; year = 2030 })
        realm.commitTransaction()

        val main = startMain()
        main.recyclerMortgages.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.imgDelete).performClick()
        // Nothing is deleted until the dialog is confirmed.
        confirmLatestDialog()

        assertNull(realm.where(MortgagesDB::class.java).findFirst())
        // The mortgage's extra payments are removed together with it.
        assertNull(realm.where(MortgageExtraDB::class.java).findFirst())
        // The list is refreshed on the looper, so the looper must run before the placeholder row
        // can be seen.
        idle()
        main.assertEmptyRowShown()
    }
}
