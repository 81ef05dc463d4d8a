/*
 * Builds the settings screen as one scrolling column of cards and chip rows, each control writing
 * straight to Prefs when touched. The token is written only when Save is pressed. A language or
 * theme chip recreates the activity, so the whole screen is rebuilt from the new preferences. Each
 * reminder gets an on/off row and a time button, and both call ReminderScheduler.apply right after
 * storing the change. The voice row stores a muted flag.
 */
package com.cyvorix.app

import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast

/** Settings: the AI token, app language, colour theme, the three daily reminders and the voice. */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.sec_settings, NavSections.SETTINGS)
        val root = Ui.root(this)
        val lang = Prefs.appLang(this)

        val tokenCard = Ui.card(this, root)
        Ui.heading(this, tokenCard, getString(R.string.settings_token_head))
        // The field is prefilled with the stored token and masked as a password; edits stay in the
        // field until Save copies its text into Prefs.
        val token = Ui.field(this, tokenCard, getString(R.string.settings_token_label), "r8_…",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, Prefs.token(this))
        Ui.primaryButton(this, tokenCard, getString(R.string.common_save)) {
            Prefs.setToken(this, token.text.toString())
            Toast.makeText(this, R.string.settings_token_saved, Toast.LENGTH_SHORT).show()
        }

        // Language and theme apply through AppContext / BaseActivity when the screen is recreated.
        Ui.heading(this, root, getString(R.string.settings_lang_head))
        // The selected chip is the position of the stored language in I18n.LANGS, and a tap maps
        // the chip index back through the same list, so chip order and list order must stay the
        // same.
        Ui.chipRow(this, scrollRow(root), I18n.LANGS.map { I18n.langName(it) }, I18n.LANGS.indexOf(lang)) {
            Prefs.setAppLang(this, I18n.LANGS[it])
            recreate()
        }
        Ui.heading(this, root, getString(R.string.settings_theme_head))
        // Theme names are shown in Urdu only when the app language is "ur", otherwise in English;
        // the selected index comes from Themes.ids(), so it must list ids in the same order as
        // Themes.LIST.
        Ui.chipRow(this, scrollRow(root), Themes.LIST.map { if (lang == "ur") it.nameUr else it.nameEn },
            Themes.ids().indexOf(Prefs.themeId(this))) {
            Prefs.setThemeId(this, Themes.LIST[it].id)
            recreate()
        }

        Ui.heading(this, root, getString(R.string.settings_reminders_head))
        // One card per reminder in Reminders.ALL, each with its own on/off row and time button
        // bound to that reminder's key.
        for (which in Reminders.ALL) {
            val card = Ui.card(this, root)
            Ui.heading(this, card, I18n.str(lang, Reminders.titleKey(which)), 15.5f)
            // Chip 0 is "on" and chip 1 is "off"; the callback turns index 0 into true, so
            // reordering the labels would invert the stored flag.
            Ui.chipRow(this, card, listOf(getString(R.string.settings_on), getString(R.string.settings_off)),
                if (Prefs.reminderOn(this, which)) 0 else 1) {
                Prefs.setReminderOn(this, which, it == 0)
                // Scheduling runs after the preference is written, for the one reminder whose chip
                // was tapped.
                ReminderScheduler.apply(this, which)
            }
            // Declared before it is assigned because the button's own click lambda must refer to
            // it to update its label after a new time is picked.
            lateinit var time: Button
            time = Ui.outlineButton(this, card, timeText(which)) {
                // The dialog opens at the stored hour and minute, with the last argument false
                // asking for the 12-hour picker, matching the AM/PM text on the button.
                TimePickerDialog(this, { _, hour, minute ->
                    Prefs.setReminderTime(this, which, hour, minute)
                    ReminderScheduler.apply(this, which)
                    // The label is read back from Prefs rather than from the picked values, so it
                    // always shows what was stored.
                    time.text = timeText(which)
                }, Prefs.reminderHour(this, which), Prefs.reminderMinute(this, which), false).show()
            }
        }

        Ui.heading(this, root, getString(R.string.settings_voice_head))
        // Here index 0 means voice on and index 1 means muted, the reverse of the reminder rows: a
        // muted flag selects chip 1, and tapping chip 1 stores muted = true.
        Ui.chipRow(this, root, listOf(getString(R.string.settings_voice_on), getString(R.string.settings_voice_off)),
            if (Prefs.voiceMuted(this)) 1 else 0) { Prefs.setVoiceMuted(this, it == 1) }
    }

    /**
     * Formats the stored reminder time in 12-hour form with the localised AM/PM words; for example
     * 13:30 gives "1:30 PM".
     */
    private fun timeText(which: String): String = Reminders.formatTime(
        Prefs.reminderHour(this, which), Prefs.reminderMinute(this, which),
        getString(R.string.time_am), getString(R.string.time_pm),
    )

    /** A sideways-scrolling holder for a chip row too wide for the screen. */
    private fun scrollRow(parent: LinearLayout): LinearLayout {
        val holder = LinearLayout(this)
        // The holder sits inside a HorizontalScrollView that is added to the parent; callers add
        // chips to the returned holder, so it is the inner row that scrolls.
        parent.addView(HorizontalScrollView(this).apply { addView(holder) })
        return holder
    }
}
