package com.cyvorix.app

import java.util.Calendar

/**
 * Pure helpers for the local wellness reminders — no Android types, so they're unit-testable.
 * Three daily, on-device notifications: morning, midday and evening.
 */
object Reminders {

    const val MORNING = "morning"
    const val MIDDAY = "midday"
    const val EVENING = "evening"
    val ALL = listOf(MORNING, MIDDAY, EVENING)

    /** Notification channel used by all three reminders. */
    const val CHANNEL_ID = "guardian_reminders"

    /** Default hour-of-day (24h) per reminder. */
    fun hourOf(which: String): Int = when (which) {
        // Defaults are 8:00, 13:00 and 20:30 (with minuteOf). Any tag outside ALL gets evening's
        // values.
        MORNING -> 8
        MIDDAY -> 13
        else -> 20
    }

    /** Default minute per reminder (evening is :30). */
    fun minuteOf(which: String): Int = if (which == EVENING) 30 else 0

    /** Prefs key holding the reminder's hour, e.g. `rem_morning_hour`. */
    fun hourKey(which: String): String = "rem_${which}_hour"
    /** Prefs key holding the reminder's minute, e.g. `rem_morning_minute`. */
    fun minuteKey(which: String): String = "rem_${which}_minute"

    /**
     * Format a stored hour/minute as a 12-hour clock, e.g. `8:00 AM`, `1:30 PM`.
     * Handles midnight (12 AM) and noon (12 PM); minutes zero-padded.
     */
    fun formatTime(hour: Int, minute: Int, am: String, pm: String): String {
        // The double modulo maps any input into range, e.g. hour -1 → 23 and minute 75 → 15.
        val h24 = ((hour % 24) + 24) % 24
        val m = ((minute % 60) + 60) % 60
        val h12 = when {
            h24 == 0 -> 12
            // Examples: 13 → 1 PM, 0 → 12 AM, 12 stays 12 PM.
            h24 > 12 -> h24 - 12
            else -> h24
        }
        val mm = if (m < 10) "0$m" else "$m"
        return "$h12:$mm ${if (h24 >= 12) pm else am}"
    }

    /** Stable, unique notification/request id per reminder. */
    fun requestCode(which: String): Int = when (which) {
        // Any tag outside ALL maps to 4103, the same id and code as evening.
        MORNING -> 4101
        MIDDAY -> 4102
        else -> 4103
    }

    /** String-resource key for the reminder title / body. */
    fun titleKey(which: String) = when (which) {
        MORNING -> "notif_morning_title"
        MIDDAY -> "notif_midday_title"
        else -> "notif_evening_title"
    }
    fun bodyKey(which: String) = when (which) {
        MORNING -> "notif_morning_body"
        MIDDAY -> "notif_midday_body"
        else -> "notif_evening_body"
    }

    /**
     * The next time after [nowMillis] the wall-clock hour:minute occurs, as epoch millis:
     * today if it's still ahead, otherwise tomorrow. Pure given [nowMillis] (uses the
     * default timezone) so it's testable on the JVM.
     */
    fun nextTriggerMillis(nowMillis: Long, hour: Int, minute: Int): Long {
        // Calendar.getInstance() uses the default timezone, so the result follows the device's
        // zone.
        val cal = Calendar.getInstance().apply {
            timeInMillis = nowMillis
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Using "<=" means a target equal to now moves to tomorrow. For example, now 20:30:00.000
        // with target 20:30 gives tomorrow 20:30. Adding a calendar day keeps the wall-clock time
        // across DST shifts, where 24h of millis would not.
        if (cal.timeInMillis <= nowMillis) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
}
