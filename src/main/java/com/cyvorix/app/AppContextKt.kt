@file:JvmName("AppContextKt")

package com.cyvorix.app

import android.content.Context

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
