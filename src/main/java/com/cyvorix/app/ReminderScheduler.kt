package com.cyvorix.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * Schedules the three daily reminders with [AlarmManager] (inexact — no SCHEDULE_EXACT_ALARM
 * permission needed). A single [ReminderReceiver] serves all three; each alarm carries a tag
 * in its intent action so they're kept distinct.
 */
object ReminderScheduler {

    /** Create the notification channel. Safe to call repeatedly. */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only when absent. An existing channel keeps its settings, and its
        // name and description are not refreshed here.
        if (nm.getNotificationChannel(Reminders.CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                Reminders.CHANNEL_ID,
                ctx.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            ch.description = ctx.getString(R.string.notif_channel_desc)
            nm.createNotificationChannel(ch)
        }
    }

    /** The broadcast PendingIntent for one reminder (stable across set/cancel). */
    private fun pendingIntent(ctx: Context, which: String): PendingIntent {
        // The per-reminder action and request code keep the three PendingIntents distinct.
        // Rebuilding the same pair lets cancel() match what set() armed.
        val intent = Intent(ctx, ReminderReceiver::class.java)
            .setAction("com.cyvorix.app.REMIND_${which.uppercase()}")
            .putExtra(ReminderReceiver.EXTRA_WHICH, which)
        return PendingIntent.getBroadcast(
            ctx, Reminders.requestCode(which), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Arm (or cancel) one reminder from current prefs. */
    fun apply(ctx: Context, which: String) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = pendingIntent(ctx, which)
        if (!Prefs.reminderOn(ctx, which)) {
            // Turning the toggle off cancels any armed alarm. runCatching keeps a failed cancel
            // from escaping into the caller.
            runCatching { am.cancel(pi) }
            return
        }
        val hour = Prefs.reminderHour(ctx, which)
        val minute = Prefs.reminderMinute(ctx, which)
        // This is always strictly after now, so re-arming from the receiver right after firing
        // lands on the next day instead of firing again.
        val triggerAt = Reminders.nextTriggerMillis(System.currentTimeMillis(), hour, minute)
        try {
            // Inexact but Doze-tolerant; acceptable minute-level drift for a daily nudge.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        } catch (t: Throwable) {
            // Belt & suspenders — if the idle-allowed call ever throws, still queue a plain one.
            runCatching { am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi) }
        }
    }

    /** Arm all three from current prefs. */
    fun applyAll(ctx: Context) {
        // The channel is created before arming so it already exists before any alarm fires.
        ensureChannel(ctx)
        for (w in Reminders.ALL) apply(ctx, w)
    }
}
