/*
 * Realm record of one reminder per mortgage, keyed by the mortgage id, with a day number and an
 * on/off flag.
 */
package ru.fenviro.mortgagecalc.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MortgageAlarmDB: RealmObject() { // Объект Realm БД
    @PrimaryKey
    open var mortgageId: String? = null
    open var day = 1
    open var enabled: Boolean = false
}
