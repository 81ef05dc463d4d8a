package com.cyvorix.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires when an alarm goes off: posts the gentle local notification, then re-arms
 * that same reminder for its next occurrence (self-reschedule).
 */
class ReminderReceiver : BroadcastReceiver() {

    companion object {
        const val EXTRA_WHICH = "which"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // A receiver exception would crash the app for the user — never let it escape.
        runCatching {
            // A missing intent or extra falls back to the morning reminder, so a bare broadcast
            // still posts and re-arms morning.
            val which = intent?.getStringExtra(EXTRA_WHICH) ?: Reminders.MORNING
            val lang = Prefs.appLang(context)
            ReminderScheduler.ensureChannel(context)

            // Tap → open the app.
            val open = Intent(context, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            // Each reminder has its own request code, so the three tap PendingIntents stay
            // distinct. FLAG_UPDATE_CURRENT refreshes an existing one instead of creating another.
            val tap = PendingIntent.getActivity(
                context, Reminders.requestCode(which), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val title = I18n.str(lang, Reminders.titleKey(which))
            val body = I18n.str(lang, Reminders.bodyKey(which))
            val notification = Notification.Builder(context, Reminders.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()

            val nm = context.getSystemService(NotificationManager::class.java)
            try {
                // The id is fixed per reminder, so a new post replaces an unread one of the same
                // kind. A SecurityException is swallowed so re-arming below still runs.
                nm.notify(Reminders.requestCode(which), notification)
            } catch (e: SecurityException) {
            }

            // Re-arm the next occurrence (only posts again if this toggle is still ON).
            ReminderScheduler.apply(context, which)
        }
    }
}
