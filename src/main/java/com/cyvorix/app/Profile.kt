package com.cyvorix.app

/**
 * The person's identity + body data: name, age, sex, weight, height, the waist / chest / hips
 * measurements and an optional avatar photo.
 */
data class Profile(
    val name: String = "",
    val age: Int = 0,
    val sex: Sex = Sex.MALE,
    val weightKg: Double = 0.0,
    val heightCm: Double = 0.0,
    val waistCm: Double = 0.0,
    val chestCm: Double = 0.0,
    val hipsCm: Double = 0.0,
    /** Avatar photo, app-private relative path ("photos/profile-<id>.jpg"), or null for the default icon. */
    val photoRel: String? = null,
) {
    /** A real person: name + age in a sane band + weight/height in range — everything BMI needs.
     *  (sex defaults MALE.) */
    fun isComplete(): Boolean =
        name.isNotBlank() && age in 10..120 && weightKg >= 25 && weightKg <= 400 && heightCm >= 100 && heightCm <= 250

    /** Same profile with a new weight. */
    fun withWeight(kg: Double): Profile = copy(weightKg = kg)
}
