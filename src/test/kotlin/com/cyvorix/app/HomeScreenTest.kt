/*
 * Opens the home screen for the shared profile with one food logged today and checks the budget,
 * eaten, remaining, BMI and coach lines.
 */
package com.cyvorix.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @Test
    fun homeShowsBudgetEatenRemainingBmiAndCoachLine() {
        TestScreens.saveData(Store.Data(
            profile = TestScreens.PROFILE,
            foods = listOf(FoodEntry("f1", Store.today(), "Daal", 348)),
        ))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shown = TestScreens.texts(home)
        // 60 kg, 165 cm, 30, female: maintenance 1848, budget 1348.
        assertTrue(shown.toString(), "Today's budget: 1348 kcal" in shown)
        assertTrue("Eaten today: 348 kcal" in shown)
        // 1348 - 348 = 1000.
        assertTrue("Remaining: 1000 kcal" in shown)
        // BMI is 60 / 1.65² ≈ 22.04, shown with one decimal.
        assertTrue("BMI 22.0 — healthy" in shown)
        assertTrue("Amina" in shown)
        assertTrue(I18n.str("en", "coach_on_track") in shown)
    }
}
