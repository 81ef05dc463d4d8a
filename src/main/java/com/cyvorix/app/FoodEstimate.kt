package com.cyvorix.app

/** A calorie estimate read from the model's reply: items, best total and the honest range. */
data class FoodEstimate(
    val items: List<String>,
    val totalKcal: Int,
    val lowKcal: Int,
    val highKcal: Int,
    val note: String,
) {
    /** The name the result form starts from: the items without their "(~N kcal)" figures. */
    val suggestedName: String
        get() = items.joinToString(", ") { it.replace(Regex("""\s*\(~\d+ kcal\)"""), "").trim() }
}
