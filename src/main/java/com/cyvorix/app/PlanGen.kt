/*
 * Turns a profile into a DietPlan. Health supplies the daily kcal budget, the BMI and the BMI
 * category, and the category picks the advice note. The budget is split across four fixed meals.
 * The prohibited foods and habit tips are the same for every profile.
 */
package com.cyvorix.app

import kotlin.math.roundToInt

/**
 * Pure plan generator with no Android dependencies.
 */
object PlanGen {

    /**
     * Foods every plan lists as prohibited, whatever the BMI.
     */
    val ALWAYS_PROHIBITED = listOf(
        "Cola and all fizzy soft drinks",
        "Energy drinks",
        "Sweetened juices and boxed juices",
        "Deep-fried fast food (fries, fried chicken, samosa, pakora as a daily habit)",
        "Sweets, mithai and desserts as a daily habit",
        "Cakes, pastries, biscuits and bakery items as a daily habit",
        "Ice cream as a daily habit",
        "Mayonnaise and creamy dressings in large amounts",
        "Alcohol",
    )

    fun generate(p: Profile): DietPlan {
        val budget = Health.dailyBudget(p)
        val bmi = Health.bmiOf(p)
        // The category comes from the BMI computed just above, so the note and the category in the
        // plan always match that BMI.
        val cat = Health.bmiCategory(bmi)
        // Only the exact strings "underweight" and "healthy" get their own note; any other
        // category returned by Health.bmiCategory gets the weight-loss note.
        val note = when (cat) {
            "underweight" ->
                "Your BMI is low. This plan does NOT cut calories — it feeds you properly so you gain strength slowly. If you keep losing weight without trying, see your doctor."
            "healthy" ->
                "Your BMI is in the healthy range. This plan keeps you there — steady food, no extremes."
            else ->
                "A gentle plan for about 0.5 kg per week — the safe speed. Slow and steady is what stays off."
        }

        // Breakfast, lunch and dinner take 25%, 35% and 30% of the budget, each rounded on its
        // own, and the snack gets whatever is left, so the four always add up to the budget
        // exactly. For a budget of 1801 that gives 450, 630 and 540, leaving 181 for the snack.
        val meals = listOf(
            PlanMeal(
                "Breakfast", "Eggs + roti, or oats",
                "2 boiled eggs with 1 roti, OR a bowl of oats with milk. " +
                    "Tea or coffee WITHOUT sugar.",
                (budget * 0.25).roundToInt(),
            ),
            PlanMeal(
                "Lunch", "Roti/rice + daal or grilled chicken",
                "2 roti OR 1 small plate of rice, with daal, sabzi or grilled " +
                    "chicken — and a big salad first. Salad first is the trick: " +
                    "it fills the plate before the heavy food.",
                (budget * 0.35).roundToInt(),
            ),
            PlanMeal(
                "Dinner", "Light dinner, before 8 pm",
                "Grilled fish or chicken, OR soup + sabzi, with 1 roti. " +
                    "Keep dinner the lightest meal and finish it early.",
                (budget * 0.30).roundToInt(),
            ),
            PlanMeal(
                "Snack", "Fruit or nuts — measured",
                "One fruit (apple, orange, guava) OR a small handful of nuts " +
                    "(about 10 almonds). Not both, not from the packet standing " +
                    "in the kitchen.",
                budget - (budget * 0.25).roundToInt() - (budget * 0.35).roundToInt() -
                    (budget * 0.30).roundToInt(),
            ),
        )

        val tips = listOf(
            "Water: 6–8 glasses a day. Often the body asks for water and we hear food.",
            "Walk 20–30 minutes after dinner — it helps more than it sounds.",
            "Photo everything you eat in CyvoRix — even the small things. Nothing is too small to count.",
            "Sleep 7–8 hours. Poor sleep makes the body hold fat and crave sugar.",
            "Weigh yourself once or twice a week, same time, and log it — the trend matters, not one day.",
        )

        // ALWAYS_PROHIBITED is passed as the same list to every plan, so the prohibited items
        // never depend on the profile.
        return DietPlan(budget, bmi, cat, note, meals, ALWAYS_PROHIBITED, tips)
    }
}
