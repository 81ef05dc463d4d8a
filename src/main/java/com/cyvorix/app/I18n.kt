package com.cyvorix.app

import java.util.Locale

/**
 * The app languages (English, Urdu, Hindi, Punjabi, Arabic) and the texts the code looks up by
 * key. A language without its own text for a key falls back to English.
 */
object I18n {

    val LANGS = listOf("en", "ur", "hi", "pa", "ar")

    private val RTL = setOf("ur", "ar")

    private val NAMES = mapOf("en" to "English", "ur" to "Urdu", "hi" to "Hindi", "pa" to "Punjabi", "ar" to "Arabic")

    private val TAGS = mapOf("en" to "en-US", "ur" to "ur-PK", "hi" to "hi-IN", "pa" to "pa-IN", "ar" to "ar-SA")

    /** A known app language code ("ur-PK", "UR" → "ur"); anything else is "en". */
    fun normalize(code: String?): String {
        val c = code.orEmpty().trim().lowercase().substringBefore('-').substringBefore('_')
        return if (c in LANGS) c else "en"
    }

    fun isRtl(lang: String): Boolean = normalize(lang) in RTL

    fun langName(lang: String): String = NAMES.getValue(normalize(lang))

    fun bcp47Tag(lang: String): String = TAGS.getValue(normalize(lang))

    fun localeFor(lang: String): Locale = Locale.forLanguageTag(bcp47Tag(lang))

    fun speechPrompt(lang: String): String = str(lang, "speech_prompt")

    /** The text for [key]; every language uses the English text until it has its own. */
    @Suppress("UNUSED_PARAMETER")
    fun str(lang: String, key: String): String = EN[key] ?: key

    private val EN = mapOf(
        "speech_prompt" to "Say what you ate",

        "ai_no_token" to "Add your AI token in Settings first.",
        "ai_read_photo_fail" to "The photo could not be read.",
        "ai_unreachable" to "The AI service could not be reached. Check your internet and try again.",
        "ai_unreadable" to "The AI's answer could not be read. Please try again.",
        "ai_no_food_seen" to "No food was seen. Try a clearer photo or a fuller description.",
        "ai_detail_status" to "Prediction status: {status}",
        "ai_bad_token" to "The AI token was refused. Check it in Settings.",
        "ai_no_credit" to "The AI account has no credit left.",
        "ai_busy" to "The AI service is busy. Wait a minute and try again.",
        "ai_server_down" to "The AI service is having trouble. Try again later.",
        "ai_http_error" to "The AI service answered with an error ({code}).",

        "account_not_configured_title" to "Accounts are not set up",
        "account_not_configured_body" to "This build has no sign-in settings. Everything still works on this phone.",
        "account_signed_out_title" to "Not signed in",
        "account_signed_out_body" to "Sign in or create an account. Your data stays on this phone either way.",
        "account_verify_title" to "Verify your e-mail",
        "account_verify_body" to "We sent a link to %s. Open it, then tap \"I have verified\".",
        "account_signed_in_title" to "Signed in",
        "account_signed_in_body" to "Signed in as %s.",

        "auth_err_wrong_password" to "The e-mail or password is not right.",
        "auth_err_no_account" to "The e-mail or password is not right.",
        "auth_err_email_in_use" to "That e-mail already has an account. Sign in instead.",
        "auth_err_weak_password" to "Use a password of at least 6 characters.",
        "auth_err_invalid_email" to "That e-mail address does not look right.",
        "auth_err_too_many" to "Too many tries. Wait a while and try again.",
        "auth_err_network" to "No connection. Check your internet and try again.",
        "auth_err_disabled" to "This account has been disabled.",
        "auth_err_not_allowed" to "This way of signing in is not turned on.",
        "auth_err_diff_credential" to "This e-mail is already used with another sign-in method.",
        "auth_err_cancelled" to "Google sign-in was cancelled.",
        "auth_err_google" to "Google sign-in failed. Try again.",
        "auth_err_generic" to "Something went wrong. Please try again.",

        "coach_setup" to "Fill in your profile and I can give you a daily budget and real advice.",
        "coach_nothing_logged" to "Nothing logged yet today. Start with breakfast: a photo is enough.",
        "coach_over_budget" to "You are over today's budget. That is information, not failure: keep dinner light and walk a little.",
        "coach_near_budget" to "You are close to today's budget. Choose a light, filling option for what is left.",
        "coach_on_track" to "You are on track today. Keep logging everything, even the small things.",
        "coach_fast_loss" to "You are losing more than 1 kg a week. Eat a little more: slow loss is the loss that stays.",
        "coach_good_pace" to "Your pace is steady and safe. Keep going just like this.",
        "coach_start_day" to "A new day. Log your meals and drink water.",

        "notif_morning_title" to "Good morning",
        "notif_morning_body" to "Log your breakfast, and your weight if it is a weigh-in day.",
        "notif_midday_title" to "Lunch time",
        "notif_midday_body" to "Snap a photo of your lunch before you eat.",
        "notif_evening_title" to "Evening check-in",
        "notif_evening_body" to "Log your dinner and anything else you ate today.",
    )
}
