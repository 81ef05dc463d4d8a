/*
 * Checks the coach screen end to end: a question is sent to a local AI server that answers from
 * the day's numbers, the reply is shown and read aloud, and once the voice is muted a new reply is
 * shown but not spoken. A second test shows the no-token message when no token is stored.
 */
package com.cyvorix.app

import android.widget.EditText
import com.cyvorix.stubs.AiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class CoachScreenTest {

    /**
     * Types into the EditText that follows the "Ask the coach" label, then presses "Ask".
     */
    private fun ask(screen: CoachActivity, question: String) {
        val label = TestScreens.find(screen.window.decorView, "Ask the coach")!!
        val parent = label.parent as android.view.ViewGroup
        (parent.getChildAt(parent.indexOfChild(label) + 1) as EditText).setText(question)
        TestScreens.click(screen, "Ask")
    }

    /**
     * The last text handed to the latest TextToSpeech instance, or null when none was made.
     */
    private fun spoken() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).lastSpokenText }

    @Test
    fun questionIsAnsweredWithTodaysNumbersAndSpokenUnlessMuted() {
        TestScreens.saveData(Store.Data(profile = TestScreens.PROFILE, foods = listOf(FoodEntry("f", Store.today(), "Daal", 348))))
        val server = AiStandIn.start(0, "tok")
        // The AI client is pointed at the local server through this system property, which the
        // finally block clears.
        System.setProperty("cyvorix.ai.url", "http://127.0.0.1:${server.address.port}/")
        Prefs.setToken(TestScreens.app, "tok")
        try {
            val screen = Robolectric.buildActivity(CoachActivity::class.java).setup().get()
            assertEquals(I18n.str("en", "coach_on_track"), TestScreens.texts(screen).first())

            ask(screen, "What for dinner?")
            // The numbers come from the saved profile and food: budget 1348, eaten 348, so 1348 -
            // 348 = 1000 remain.
            val reply = "You have eaten 348 of your 1348 kcal today, so 1000 kcal remain. " +
                "You asked: \"What for dinner?\". Choose something filling and light, like daal with salad."
            TestScreens.waitFor(screen, reply)
            assertEquals(reply, spoken())

            TestScreens.click(screen, "Muted")
            assertTrue(Prefs.voiceMuted(screen))
            ask(screen, "And tomorrow?")
            // The new answer quotes the second question, so the screen did update.
            TestScreens.waitFor(screen, reply.replace("What for dinner?", "And tomorrow?"))
            // The last spoken text is still the first reply, which shows nothing was spoken after
            // muting.
            assertEquals(reply, spoken())
        } finally {
            server.stop(0)
            System.clearProperty("cyvorix.ai.url")
        }
    }

    @Test
    fun withoutATokenTheScreenSaysSo() {
        val screen = Robolectric.buildActivity(CoachActivity::class.java).setup().get()
        ask(screen, "Hello?")
        TestScreens.waitFor(screen, I18n.str("en", "ai_no_token"))
    }
}
