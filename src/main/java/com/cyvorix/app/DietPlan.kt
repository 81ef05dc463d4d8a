package com.cyvorix.app

/** Somut günlük plan. */
data class DietPlan(
    val budgetKcal: Int,
    val bmi: Double,
    val bmiCategory: String,
    val goalLine: String,
    val meals: List<PlanMeal>,
    val prohibited: List<String>,
    val tips: List<String>,
)
