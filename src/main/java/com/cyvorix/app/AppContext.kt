package com.cyvorix.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Builds a configuration [Context] that uses the user's chosen app language
 * (falling back to English), independent of the system locale.
 */
object AppContext {

    fun wrap(base: Context): Context {
        val lang = try { Prefs.appLang(base) } catch (_: Exception) { "en" }
        val locale = I18n.localeFor(lang)
        // This also changes the process-wide default locale, so default-locale formatting
        // elsewhere follows the app language.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        // Layout direction follows the chosen locale, not the system one.
        config.setLayoutDirection(locale)
        return base.createConfigurationContext(config)
    }
}

/**
 * Resolves `Themes.byId(themeId).styleResName` to a real `@style/` resource id,
 * falling back to the Emerald theme when it doesn't exist.
 */
fun Context.themeStyleRes(themeId: String): Int {
    val name = Themes.byId(themeId).styleResName
    val id = resources.getIdentifier(name, "style", packageName)
    // getIdentifier returns 0 when no style has that name, so Emerald is the fallback.
    return if (id != 0) id else R.style.Theme_CyvoRix_Emerald
}
