/*
 * Base activity that applies the stored theme before creation and recreates itself on resume if
 * the theme id changed after creation; subclasses also get RTL back-arrow flipping and header
 * tinting.
 */
package com.cyvorix.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.ComponentActivity

open class BaseActivity : ComponentActivity() {

    /**
     * Theme id recorded at creation; it stays null if reading the theme failed, which turns off
     * the resume check.
     */
    private var createdThemeId: String? = null

    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(AppContext.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must run before super.onCreate so the style reaches the views; any failure is
        // swallowed and the default theme stays.
        runCatching {
            setTheme(themeStyleRes(Prefs.themeId(this)))   // tema stili context'e uygulanır
            createdThemeId = Prefs.theme(this).id
        }
        super.onCreate(savedInstanceState)
    }

    // Ekran açıkken tema değiştiyse aktivite yeni temayla yeniden oluşturulur.
    override fun onResume() {
        super.onResume()
        try {
            val previous = createdThemeId
            val current = Prefs.theme(this).id
            // Example: created with "dark" and resumed after switching to "light", the activity
            // recreates; a null previous never recreates.
            if (previous != null && current != previous) {
                createdThemeId = current
                recreate()
            }
        } catch (_: Throwable) {}
    }

    fun fixBackArrow() {
        // RTL dillerde "←" metinli geri düğmesi "→" olarak çevrilir.
        if (!I18n.isRtl(Prefs.appLang(this))) return
        findViewById<Button>(R.id.btnBack)?.let { b ->
            if (b.text.toString() == "←") b.text = "→"
        }
    }

    protected fun directionFor(lang: String): Int =
        if (I18n.isRtl(lang)) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR

    // Üst bant temanın ana rengine boyanır.
    fun applyThemeChrome() {
        val theme = Prefs.theme(this)
        findViewById<View?>(R.id.headerBand)?.setBackgroundColor(theme.primary)
    }

}
