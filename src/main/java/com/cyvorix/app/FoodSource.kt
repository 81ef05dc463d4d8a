package com.cyvorix.app

/** How a food entry was logged. */
enum class FoodSource { MANUAL, PHOTO_AI, TEXT_AI }
