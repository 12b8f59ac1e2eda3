/*
 * Sets one monthly reminder alarm for each enabled mortgage alarm stored in Realm, timed for noon
 * on its payment day. The day is clamped to the month's length and moved to the next month once
 * that time has passed. Each alarm broadcasts to AlarmReceiver with the mortgage id. The
 * AlarmManager call is chosen by platform version. After every alarm is set, the boot receiver is
 * enabled. The class is a singleton reached through instance.
 */
package ru.fenviro.mortgagecalc.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import io.realm.Realm

import java.util.Calendar

import ru.fenviro.mortgagecalc.model.MortgageAlarmDB
import ru.fenviro.mortgagecalc.ui.activity.AlarmActivity
import ru.fenviro.mortgagecalc.utils.AlarmBootReceiver
import ru.fenviro.mortgagecalc.utils.AlarmReceiver

class Notification private constructor() {
    private object Holder {
        val INSTANCE = Notification()
    }

    // Instantiating the Singleton class with lazy loading
    companion object {
        /**
         * The private constructor leaves this property as the way to get the object, and the lazy
         * delegate builds Holder's single instance on first access.
         */
        val instance: Notification by lazy {
            Holder.INSTANCE
        }
    }

    val ALARM_TYPE_RTC = 1

    fun sheduleRepeatingNotification(context: Context) {
        var alarmRealm = Realm.getDefaultInstance()

        // Only enabled records are read. They are live Realm objects, so every field must be read
        // before the Realm is closed below.
        val alarmList = alarmRealm.where(MortgageAlarmDB::class.java).equalTo("enabled", true).findAll()

        if (alarmList != null)
        for (i in alarmList) {
            val calendarAlarm = Calendar.getInstance()

            // Clamp the payment day to the last day of shorter months
            if (calendarAlarm.getActualMaximum(Calendar.DATE) < i.day)
                calendarAlarm.set(
                    Calendar.DATE,
                    calendarAlarm.getActualMaximum(Calendar.DATE)
                )
            else
                calendarAlarm.set(Calendar.DATE, i.day)

            // The reminder fires at noon, local time, on the computed date.
            calendarAlarm.set(Calendar.HOUR_OF_DAY, 12)
            calendarAlarm.set(Calendar.MINUTE, 0)
            calendarAlarm.set(Calendar.SECOND, 0)

            val currentTimeMillis = System.currentTimeMillis()
            // If noon on this month's payment day has already passed, the alarm moves to the next
            // month. For example, day 15 checked on the 20th fires on the 15th of next month, and
            // day 31 checked on the afternoon of 30 April fires on 31 May.
            if (currentTimeMillis > calendarAlarm.timeInMillis) {
                calendarAlarm.add(Calendar.MONTH, 1)
                // Adding a month keeps a day that was already clamped, so the day is set again
                // from i.day. For example, day 31 clamped to 28 February becomes 28 March after
                // the add, then 31 March here.
                if (calendarAlarm.getActualMaximum(Calendar.DAY_OF_MONTH) < i.day) {
                    calendarAlarm.set(
                        Calendar.DATE,
                        calendarAlarm.getActualMaximum(Calendar.DATE)
                    )
                } else
                    calendarAlarm.set(Calendar.DATE, i.day)
            }

            val alarmIntent = Intent(context, AlarmReceiver::class.java).apply {
                putExtra(AlarmActivity.MORTGAGE_ID, i.mortgageId)
            }

            var pendingFlag = 0
            if (i.enabled)
                pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT
            else
                pendingFlag = PendingIntent.FLAG_CANCEL_CURRENT

            // The request code comes from the mortgage id, so scheduling again for the same
            // mortgage reuses the same PendingIntent. Setting an alarm with it replaces the
            // earlier alarm instead of adding a second one.
            var reminder_pending_intent = PendingIntent.getBroadcast(
                context,
                i.mortgageId.hashCode(),
                alarmIntent,
                pendingFlag
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // Before KitKat, set is exact. From KitKat, setExact keeps the time exact. From M,
            // setExactAndAllowWhileIdle also fires during Doze.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    calendarAlarm.timeInMillis,
                    reminder_pending_intent
                )
            else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT
            )
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    calendarAlarm.timeInMillis,
                    reminder_pending_intent
                )
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendarAlarm.timeInMillis,
                    reminder_pending_intent
                )

        }
        // The Realm is closed only after the loop, because the loop reads fields of the live
        // records.
        alarmRealm.close()

        val bootReceiverComponentName = ComponentName(context, AlarmBootReceiver::class.java)
        // Enables the boot receiver, so the alarms are set again after a reboot. DONT_KILL_APP
        // keeps the running process alive through the state change.
        context.packageManager.setComponentEnabledSetting(
            bootReceiverComponentName,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
    }
}
