package com.cyvorix.app

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Calorie and BMI maths, pure Kotlin.
 */
object Health {

    /** Daily deficit subtracted from maintenance when the user is not underweight. */
    const val DEFICIT_KCAL = 500
    // The daily budget never goes below these.
    const val FLOOR_FEMALE = 1200
    const val FLOOR_MALE = 1500

    /** Total daily energy expenditure multiplier applied to the BMR. */
    const val ACTIVITY_FACTOR = 1.4

    /**
     * Any sex other than MALE gets the female floor.
     */
    fun floorFor(sex: Sex) = if (sex == Sex.MALE) FLOOR_MALE else FLOOR_FEMALE

    fun bmi(weightKg: Double, heightCm: Double): Double {
        // Returns 0 for missing inputs, and bmiCategory reports that as "unknown".
        if (weightKg <= 0 || heightCm <= 0) return 0.0
        val m = heightCm / 100.0
        return weightKg / (m * m)
    }

    fun bmiOf(p: Profile): Double = bmi(p.weightKg, p.heightCm)

    /** Plain-English BMI category; "unknown" when no BMI could be computed. */
    fun bmiCategory(bmi: Double): String = when {
        bmi <= 0 -> "unknown"
        bmi < 18.5 -> "underweight"
        bmi < 25.0 -> "healthy"
        bmi < 30.0 -> "overweight"
        else -> "obese"
    }

    /** Mifflin-St Jeor basal metabolic rate. */
    fun bmr(p: Profile): Double {
        if (!p.isComplete()) return 0.0
        val base = 10 * p.weightKg + 6.25 * p.heightCm - 5 * p.age
        return if (p.sex == Sex.MALE) base + 5 else base - 161
    }

    fun tdee(p: Profile): Int = (bmr(p) * ACTIVITY_FACTOR).roundToInt()

    /**
     * Daily calorie budget: maintenance minus the deficit, except that an
     * underweight user gets no deficit, and never below the floor for the sex.
     */
    fun dailyBudget(p: Profile): Int {
        // An incomplete profile gets 0, not the floor.
        if (!p.isComplete()) return 0
        val floor = floorFor(p.sex)
        val maintain = tdee(p)
        // Example: a woman, 60 kg, 165 cm, aged 30, has a BMR of 1320.25 and maintenance of 1848.
        // Her budget is 1348, which is above the 1200 floor.
        val cut = if (bmiCategory(bmiOf(p)) != "underweight") maintain - DEFICIT_KCAL else maintain
        return max(floor, cut)
    }

    /** Sum for one day. */
    fun dayTotal(entries: List<FoodEntry>, date: String): Int =
        entries.filter { it.date == date }.sumOf { it.calories }

    /**
     * Goes negative once eaten exceeds the budget.
     */
    fun remaining(budget: Int, eaten: Int): Int = budget - eaten

    /**
     * The pace in kg per week, from weigh-ins. Negative means losing,
     * positive gaining. Needs at least two weigh-ins at least three days apart,
     * otherwise null.
     */
    fun weeklyPaceKg(entries: List<WeightEntry>): Double? {
        // Zero-padded ISO dates sort as text in calendar order.
        val sorted = entries.sortedBy { it.date }
        if (sorted.size < 2) return null
        val first = sorted.first()
        val last = sorted.last()
        val days = daysBetween(first.date, last.date)
        if (days < 3) return null
        // Example: 80 kg to 79 kg over 14 days gives -0.5 kg per week.
        return (last.kg - first.kg) * 7.0 / days
    }

    fun daysBetween(a: String, b: String): Int = (epochDay(b) - epochDay(a)).toInt()

    /** ISO yyyy-MM-dd date to days since 1970-01-01; 0 if the date cannot be parsed. */
    fun epochDay(iso: String): Long {
        val p = iso.split("-")
        if (p.size != 3) return 0L
        val y = p[0].toLongOrNull() ?: return 0L
        val m = p[1].toLongOrNull() ?: return 0L
        val d = p[2].toLongOrNull() ?: return 0L
        // Because the year starts in March, January and February count as the previous year.
        val yy = if (m <= 2) y - 1 else y
        // floorDiv keeps years before 0 in the correct 400-year era.
        val era = Math.floorDiv(yy, 400)
        val yoe = yy - era * 400
        // Months are counted from March, so the leap day falls last. For 15 March: (153*0+2)/5 +
        // 15 - 1 = 14.
        val doy = (153 * ((m + 9) % 12) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // Subtracting 719468 makes 1970-01-01 come out as 0.
        return era * 146097 + doe - 719468
    }
}
