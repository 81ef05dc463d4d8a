/*
 * Checks the food log screen: entries grouped by day with daily totals, each entry's detail lines,
 * switching the content language through the local AI server, reuse of a translation after the
 * server is gone, reading aloud, and the error line when a language was never fetched. A second
 * test shows the empty-log message.
 */
package com.cyvorix.app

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
class FoodLogScreenTest {

    @Test
    fun entriesByDayWithDetailsTranslatedCachedFallenBackAndSpoken() {
        val egg = FoodEntry("e1", "2026-03-02", "Boiled egg", 78, FoodSource.PHOTO_AI, 60, 100,
            note = "Could be a duck egg", createdAt = 2, benefits = "MOST: eyes\n- Lutein supports your eyes.",
            benefitsUncertain = true, sideEffects = "Some people are allergic to eggs.")
        val tea = FoodEntry("e2", "2026-03-02", "Tea", 60, createdAt = 1)
        val rice = FoodEntry("e3", "2026-03-01", "Rice", 200)
        // Saved out of order on purpose; the screen shows the newer day first and, within a day,
        // the entry with the larger createdAt first, so egg (2) comes before tea (1).
        TestScreens.saveData(Store.Data(foods = listOf(rice, tea, egg)))
        val server = AiStandIn.start(0, "tok")
        System.setProperty("cyvorix.ai.url", "http://127.0.0.1:${server.address.port}/")
        Prefs.setToken(TestScreens.app, "tok")
        try {
            val screen = Robolectric.buildActivity(FoodLogActivity::class.java).setup().get()
            val shown = TestScreens.texts(screen)
            // The day header sums its entries: 78 + 60 = 138 kcal for 2026-03-02.
            assertEquals(listOf("2026-03-02 — 138 kcal", "Boiled egg — 78 kcal", "Tea — 60 kcal", "2026-03-01 — 200 kcal", "Rice — 200 kcal"),
                shown.filter { " — " in it })
            // lowKcal 60 and highKcal 100 become the "Likely between" line, and the "MOST: eyes"
            // benefits line is shown as "Most good for: eyes".
            for (line in listOf("Likely between 60 and 100 kcal", "Could be a duck egg", "Most good for: eyes",
                    "- Lutein supports your eyes.", "Some people are allergic to eggs.", screen.getString(R.string.benefits_uncertain))) {
                assertTrue(line, line in shown)
            }

            // The local server answers translation requests by prefixing each text with "[Urdu]".
            TestScreens.click(screen, "Urdu")
            TestScreens.waitFor(screen, "[Urdu] Boiled egg — 78 kcal")
            assertTrue("Most good for: [Urdu] eyes" in TestScreens.texts(screen))
            TestScreens.click(screen, "English")
            TestScreens.waitFor(screen, "Boiled egg — 78 kcal")

            // With the server stopped, Urdu still appears, so the earlier translation is reused
            // rather than fetched again.
            server.stop(0)
            TestScreens.click(screen, "Urdu")
            TestScreens.waitFor(screen, "[Urdu] Boiled egg — 78 kcal")
            TestScreens.click(screen, "Read aloud")
            // The spoken text joins name, note, the "- " benefits line and side effects with ". ";
            // the benefits line already ends with a full stop, hence the doubled period.
            assertEquals("[Urdu] Boiled egg. [Urdu] Could be a duck egg. [Urdu] - Lutein supports your eyes.. [Urdu] Some people are allergic to eggs.",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)

            // Hindi was never fetched and the server is down, so the unreachable message appears
            // and the English text stays.
            TestScreens.click(screen, "Hindi")
            TestScreens.waitFor(screen, I18n.str("en", "ai_unreachable"))
            assertTrue("Boiled egg — 78 kcal" in TestScreens.texts(screen))
        } finally {
            server.stop(0)
            System.clearProperty("cyvorix.ai.url")
        }
    }

    @Test
    fun emptyLogSaysSo() {
        val screen = Robolectric.buildActivity(FoodLogActivity::class.java).setup().get()
        assertEquals(listOf(screen.getString(R.string.log_empty)), TestScreens.texts(screen))
    }
}
