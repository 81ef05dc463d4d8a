package com.cyvorix.app

data class PlanMeal(
    val slot: String,         // Breakfast, Lunch, Dinner, Snack
    val title: String,        // A concrete Pakistani option
    val detail: String,       // How it looks in practice
    val approxKcal: Int,
)
