/*
 * Robolectric tests of the payment reminder: setting it from the schedule screen, a fired alarm,
 * rescheduling after boot, and the rule that picks the alarm time. Reminder records are written
 * straight into the default Realm. ShadowAlarmManager exposes what was scheduled, and firing an
 * alarm delivers its broadcast. Most checks read the single scheduled alarm, so each step expects
 * exactly one alarm to exist.
 */
package ru.fenviro.mortgagecalc

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_alarm.*
import kotlinx.android.synthetic.main.activity_alarm_settings.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

import java.util.Calendar

import ru.fenviro.mortgagecalc.model.MortgageAlarmDB
import ru.fenviro.mortgagecalc.notification.Notification
import ru.fenviro.mortgagecalc.ui.activity.AlarmActivity
import ru.fenviro.mortgagecalc.ui.activity.MainActivity
import ru.fenviro.mortgagecalc.ui.activity.MortgagePaymentsActivity
import ru.fenviro.mortgagecalc.ui.activity.SetAlarmActivity
import ru.fenviro.mortgagecalc.utils.AlarmBootReceiver

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's AlarmManager. scheduledAlarms lists the alarms currently set, and
     * fireAlarm sends the broadcast of one of them.
     */
    private val alarms: ShadowAlarmManager = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * Writes the record in its own transaction and sets no alarm. Tests that need an alarm call
     * the scheduler or send the boot broadcast afterwards.
     */
    private fun saveReminder(mortgageId: String, day: Int, enabled: Boolean = true) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.insertOrUpdate(MortgageAlarmDB().also { it.mortgageId = mortgageId; it.day = day; it.enabled = enabled })
        realm.commitTransaction()
    }

    /**
     * single() fails the test when no alarm or more than one alarm is set, so every call also
     * checks that there is exactly one.
     */
    private fun alarmTime() = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }

    @Test
    fun reminderIsSetFromTheScheduleMenuAndShownByItsIcon() {
        val mortgage = saveMortgage("Квартира")
        val controller = Robolectric.buildActivity(MortgagePaymentsActivity::class.java, scheduleIntent(mortgage.id)).setup()
        idle()
        val schedule = controller.get()
        // The menu item with id action_map opens the reminder settings. The intent it starts is
        // then used to build SetAlarmActivity.
        shadowOf(schedule).clickMenuItem(R.id.action_map)
        val settings = Robolectric.buildActivity(SetAlarmActivity::class.java, shadowOf(schedule).nextStartedActivity).setup().get()
        idle()

        // Spinner positions start at day 1, so position 4 is day 5, as the asserts below check.
        settings.spinnerDay.setSelection(4)
        idle()
        // Flipping the switch alone saves the record and sets the alarm. The alarm falls on the
        // chosen day at hour 12.
        settings.switchAlarm.isChecked = true
        val saved = Realm.getDefaultInstance().where(MortgageAlarmDB::class.java).equalTo("mortgageId", mortgage.id).findFirst()!!
        assertTrue(saved.enabled)
        assertEquals(5, saved.day)
        assertEquals(5, alarmTime()[Calendar.DAY_OF_MONTH])
        assertEquals(12, alarmTime()[Calendar.HOUR_OF_DAY])

        // The menu icon is only refreshed on resume, so the activity is paused and resumed before
        // the icon is read.
        controller.pause().resume()
        assertEquals(R.drawable.ic_alarm_enabled, shadowOf(schedule.menu!!.getItem(0).icon).createdFromResId)
        settings.switchAlarm.isChecked = false
        assertFalse(Realm.getDefaultInstance().where(MortgageAlarmDB::class.java).findFirst()!!.enabled)
        controller.pause().resume()
        assertEquals(R.drawable.ic_alarm, shadowOf(schedule.menu!!.getItem(0).icon).createdFromResId)
    }

    @Test
    fun firedReminderNotifiesOpensThePaymentAndSetsTheNextAlarm() {
        val mortgage = saveMortgage("Квартира")
        saveReminder(mortgage.id, 10)
        Notification.instance.sheduleRepeatingNotification(context)
        // Firing the only alarm runs the receiver. It posts one notification and requests the next
        // alarm, so one alarm remains scheduled afterwards.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()

        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertTrue(shadowOf(notifications.single()).contentText.contains("Квартира"))
        assertEquals(1, alarms.scheduledAlarms.size)

        // savedIntent is the intent wrapped in the notification's PendingIntent, which is what a
        // tap would start.
        val opened = shadowOf(notifications.single().contentIntent).savedIntent
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, opened).setup().get()
        assertEquals("Квартира", alarm.txtMortgageName.text)
        // This is the same payment the schedule shows as 17216.51, displayed rounded to a whole
        // number.
        assertEquals("17217", alarm.txtMortgageSumm.digits())
        alarm.mainFrame.performClick()
        val next = shadowOf(alarm).nextStartedActivity
        assertEquals(MortgagePaymentsActivity::class.java.name, next.component!!.className)
        assertEquals(mortgage.id, next.getStringExtra(MortgagePaymentsActivity.MORTGAGE_ID))

        // AlarmActivity started without a mortgage id redirects to MainActivity and finishes
        // itself.
        val withoutId = Robolectric.buildActivity(AlarmActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(withoutId).nextStartedActivity.component!!.className)
        assertTrue(withoutId.isFinishing)
    }

    @Test
    fun alarmsAreSetAgainAfterARestart() {
        // The boot receiver must be enabled after the app's first start, or the boot broadcast
        // below would not reach it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            context.packageManager.getComponentEnabledSetting(ComponentName(context, AlarmBootReceiver::class.java)))

        saveReminder(saveMortgage("Квартира").id, 10)
        // Saving a reminder record alone sets no alarm. The alarm below can only come from the
        // boot broadcast.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(10, alarmTime()[Calendar.DAY_OF_MONTH])
    }

    @Test
    fun schedulingRule() {
        // A disabled reminder sets no alarm
        saveReminder("off", 1, enabled = false)
        Notification.instance.sheduleRepeatingNotification(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        val today = Calendar.getInstance()
        // A day already past this month moves to next month
        val passed = if (today[Calendar.DAY_OF_MONTH] > 1) today[Calendar.DAY_OF_MONTH] - 1 else 1
        saveReminder("past", passed)
        Notification.instance.sheduleRepeatingNotification(context)
        // Starting from day 1 before adding a month avoids overflow: on 31 January, adding a month
        // to the 31st would roll into March.
        val expected = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        // On the first of the month before noon, day 1 at 12:00 is still ahead, so the alarm stays
        // in this month. For example, at 10:00 on the 1st, next month is pushed back one month.
        if (today[Calendar.DAY_OF_MONTH] == 1 && today[Calendar.HOUR_OF_DAY] < 12) expected.add(Calendar.MONTH, -1)
        assertEquals(expected[Calendar.MONTH], alarmTime()[Calendar.MONTH])
        assertEquals(passed, alarmTime()[Calendar.DAY_OF_MONTH])
        // Whatever day is chosen, the alarm must be set in the future.
        assertTrue(alarmTime().timeInMillis > System.currentTimeMillis())

        // Day 31 falls on the last day of a shorter month
        saveReminder("past", 31)
        Notification.instance.sheduleRepeatingNotification(context)
        // The check uses the alarm month's own length. In April the day must be 30, and in a
        // 31-day month it must be 31.
        assertEquals(alarmTime().getActualMaximum(Calendar.DAY_OF_MONTH), alarmTime()[Calendar.DAY_OF_MONTH])
    }
}
