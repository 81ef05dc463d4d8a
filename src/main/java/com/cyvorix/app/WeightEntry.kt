package com.cyvorix.app

/** A single day's bodyweight reading. */
data class WeightEntry(
    val date: String,
    val kg: Double
)
