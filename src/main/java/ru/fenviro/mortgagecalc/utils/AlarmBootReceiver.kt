package ru.fenviro.mortgagecalc.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import ru.fenviro.mortgagecalc.notification.Notification

/**
 * Android drops the alarms at a reboot: they are set again once the phone has started.
 */
class AlarmBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Notification.instance.sheduleRepeatingNotification(context)
        }
    }
}
