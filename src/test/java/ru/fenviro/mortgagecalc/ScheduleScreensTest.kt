/*
 * Robolectric tests of the payment schedule: opening it from the list, the pinned year row,
 * jumping to either end, and adding or deleting extra payments. Mortgages are saved a number of
 * months in the past, so this month falls inside the schedule. The helpers locate this month and
 * the next one in the adapter's items while skipping year rows. Extra payments are entered through
 * AddExtraPaymentActivity, and the schedule is resumed to recompute from Realm.
 */
package ru.fenviro.mortgagecalc

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_add_extrapayment.*
import kotlinx.android.synthetic.main.activity_main.recyclerMortgages
import kotlinx.android.synthetic.main.activity_mortgage_payments.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.util.Calendar
import java.util.Locale

import ru.fenviro.mortgagecalc.model.MortgageExtraDB
import ru.fenviro.mortgagecalc.ui.activity.AddExtraPaymentActivity
import ru.fenviro.mortgagecalc.ui.activity.MainActivity
import ru.fenviro.mortgagecalc.ui.activity.MortgagePaymentsActivity
import ru.fenviro.mortgagecalc.ui.adapter.PaymentsListAdapter

/**
 * Native graphics mode makes list.draw paint real pixels, and the pinned-header check reads those
 * pixels back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// In Russian, the app's language, the amount field groups digits with a space
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
class ScheduleScreensTest {
    /**
     * The current date is captured once per test instance, because JUnit builds a new instance for
     * each test.
     */
    private val now = Calendar.getInstance()

    private fun MortgagePaymentsActivity.items() = (recyclerPayments.adapter as PaymentsListAdapter).items

    /**
     * Empty items are year rows and are skipped. The result is −1 when the schedule has no row for
     * this month.
     */
    private fun MortgagePaymentsActivity.thisMonthPosition() =
        items().indexOfFirst { !it.empty && it.year == now[Calendar.YEAR] && it.month == now[Calendar.MONTH] }

    /**
     * The first month row after this month. A year row between December and January is passed
     * over.
     */
    private fun MortgagePaymentsActivity.nextMonth() = items().drop(thisMonthPosition() + 1).first { !it.empty }

    private fun openSchedule(monthsAgo: Int) =
        Robolectric.buildActivity(MortgagePaymentsActivity::class.java, scheduleIntent(saveMortgage("Квартира", monthsAgo).id)).setup()

    /**
     * Each call starts a fresh AddExtraPaymentActivity from the intent the button launched. Type 1
     * saves cutPeriod as true, as the check at the end of the save test shows.
     */
    private fun addExtraPayment(schedule: MortgagePaymentsActivity, type: Int, summ: String): AddExtraPaymentActivity {
        schedule.btnAddExtraPayment.performClick()
        val extra = Robolectric.buildActivity(AddExtraPaymentActivity::class.java,
            shadowOf(schedule).nextStartedActivity).setup().get()
        extra.spinnerExtraPaymentType.setSelection(type)
        extra.txtSummValue.setText(summ)
        extra.btnAddMortgage.performClick()
        return extra
    }

    @Test
    fun scheduleOpensFromTheListScrollsToThisMonthPinsTheYearAndJumpsToTheEnd() {
        val mortgage = saveMortgage("Квартира", monthsAgo = 30)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.recyclerMortgages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(mortgage.id, opened.getStringExtra(MortgagePaymentsActivity.MORTGAGE_ID))
        val schedule = Robolectric.buildActivity(MortgagePaymentsActivity::class.java, opened).setup().get()
        idle()

        val list = schedule.recyclerPayments
        val layout = list.layoutManager as LinearLayoutManager
        val position = schedule.thisMonthPosition()
        // Opening the schedule scrolls it so that this month's row is visible.
        assertTrue(position in layout.findFirstVisibleItemPosition()..layout.findLastVisibleItemPosition())

        val start = Calendar.getInstance().apply { add(Calendar.MONTH, -30) }
        // Row 0 is the year row of the first month, 30 months ago.
        assertEquals(start[Calendar.YEAR].toString(), list.holderAt(0).itemView.findViewById<TextView>(R.id.txtYear).text)
        val row = list.holderAt(position).itemView
        assertEquals("1721651", row.findViewById<TextView>(R.id.txtEveryMonthPayment).digits())
        // A month without extra payments hides its nested list.
        assertEquals(View.GONE, row.findViewById<View>(R.id.recyclerExtraPayments).visibility)

        // A month row at the top: the year row is drawn over it
        layout.scrollToPositionWithOffset(position, 0)
        idle()
        assertFalse((list.adapter as PaymentsListAdapter).isHeader(layout.findFirstVisibleItemPosition()))
        val picture = Bitmap.createBitmap(list.width, list.height, Bitmap.Config.ARGB_8888)
        list.draw(Canvas(picture))
        assertEquals(ContextCompat.getColor(schedule, R.color.colorPrimary), picture.getPixel(list.width / 2, 2))

        // The button toggles between the two ends and swaps its icon: the first click goes to the
        // totals row, the second back to row 0.
        schedule.btnGoDown.performClick()
        idle()
        assertEquals(list.adapter!!.itemCount - 1, layout.findLastVisibleItemPosition())
        assertEquals(R.drawable.ic_move_up, shadowOf(schedule.btnGoDown.drawable).createdFromResId)
        val total = list.holderAt(list.adapter!!.itemCount - 1).itemView
        // Without extra payments the schedule keeps all 120 months.
        assertTrue(total.findViewById<TextView>(R.id.txtMonthPayments).text.contains("120"))
        schedule.btnGoDown.performClick()
        idle()
        assertEquals(0, layout.findFirstVisibleItemPosition())
        assertEquals(R.drawable.ic_move_down, shadowOf(schedule.btnGoDown.drawable).createdFromResId)
    }

    @Test
    fun extraPaymentIsCheckedSavedAndShownInItsMonth() {
        val controller = openSchedule(monthsAgo = 12)
        val schedule = controller.get()
        // total is the next month's debt plus interest, the largest allowed extra payment.
        val nextTotal = schedule.nextMonth().total

        val zero = addExtraPayment(schedule, 1, "0")
        assertEquals(zero.getString(R.string.add_extra_payment_error_summ), zero.inputSummLayout.error)
        // One above the cap is rejected, and the error shows the cap itself.
        val tooMuch = addExtraPayment(schedule, 1, (nextTotal + 1).toLong().toString())
        assertEquals(tooMuch.getString(R.string.add_extra_payment_error_max, java.text.DecimalFormat("#,###.00").format(nextTotal)),
            tooMuch.inputSummLayout.error)
        assertFalse(tooMuch.isFinishing)
        val picked = addExtraPayment(schedule, 0, "")
        // The schedule started 12 months ago and runs 120 months, so about 108 remain. A date 20
        // years ahead falls past its last month, which raises the date error.
        picked.datePickerDialog!!.updateDate(now[Calendar.YEAR] + 20, 0, 1)
        picked.datePickerDialog!!.onClick(picked.datePickerDialog, DialogInterface.BUTTON_POSITIVE)
        picked.txtSummValue.setText("1000")
        picked.btnAddMortgage.performClick()
        assertEquals(picked.getString(R.string.add_extra_payment_error_date), picked.inputExtraPayDate.error)

        // In English the field groups digits with a comma, which is no decimal point
        Locale.setDefault(Locale.US)
        val saved = addExtraPayment(schedule, 1, "100000")
        assertTrue(saved.isFinishing)
        val extra = Realm.getDefaultInstance().where(MortgageExtraDB::class.java).findFirst()!!
        assertTrue(extra.cutPeriod)
        assertEquals(100_000.0, extra.extraSumm!!, 0.0)

        // Resuming reloads the schedule from Realm, which makes the new extra payment show up.
        controller.pause().resume()
        idle()
        val extras = schedule.recyclerPayments.holderAt(schedule.thisMonthPosition()).itemView
            .findViewById<RecyclerView>(R.id.recyclerExtraPayments)
        assertEquals(View.VISIBLE, extras.visibility)
        val extraRow = extras.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(schedule.getString(R.string.extra_payment_type_reduce_date),
            extraRow.findViewById<TextView>(R.id.txtExtraPaymentType).text)
        // 100,000.00 compared digit by digit.
        assertEquals("10000000", extraRow.findViewById<TextView>(R.id.txtExtraPaymentValue).digits())
        // The economy is the interest the schedule would cost without this payment minus the
        // interest it costs with it, so it is positive when the payment lowers the debt.
        val economy = schedule.items()[schedule.thisMonthPosition()].extraPayments.single().economy!!
        assertTrue(economy > 0)
        assertEquals(schedule.getString(R.string.extra_payment_economy, java.text.DecimalFormat("#,###.00").format(economy)),
            extraRow.findViewById<TextView>(R.id.txtExtraPaymentEconomy).text)
        // A term-cutting payment ends the schedule before month 120.
        assertTrue(schedule.items().last().endTotalMonth < 120)
    }

    @Test
    fun deletingAnExtraPaymentComputesTheScheduleWithoutIt() {
        val controller = openSchedule(monthsAgo = 12)
        val schedule = controller.get()
        // Type 0 keeps the term and lowers the later payments instead.
        addExtraPayment(schedule, 0, "100000")
        controller.pause().resume()
        idle()

        val row = schedule.recyclerPayments.holderAt(schedule.thisMonthPosition()).itemView
        row.findViewById<RecyclerView>(R.id.recyclerExtraPayments).findViewHolderForAdapterPosition(0)!!
            .itemView.findViewById<View>(R.id.btnDeleteExtraPayment).performClick()
        confirmLatestDialog()

        assertNull(Realm.getDefaultInstance().where(MortgageExtraDB::class.java).findFirst())
        // Resuming after the deletion leaves no row with extra payments.
        assertTrue(schedule.items().all { it.extraPayments.isEmpty() })
        // Without the extra payment, the next month returns to the plain annuity of 17,216.51,
        // within a tolerance of 0.01.
        assertEquals(17216.51, schedule.nextMonth().mortgageEveryPayment, 0.01)
    }
}
