/*
 * Reads and writes app settings in one private SharedPreferences file: the API token, the app
 * language, the theme, three reminder toggles with their times, and voice muting. Several values
 * are cleaned on both write and read: the token is trimmed, the language goes through
 * I18n.normalize and the theme id through Themes.byId. That way values stored earlier in another
 * form still come back usable. Writes use apply, which returns before the disk write finishes,
 * except in setThemeId.
 */
package com.cyvorix.app

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "cyvorix_prefs"
    private const val KEY_TOKEN = "replicate_token"
    private const val KEY_APP_LANG = "app_lang"
    private const val KEY_THEME = "theme_id"
    private const val KEY_VOICE_MUTED = "voice_muted"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun token(ctx: Context): String = (prefs(ctx).getString(KEY_TOKEN, "") ?: "").trim()

    fun setToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_TOKEN, token.trim()).apply()
    }

    fun appLang(ctx: Context): String =
        I18n.normalize(prefs(ctx).getString(KEY_APP_LANG, "en"))

    fun setAppLang(ctx: Context, code: String) {
        val norm = I18n.normalize(code)
        prefs(ctx).edit().putString(KEY_APP_LANG, norm).apply()
    }

    /** Resolve a possibly-stale stored theme id to a known palette id. Pure. */
    fun resolveThemeId(stored: String?): String = Themes.byId(stored).id

    fun themeId(ctx: Context): String =
        resolveThemeId(prefs(ctx).getString(KEY_THEME, Themes.DEFAULT_ID))

    fun setThemeId(ctx: Context, id: String) {
        // commit writes synchronously before returning, unlike the other setters. Storing
        // Themes.byId(id).id means the saved value is always the id of the palette byId returns,
        // not the raw argument.
        prefs(ctx).edit().putString(KEY_THEME, Themes.byId(id).id).commit()
    }

    fun theme(ctx: Context): Themes.Palette = Themes.byId(themeId(ctx))

    // ── Per-reminder toggles + custom times ────────────────────────────────
    private const val KEY_REM_MORNING = "rem_morning"
    private const val KEY_REM_MIDDAY = "rem_midday"
    private const val KEY_REM_EVENING = "rem_evening"

    fun reminderOn(ctx: Context, which: String): Boolean {
        // Any value other than MORNING or MIDDAY, including an unknown one, maps to the evening
        // key. A toggle that was never set reads as on.
        val key = when (which) {
            Reminders.MORNING -> KEY_REM_MORNING
            Reminders.MIDDAY -> KEY_REM_MIDDAY
            else -> KEY_REM_EVENING
        }
        return prefs(ctx).getBoolean(key, true)
    }

    fun setReminderOn(ctx: Context, which: String, on: Boolean) {
        // This mapping must stay the same as the one in reminderOn, or a toggle would be written
        // under one key and read from another.
        val key = when (which) {
            Reminders.MORNING -> KEY_REM_MORNING
            Reminders.MIDDAY -> KEY_REM_MIDDAY
            else -> KEY_REM_EVENING
        }
        prefs(ctx).edit().putBoolean(key, on).apply()
    }

    /** The reminder's hour — the user's custom time, defaulting per [Reminders.hourOf]. */
    fun reminderHour(ctx: Context, which: String): Int =
        prefs(ctx).getInt(Reminders.hourKey(which), Reminders.hourOf(which))

    fun reminderMinute(ctx: Context, which: String): Int =
        prefs(ctx).getInt(Reminders.minuteKey(which), Reminders.minuteOf(which))

    /**
     * Out-of-range values are clamped rather than rejected: hour 25 is stored as 23, and minute -5
     * as 0.
     */
    fun setReminderTime(ctx: Context, which: String, hour: Int, minute: Int) {
        prefs(ctx).edit()
            .putInt(Reminders.hourKey(which), hour.coerceIn(0, 23))
            .putInt(Reminders.minuteKey(which), minute.coerceIn(0, 59))
            .apply()
    }

    // ── App voice narration (default ON; users who don't want a talking app
    //     can mute it) ─────────────────────────────────────────────────────
    fun voiceMuted(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_VOICE_MUTED, false)

    fun setVoiceMuted(ctx: Context, muted: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_VOICE_MUTED, muted).apply()
    }
}
