/*
 * Handles the broadcast of a monthly payment alarm that carries a mortgage id. It reads the
 * mortgage and its reminder record from the default Realm. Only when both exist and the reminder
 * is enabled does it post a notification whose tap opens AlarmActivity for that mortgage. The
 * Realm is closed before the next alarm is requested, and that request is made whether or not a
 * notification was posted.
 */
package ru.fenviro.mortgagecalc.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import io.realm.Realm

import ru.fenviro.mortgagecalc.R
import ru.fenviro.mortgagecalc.model.MortgageAlarmDB
import ru.fenviro.mortgagecalc.model.MortgagesDB
import ru.fenviro.mortgagecalc.notification.Notification
import ru.fenviro.mortgagecalc.ui.activity.AlarmActivity

/**
 * Receives the monthly payment alarm: reminds of the payment while the mortgage exists and its
 * reminder is on, then sets next month's alarm.
 */
class AlarmReceiver : BroadcastReceiver() {
    /**
     * All mortgages share this one channel. The notification id further down is what keeps their
     * reminders apart.
     */
    val CHANNEL_ID = "payments"

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the id returns here, so it also skips the rescheduling at the end of
        // the method.
        val mortgageId = intent.getStringExtra(AlarmActivity.MORTGAGE_ID) ?: return
        val realm = Realm.getDefaultInstance()
        val mortgage = realm.where(MortgagesDB::class.java).equalTo("id", mortgageId).findFirst()
        val alarm = realm.where(MortgageAlarmDB::class.java).equalTo("mortgageId", mortgageId).findFirst()
        // Turning the reminder off leaves the alarm already set, so the record is checked here.
        if (mortgage != null && alarm != null && alarm.enabled) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26. Creating one again with the same id does not add a
            // second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.alarm_title), NotificationManager.IMPORTANCE_DEFAULT))
            }
            val alarmIntent = Intent(context, AlarmActivity::class.java).apply {
                putExtra(AlarmActivity.MORTGAGE_ID, mortgageId)
            }
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.alarm_notification_text, mortgage.name))
                .setContentIntent(PendingIntent.getActivity(context, mortgageId.hashCode(), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build()
            // The id is the hash of the mortgage id, the same value as the PendingIntent request
            // code. A later reminder for the same mortgage therefore replaces its earlier
            // notification instead of stacking.
            notificationManager.notify(mortgageId.hashCode(), notification)
        }
        realm.close()

        Notification.instance.sheduleRepeatingNotification(context)
    }
}
