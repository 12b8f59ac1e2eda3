/*
 * Realm record of an extra payment on a mortgage: a sum, a month and year, an optional new rate,
 * and a cutPeriod flag.
 */
package ru.fenviro.mortgagecalc.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class MortgageExtraDB: RealmObject() {
    @PrimaryKey
    var id: String = ""
    var mortgageId: String? = null
    var cutPeriod: Boolean = true
    var extraSumm: Double? = null
    var month: Int? = null
    var year: Int? = null
    var newPercent: Double? = null

    init {
        // Each new instance gets a random UUID as its key.
        id = UUID.randomUUID().toString()
        cutPeriod = true
    }
}
