/*
 * Builds the diet-plan screen from the stored profile. If the profile is incomplete, it shows a
 * prompt with a button to the profile section and stops. Otherwise it passes the profile to
 * PlanGen.generate and lays out the result as cards: the goal, each meal, the prohibited foods and
 * the habit tips, then a safety note. Every view is appended to the root from Ui.root, so the
 * order of calls here is the order on screen.
 */
package com.cyvorix.app

import android.os.Bundle

/**
 * Shows a goal-based diet plan generated from the user's profile (BMI +
 * budget): meals, prohibited foods and habit tips.
 */
class PlanActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.plan_title, NavSections.PLAN)

        val profile = AppStore.of(this).data.profile
        val root = Ui.root(this)

        // Returning early here means PlanGen.generate is never called with an incomplete profile.
        if (!profile.isComplete()) {
            // No complete profile, no plan: send the user to fill it in.
            Ui.heading(this, root, getString(R.string.plan_no_profile_title))
            Ui.body(this, root, getString(R.string.plan_no_profile_body))
            Ui.primaryButton(this, root, getString(R.string.sec_profile)) {
                NavChrome.go(this, NavSections.PROFILE)
            }
            return
        }

        val plan = PlanGen.generate(profile)

        // Goal + numbers.
        val goalCard = Ui.card(this, root)
        Ui.body(this, goalCard, getString(R.string.plan_goal_head))
        Ui.heading(this, goalCard, plan.goalLine)
        // The arguments fill the string's placeholders in order: the daily kcal budget, the
        // sex-based floor from Health, the BMI at one decimal (23.46 shows as 23.5) and the
        // localized BMI category label.
        Ui.body(
            this, goalCard,
            getString(
                R.string.plan_budget_line,
                plan.budgetKcal,
                Health.floorFor(profile.sex),
                "%.1f".format(plan.bmi),
                getString(MainActivity.bmiCategoryRes(plan.bmiCategory)),
            ),
        )

        // The meals.
        Ui.heading(this, root, getString(R.string.plan_meals_head))
        for (meal in plan.meals) {
            val card = Ui.card(this, root)
            Ui.heading(this, card, "${meal.slot} — ${meal.title}", 15.5f)
            Ui.body(this, card, meal.detail)
            Ui.body(this, card, getString(R.string.plan_meal_kcal, meal.approxKcal))
        }

        // Prohibited foods.
        Ui.heading(this, root, getString(R.string.plan_prohibited_head))
        val prohibitedCard = Ui.card(this, root)
        for (item in plan.prohibited) Ui.body(this, prohibitedCard, "🚫  $item")

        // Habits.
        Ui.heading(this, root, getString(R.string.plan_tips_head))
        val tipsCard = Ui.card(this, root)
        for (tip in plan.tips) Ui.body(this, tipsCard, "•  $tip")

        Ui.divider(this, root)
        Ui.body(this, root, getString(R.string.safety_plan))
    }
}
