package com.cyvorix.app

/**
 * AI olmadan çalışan yedek koç: günün durumuna göre bir metin anahtarı seçer.
 *
 * Her dal gerçek bir duruma göre seçilir; rastgele ipucu sırası yoktur.
 * Saf fonksiyon: aynı girdiler hep aynı anahtarı verir.
 */
object CoachLines {

    /**
     * The first matching branch wins, so over budget is checked before near budget. With budget
     * 2000, the near threshold is (1800.0).toInt() = 1800. Eaten 1850 gives near budget and 2050
     * gives over budget.
     */
    fun todayKey(
        hasProfile: Boolean,
        budget: Int,
        eaten: Int,
        loggedToday: Boolean,
        weeklyPace: Double?,
    ): String = when {
        !hasProfile -> "coach_setup"

        !loggedToday && eaten == 0 -> "coach_nothing_logged"

        budget > 0 && eaten > budget -> "coach_over_budget"

        // Bütçenin %90'ı ve üzeri.
        budget > 0 && eaten >= (budget * 0.9).toInt() -> "coach_near_budget"

        budget > 0 && eaten > 0 -> "coach_on_track"

        // Haftada 1 kg'dan hızlı kayıp.
        weeklyPace != null && weeklyPace < -1.0 -> "coach_fast_loss"

        // The pace branches are reached only when budget <= 0 or nothing was eaten. A pace in
        // (-1.0, -0.8) or (-0.2, 0] falls through to coach_start_day.
        weeklyPace != null && weeklyPace in -0.8..-0.2 -> "coach_good_pace"

        else -> "coach_start_day"
    }
}
