/*
 * Tests the settings screen end to end under Robolectric. Each control is tapped by its visible
 * label, and the result is read back through Prefs, through the alarms the shadow AlarmManager
 * holds, and through a newly built activity for language and theme. The second test calls
 * ReminderReceiver directly and checks both the notification it posts and the alarm it arms for
 * the next day.
 */
package com.cyvorix.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    /** The alarms armed for [which] (Robolectric keeps one alarm list per context). */
    private fun armed(ctx: Context, which: String) = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == "com.cyvorix.app.REMIND_${which.uppercase()}" }

    @Test
    fun settingsChangeTokenRemindersVoiceThemeAndLanguage() {
        val screen = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Arms the default reminders first. The morning reminder is on by default, so exactly one
        // morning alarm exists.
        ReminderScheduler.applyAll(screen)
        assertEquals(1, armed(screen, "morning").size)

        (TestScreens.find(screen.window.decorView, "Your AI service token")!!.let { label ->
            val parent = label.parent as android.view.ViewGroup
            // The token input is the view placed right after its label in the same parent.
            parent.getChildAt(parent.indexOfChild(label) + 1) as EditText
        }).setText(" r8_secret ")
        TestScreens.click(screen, "Save")
        assertEquals("r8_secret", Prefs.token(screen))

        // Taps the first view reading Off in layout order. The assertion shows that this turns the
        // morning reminder off and cancels its alarm.
        TestScreens.click(screen, "Off")
        assertTrue(armed(screen, "morning").isEmpty())

        TestScreens.click(screen, "1:00 PM")
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // The picker is set and then confirmed through its positive button, as a user would do it.
        // idle then runs the work the confirmation posted.
        picker.updateTime(7, 45)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestScreens.idle()
        assertTrue("7:45 AM" in TestScreens.texts(screen))
        // The midday alarm is read back in local time, so 7:45 means hour 7 and minute 45 on the
        // 24-hour clock.
        val at = Calendar.getInstance().apply { timeInMillis = armed(screen, "midday").single().triggerAtTime }
        assertEquals(listOf(7, 45), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        TestScreens.click(screen, "Muted")
        assertTrue(Prefs.voiceMuted(screen))

        TestScreens.click(screen, "Ocean Blue")
        assertEquals("ocean", Prefs.themeId(screen))
        TestScreens.click(screen, "Urdu")
        assertEquals("ur", Prefs.appLang(screen))
        // A new activity is built so the saved language and theme take effect. The Urdu screen
        // must lay out right to left, flip the back arrow and paint the header in the Ocean Blue
        // primary colour.
        val urdu = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.LAYOUT_DIRECTION_RTL, urdu.window.decorView.layoutDirection)
        assertEquals("→", urdu.findViewById<Button>(R.id.btnBack).text.toString())
        assertTrue("سمندری نیلا" in TestScreens.texts(urdu))
        assertEquals(Themes.byId("ocean").primary, (urdu.findViewById<View>(R.id.headerBand).background as android.graphics.drawable.ColorDrawable).color)
    }

    @Test
    fun firedReminderPostsItsNotificationAndArmsTheNextDay() {
        ReminderReceiver().onReceive(TestScreens.app, Intent().putExtra(ReminderReceiver.EXTRA_WHICH, Reminders.EVENING))
        val posted = shadowOf(TestScreens.app.getSystemService(NotificationManager::class.java)).getNotification(Reminders.requestCode(Reminders.EVENING))
        assertEquals("Evening check-in", shadowOf(posted).contentTitle)
        val next = armed(TestScreens.app, Reminders.EVENING).single().triggerAtTime
        assertTrue(next > System.currentTimeMillis())
        // The evening reminder is set for 20:00 local time, and its next alarm lies in the future.
        assertEquals(20, Calendar.getInstance().apply { timeInMillis = next }.get(Calendar.HOUR_OF_DAY))
    }
}
