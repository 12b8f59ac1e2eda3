/*
 * Checks the payment schedule that Utils.instance.getPayments builds from a stored mortgage. Each
 * test inserts a fixed loan into Realm, plus any early repayments, and inspects the returned rows.
 * Year header rows carry empty = true, and one row per month follows. The final row holds the
 * endTotal fields. The expected figures are derived by hand from the standard annuity and
 * differentiated formulas.
 */
package ru.fenviro.mortgagecalc

import io.realm.Realm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.util.Calendar
import java.util.GregorianCalendar

import kotlin.math.pow

import ru.fenviro.mortgagecalc.model.MortgageExtraDB
import ru.fenviro.mortgagecalc.model.MortgagePayment
import ru.fenviro.mortgagecalc.model.MortgagesDB
import ru.fenviro.mortgagecalc.utils.Utils

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * getDefaultInstance throws unless a default configuration was set before this class is
     * constructed.
     */
    private val realm = Realm.getDefaultInstance()
    /**
     * The annuity formula P·r·(1+r)^n/((1+r)^n−1) with P = 1,200,000, r = 0.01 and n = 120:
     * 12,000·3.30039/2.30039 ≈ 17,216.51.
     */
    private val annuityPayment = 17216.51

    /** 1,200,000 at 12 % over 120 months, the first payment in November 2020. */
    private fun mortgage(annuity: Boolean = true, vararg extras: MortgageExtraDB): String {
        val mortgage = MortgagesDB().apply {
            // The loan is the cost minus the first payment: 1,500,000 − 300,000 = 1,200,000.
            flatCost = 1_500_000
            firstPay = 300_000
            mortgagePercents = 12.0
            mortgageMonths = 120
            mortgageAnnuity = annuity
            startDate = GregorianCalendar(2020, Calendar.NOVEMBER, 20).timeInMillis
        }
        // Realm rejects inserts outside a transaction; each extra gets the mortgage's id so that
        // getPayments can find it.
        realm.beginTransaction()
        realm.insert(mortgage)
        extras.forEach { it.mortgageId = mortgage.id; realm.insert(it) }
        realm.commitTransaction()
        return mortgage.id
    }

    /**
     * Dated November 2020, the first payment month, so it is applied to month row 0.
     */
    private fun extra(summ: Double, cutPeriod: Boolean) = MortgageExtraDB().apply {
        extraSumm = summ
        this.cutPeriod = cutPeriod
        month = Calendar.NOVEMBER
        year = 2020
    }

    /**
     * Drops the year rows and the trailing totals row: 11 year rows + 120 months + 1 total = 132
     * rows.
     */
    private fun List<MortgagePayment>.months() = filter { !it.empty }.dropLast(1)

    @Test
    fun annuityRowsYearRowsAndTotals() {
        val payments = Utils.instance.getPayments(mortgage())
        val months = payments.months()
        assertEquals(120, months.size)
        // A year row before the first month and before each January
        val years = payments.filter { it.empty }
        // The schedule runs from November 2020 to October 2030, which touches 11 calendar years.
        assertEquals((2020..2030).toList(), years.map { it.year })
        assertEquals(listOf(Calendar.NOVEMBER) + List(10) { Calendar.JANUARY }, years.map { it.month })
        assertTrue(payments[0].empty)
        assertEquals(Calendar.NOVEMBER, payments[1].month)
        // Row 0 is year 2020, rows 1–2 are November and December, row 3 is year 2021 and row 4 is
        // January 2021.
        assertTrue(payments[3].empty && payments[4].month == Calendar.JANUARY && payments[4].year == 2021)

        val first = months.first()
        assertEquals(1_200_000.0, first.mortgageSumm, 0.001)
        // Monthly interest is 12 %/12 = 1 % of the debt: 12,000; the total is the debt plus that
        // interest.
        assertEquals(12_000.0, first.percentSumm, 0.001)
        assertEquals(1_212_000.0, first.total, 0.001)
        assertEquals(annuityPayment, first.mortgageEveryPayment, 0.01)
        // The second month's debt is lower by the principal part: 17,216.51 − 12,000 = 5,216.51.
        assertEquals(1_200_000.0 - (annuityPayment - 12_000), months[1].mortgageSumm, 0.01)
        val last = months.last()
        assertEquals(Calendar.OCTOBER, last.month)
        assertEquals(2030, last.year)
        // The last month pays off whatever remains, so its payment equals its total.
        assertEquals(last.total, last.mortgageEveryPayment, 0.001)

        val total = payments.last()
        assertEquals(120, total.endTotalMonth)
        // 120·17,216.51 − 1,200,000 ≈ 865,981 of interest.
        assertEquals(865_981.0, total.endTotalPercents, 1.0)
        assertEquals(1_200_000.0, total.endTotalDebt, 0.001)
        assertEquals(annuityPayment * 120, total.endTotalPayment, 2.0)
    }

    @Test
    fun differentiatedPaysAFixedPrincipalPlusTheMonthsInterest() {
        val payments = Utils.instance.getPayments(mortgage(annuity = false))
        val months = payments.months()
        assertEquals(120, months.size)
        // The principal part is a fixed 1,200,000/120 = 10,000. Month 1 pays 10,000 + 12,000,
        // month 2 pays 10,000 + 11,900, and the last month pays 10,000 + 100.
        assertEquals(22_000.0, months[0].mortgageEveryPayment, 0.001)
        assertEquals(21_900.0, months[1].mortgageEveryPayment, 0.001)
        assertEquals(10_100.0, months.last().mortgageEveryPayment, 0.001)
        // The interest is 100·(120 + 119 + … + 1) = 100·7,260 = 726,000.
        assertEquals(726_000.0, payments.last().endTotalPercents, 0.01)
        assertEquals(1_926_000.0, payments.last().endTotalPayment, 0.01)
    }

    @Test
    fun extraPaymentCutsTheTermOrLowersThePaymentAndSavesInterest() {
        // The total interest without any extra, taken from the first test.
        val withoutExtra = 865_981.0

        val shorter = Utils.instance.getPayments(mortgage(true, extra(100_000.0, cutPeriod = true)))
        val shorterMonths = shorter.months()
        assertTrue(shorterMonths.size < 120)
        // Cutting the term keeps the original payment and shortens the schedule.
        assertEquals(annuityPayment, shorterMonths[1].mortgageEveryPayment, 0.01)
        val cut = shorterMonths[0].extraPayments.single()
        assertTrue(cut.cutPeriod)
        assertEquals(100_000.0, cut.extraSumm!!, 0.0)
        assertEquals(withoutExtra - shorter.last().endTotalPercents, cut.economy!!, 1.0)
        // The total paid is every monthly payment plus the one-off extra.
        assertEquals(shorter.last().endTotalPayment,
            shorterMonths.sumOf { it.mortgageEveryPayment } + 100_000.0, 0.01)

        val smaller = Utils.instance.getPayments(mortgage(true, extra(100_000.0, cutPeriod = false)))
        val smallerMonths = smaller.months()
        assertEquals(120, smallerMonths.size)
        // Debt after the first payment and the extra: 1,094,783.49, re-spread over the 119 months
        // that remain.
        val debt = 1_200_000.0 - (annuityPayment - 12_000) - 100_000
        val lowered = debt * 0.01 * 1.01.pow(119) / (1.01.pow(119) - 1)
        assertEquals(lowered, smallerMonths[1].mortgageEveryPayment, 0.01)
        assertEquals(lowered, smallerMonths.last().mortgageEveryPayment, 0.01)
        val reduce = smallerMonths[0].extraPayments.single()
        assertEquals(withoutExtra - smaller.last().endTotalPercents, reduce.economy!!, 1.0)
        // Lowering the payment saves less interest than shortening the term.
        assertTrue(reduce.economy!! < cut.economy!!)
    }

    @Test
    fun eachExtraPaymentsEconomyKeepsTheOthers() {
        val first = extra(100_000.0, cutPeriod = true)
        val second = extra(50_000.0, cutPeriod = true).apply { month = Calendar.DECEMBER }
        val both = Utils.instance.getPayments(mortgage(true, first, second))
        val onlyFirst = Utils.instance.getPayments(mortgage(true, extra(100_000.0, cutPeriod = true)))
        // Row 1 is December; its economy is measured against the schedule that already includes
        // November's extra.
        val economy = both.months()[1].extraPayments.single().economy!!
        assertEquals(onlyFirst.last().endTotalPercents - both.last().endTotalPercents, economy, 0.01)

        // A later "reduce the payment" extra keeps the last month that a "reduce the term" one brought forward
        val lower = extra(50_000.0, cutPeriod = false).apply { month = Calendar.DECEMBER }
        val cutThenLower = Utils.instance.getPayments(mortgage(true, extra(100_000.0, cutPeriod = true), lower))
        // The December payment-lowering extra leaves the shortened term from November unchanged.
        assertEquals(onlyFirst.months().size, cutThenLower.months().size)
        assertTrue(cutThenLower.months().take(2).all { it.extraPayments.single().economy!! > 0 })
    }

    @Test
    fun unknownMortgageHasNoPayments() {
        // An id with no stored mortgage yields no rows at all, not even a totals row.
        assertTrue(Utils.instance.getPayments("no such id").isEmpty())
    }
}
