package ru.fenviro.mortgagecalc.utils

import io.realm.Realm

import java.util.Calendar

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

import ru.fenviro.mortgagecalc.model.MortgageExtraDB
import ru.fenviro.mortgagecalc.model.MortgagePayment
import ru.fenviro.mortgagecalc.model.MortgagesDB

class Utils private constructor() {
    private object Holder {
        val INSTANCE = Utils()
    }

    companion object {
        val instance: Utils by lazy {
            Holder.INSTANCE
        }
    }

    /**
     * The payment schedule of a mortgage: a year row before the first month and before each
     * January, one row a month until the debt is paid, with the extra payments of that month, then
     * one totals row. An unknown id gives an empty list.
     */
    fun getPayments(mortgageId: String): ArrayList<MortgagePayment> {
        val realm = Realm.getDefaultInstance()
        val mortgage = realm.where(MortgagesDB::class.java).equalTo("id", mortgageId).findFirst()
            ?: return ArrayList<MortgagePayment>().also { realm.close() }
        val extras = realm.where(MortgageExtraDB::class.java).equalTo("mortgageId", mortgageId).findAll()

        val payments = calculate(mortgage, extras)
        val totalPercents = payments.last().endTotalPercents
        // Economy of an extra payment: the interest the schedule would cost without it, the
        // others kept, less the interest it costs with all of them.
        for (payment in payments) {
            for (extra in payment.extraPayments) {
                extra.economy = calculate(mortgage, extras.filter { it.id != extra.extraPaymentId })
                    .last().endTotalPercents - totalPercents
            }
        }
        realm.close()
        return payments
    }

    private fun calculate(mortgage: MortgagesDB, extras: List<MortgageExtraDB>): ArrayList<MortgagePayment> {
        val loan = (mortgage.flatCost - mortgage.firstPay).toDouble()
        val rate = mortgage.mortgagePercents / 100 / 12
        val annuity = mortgage.mortgageAnnuity
        // The annuity payment, or the principal part of a differentiated one
        var regular = regularPayment(loan, rate, mortgage.mortgageMonths, annuity)
        var debt = loan
        var months = 0
        var totalPercents = 0.0
        var totalPayment = 0.0

        val date = Calendar.getInstance()
        date.timeInMillis = mortgage.startDate
        date.set(Calendar.DAY_OF_MONTH, 1)

        val payments = ArrayList<MortgagePayment>()
        while (debt >= 0.01) {
            val month = date[Calendar.MONTH]
            val year = date[Calendar.YEAR]
            if (months == 0 || month == Calendar.JANUARY) {
                payments.add(MortgagePayment().also {
                    it.empty = true
                    it.month = month
                    it.year = year
                })
            }

            val percent = debt * rate
            val payment = MortgagePayment()
            payment.month = month
            payment.year = year
            payment.mortgageSumm = debt
            payment.percentSumm = percent
            payment.total = debt + percent
            payment.mortgageEveryPayment = monthlyPayment(debt, percent, regular, annuity)
            debt -= payment.mortgageEveryPayment - percent
            months++
            totalPercents += percent
            totalPayment += payment.mortgageEveryPayment

            for (extra in extras) {
                if (extra.month != month || extra.year != year) continue
                val extraSumm = extra.extraSumm ?: 0.0
                // Reducing the payment keeps the last month where the schedule has it now: the
                // payment is computed again for the months the current one still needs to clear
                // the debt. Reducing the term keeps the payment.
                val monthsLeft = if (extra.cutPeriod) 0 else monthsToClear(debt, rate, regular, annuity)
                debt = max(debt - extraSumm, 0.0)
                totalPayment += extraSumm
                payment.extraPayments.add(MortgagePayment.MortgageExtraPayments().also {
                    it.extraPaymentId = extra.id
                    it.cutPeriod = extra.cutPeriod
                    it.extraSumm = extra.extraSumm
                    it.month = extra.month
                    it.year = extra.year
                })
                if (monthsLeft > 0) {
                    regular = regularPayment(debt, rate, monthsLeft, annuity)
                }
            }
            payments.add(payment)
            date.add(Calendar.MONTH, 1)
        }

        payments.add(MortgagePayment().also {
            it.endTotalMonth = months
            it.endTotalPercents = totalPercents
            it.endTotalDebt = loan
            it.endTotalPayment = totalPayment
        })
        return payments
    }

    /** The months that a regular payment needs to clear a debt, paid as the schedule pays it. */
    private fun monthsToClear(debt: Double, rate: Double, regular: Double, annuity: Boolean): Int {
        var left = debt
        var months = 0
        while (left >= 0.01) {
            val percent = left * rate
            left -= monthlyPayment(left, percent, regular, annuity) - percent
            months++
        }
        return months
    }

    /** A month's payment: the annuity, or the fixed part plus the interest, at most what is owed. */
    private fun monthlyPayment(debt: Double, percent: Double, regular: Double, annuity: Boolean): Double =
        min(if (annuity) regular else regular + percent, debt + percent)

    private fun regularPayment(debt: Double, rate: Double, months: Int, annuity: Boolean): Double =
        if (annuity) debt * rate * (1 + rate).pow(months) / ((1 + rate).pow(months) - 1) else debt / months
}
