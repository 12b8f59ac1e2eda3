/*
 * Plain in-memory row of a payment schedule, not stored in Realm. It holds one month's total,
 * interest part, remaining debt and regular payment, plus end totals and a list of extra payments.
 */
package ru.fenviro.mortgagecalc.model

import java.util.ArrayList

class MortgagePayment {
    var empty: Boolean = false
    var total: Double = 0.0 // Итого (тело кредита + проценты)
    var month: Int = 0 // Месяц
    var year: Int = 0
    var percentSumm: Double = 0.0
    var mortgageSumm: Double = 0.0 // Остаток долга
    var mortgageEveryPayment: Double = 0.0 // ежемесячный платеж
    var endTotalDebt: Double = 0.0
    var endTotalPayment: Double = 0.0
    var endTotalPercents: Double = 0.0
    var endTotalMonth: Int = 0
    var extraPayments = ArrayList<MortgageExtraPayments>()

    /**
     * Copy of an extra payment for the schedule, whose economy stays null until a caller sets it.
     */
    class MortgageExtraPayments {
        var extraPaymentId: String = ""
        var cutPeriod: Boolean = true
        var extraSumm: Double? = null
        var month: Int? = null
        var year: Int? = null
        var economy: Double? = null
    }
}
