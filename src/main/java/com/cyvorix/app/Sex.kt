package com.cyvorix.app

/** The sex a profile records; it picks the BMR formula and the calorie floor. */
enum class Sex { MALE, FEMALE }
