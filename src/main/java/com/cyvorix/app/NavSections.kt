package com.cyvorix.app

/**
 * The app's sections (id, icon, title string) and the bottom-bar tabs used by
 * [NavChrome].
 */
object NavSections {
    /**
     * Ids must be unique: lookups take the first match.
     */
    const val HOME = "home"
    const val PROFILE = "profile"
    const val ACCOUNT = "account"
    const val ADD = "add"
    const val LOG = "log"
    const val WEIGHT = "weight"
    const val PLAN = "plan"
    const val COACH = "coach"
    const val HARMFUL = "harmful"
    const val SETTINGS = "settings"
    const val ABOUT = "about"

    /**
     * titleRes is a string resource id.
     */
    data class Section(val id: String, val icon: String, val titleRes: Int)

    /** All sections, Home first. */
    val LIST = listOf(
        Section(HOME, "🏠", R.string.sec_home),
        Section(PLAN, "📋", R.string.sec_plan),
        Section(ADD, "📷", R.string.sec_add),
        Section(LOG, "🍽️", R.string.sec_log),
        Section(WEIGHT, "⚖️", R.string.sec_weight),
        Section(COACH, "💬", R.string.sec_coach),
        Section(HARMFUL, "🚫", R.string.sec_harmful),
        Section(PROFILE, "🧍", R.string.sec_profile),
        Section(ACCOUNT, "👤", R.string.sec_account),
        Section(SETTINGS, "\u2699", R.string.sec_settings),
        Section(ABOUT, "ℹ️", R.string.sec_about),
    )

    /** The five bottom-bar tabs. */
    val TABS = listOf(HOME, PLAN, ADD, WEIGHT, SETTINGS)

    /**
     * Throws NoSuchElementException for an id not in LIST, so every tab id must appear there.
     */
    fun section(id: String) = LIST.first { it.id == id }

    /** Bottom-bar labels: Add uses tab_add, every other tab its section title. */
    fun tabTitleRes(id: String): Int = when (id) {
        HOME -> R.string.sec_home
        PLAN -> R.string.sec_plan
        // Only the Add tab has its own label. Ids that are not tabs fall through to their section
        // title and throw if unknown.
        ADD -> R.string.tab_add
        WEIGHT -> R.string.sec_weight
        SETTINGS -> R.string.sec_settings
        else -> section(id).titleRes
    }
}
