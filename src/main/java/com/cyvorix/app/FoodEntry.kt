/*
 * Holds one logged food item with its calories, optional estimate range, photo path, and benefit
 * and side-effect notes with their uncertainty flags.
 */
package com.cyvorix.app

data class FoodEntry(
    val id: String,
    val date: String,
    val name: String,
    val calories: Int,
    val source: FoodSource = FoodSource.MANUAL,
    val lowKcal: Int? = null,
    val highKcal: Int? = null,
    val note: String = "",
    val photoRel: String? = null,
    val createdAt: Long = 0L,
    /** 好處說明，可含 `MOST:` 首行（見 [FoodBenefits]）。 */
    val benefits: String? = null,
    val benefitsUncertain: Boolean = false,
    val sideEffects: String? = null,
    val sideEffectsUncertain: Boolean = false,
)
