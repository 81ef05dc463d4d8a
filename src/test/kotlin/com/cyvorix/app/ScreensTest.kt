/*
 * Drives each screen through Robolectric the way a user would. fields() gathers the text inputs in
 * layout order, TestScreens.click taps whatever view shows a label, and TestScreens.saveData seeds
 * stored data before an activity is built, so its setup reads that data. Results are read back
 * from AppStore, from the latest toast, and from the activity the shadow records as started next.
 */
package com.cyvorix.app

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The profile, weight, plan, avoid-list, about and navigation jobs, through their screens. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * Walks depth-first in child order from contentRoot, so the list follows the on-screen order.
     * The destructuring below breaks if the layout reorders these inputs or adds one before them.
     */
    private fun fields(a: android.app.Activity): List<EditText> {
        val out = ArrayList<EditText>()
        fun walk(v: android.view.View) {
            if (v is EditText) out += v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.findViewById(R.id.contentRoot))
        return out
    }

    @Test
    fun profileSavesWithTodaysWeightAndRefusesIncompleteInput() {
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val (name, age, weight, height) = fields(screen)
        // A 20 kg weight must be refused. The toast is the incomplete-profile text and nothing is
        // stored, so the profile still equals a default Profile().
        name.setText("Bilal"); age.setText("40"); weight.setText("20"); height.setText("175")
        TestScreens.click(screen, "Save")
        assertEquals(screen.getString(R.string.profile_incomplete), ShadowToast.getTextOfLatestToast())
        assertEquals(Profile(), AppStore.of(screen).data.profile)

        weight.setText("95")
        TestScreens.click(screen, "Save")
        val data = AppStore.of(screen).data
        assertEquals("Bilal", data.profile.name)
        // Saving a profile also starts the weight history, with one entry dated today.
        assertEquals(listOf(WeightEntry(Store.today(), 95.0)), data.weights)
        // 95 / 1.75² = 95 / 3.0625 ≈ 31.02, which is shown to one decimal as 31.0 and labelled
        // obese.
        assertEquals("Saved. Your BMI is 31.0 (obese).", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun weightIsLoggedWithHistoryAndWeeklyPace() {
        TestScreens.saveData(Store.Data(profile = TestScreens.PROFILE, weights = listOf(WeightEntry("2026-01-01", 62.0))))
        val screen = Robolectric.buildActivity(WeightActivity::class.java).setup().get()
        fields(screen).single().setText("61.5")
        TestScreens.click(screen, "Log weight")
        val shown = TestScreens.texts(screen)
        assertTrue(shown.toString(), "${Store.today()}  —  61.5 kg" in shown)
        assertTrue("2026-01-01  —  62.0 kg" in shown)
        // Only the sign and the wording are fixed. Going from 62.0 to 61.5 is a loss, but the
        // weekly figure depends on how many days lie between the seeded date and today.
        assertTrue(shown.any { it.startsWith("Pace: -") && it.endsWith(" kg per week") })
        assertEquals(61.5, AppStore.of(screen).data.profile.weightKg, 0.0)

        fields(screen).single().setText("500")
        TestScreens.click(screen, "Log weight")
        assertEquals(screen.getString(R.string.weight_invalid), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun planIsBuiltFromTheProfileOrAsksForIt() {
        // Nothing is saved in this test, so the plan has no profile and offers a button to the
        // profile screen.
        val empty = Robolectric.buildActivity(PlanActivity::class.java).setup().get()
        assertTrue("No profile yet" in TestScreens.texts(empty))
        TestScreens.click(empty, "Profile")
        assertEquals(ProfileActivity::class.java.name, shadowOf(empty).nextStartedActivity.component?.className)

        TestScreens.saveData(Store.Data(profile = TestScreens.PROFILE))
        val shown = TestScreens.texts(Robolectric.buildActivity(PlanActivity::class.java).setup().get())
        // For PROFILE, BMI is 60 / 1.65² = 60 / 2.7225 ≈ 22.04, shown as 22.0. The 337 kcal line
        // checked below is a quarter of the 1348 budget.
        assertTrue(shown.toString(), "Budget 1348 kcal a day (never below 1200). BMI 22.0 — healthy." in shown)
        assertTrue("About 337 kcal" in shown)
        assertTrue("🚫  Alcohol" in shown)
    }

    @Test
    fun bottomBarAndSectionsGridStartTheirScreens() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestScreens.click(home, "Plan")
        assertEquals(PlanActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        val grid = Robolectric.buildActivity(SectionsActivity::class.java).setup().get()
        TestScreens.click(grid, "Avoid list")
        val started = shadowOf(grid).nextStartedActivity
        assertEquals(HarmfulActivity::class.java.name, started.component?.className)
        // The activity is built from the intent the grid started, so it gets whatever extras the
        // grid put there.
        val avoid = TestScreens.texts(Robolectric.buildActivity(HarmfulActivity::class.java, started).setup().get())
        assertTrue("Energy drinks" in avoid)
        assertTrue(HarmfulFoods.LIST.last().why in avoid)
        // The single tap started exactly one activity; nothing else is queued.
        assertNull(shadowOf(grid).nextStartedActivity)
    }

    @Test
    fun aboutShowsTheAppAndHowItWorks() {
        val shown = TestScreens.texts(Robolectric.buildActivity(AboutActivity::class.java).setup().get())
        assertTrue("CyvoRix" in shown)
        assertTrue("How it works" in shown)
    }
}
