package ru.fenviro.mortgagecalc.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class MortgagesDB: RealmObject() { // Объект Realm БД
    @PrimaryKey
    var id: String = ""
    var name: String = "" //Имя ипотеки
    var flatCost: Long = 0 // Стоимость квартиры
    var firstPay: Long = 0 // Перводначальный взнос
    var mortgagePercents: Double = 0.0 // Ставка процентов
    var mortgageMonths: Int = 0 // ипотека на ? месяцев
    var mortgageAnnuity: Boolean = false // false - Дифф. true - аннуитет
    var otherMortgages: Long = 0 // Прочие кредиты ежемесячно
    var startDate: Long = 0

    /**
     * Each instance gets a random UUID key. New mortgages default to annuity, replacing the false
     * default of mortgageAnnuity.
     */
    init {
        id = UUID.randomUUID().toString()
        name = ""
        mortgageAnnuity = true
    }
}
