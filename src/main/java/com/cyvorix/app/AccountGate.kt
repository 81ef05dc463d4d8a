package com.cyvorix.app

/**
 * Pure mapping from the Firebase Auth state to everything the Profile "Account"
 * card shows (and whether its controls are interactive).
 * No android.* imports so it is unit-testable on the JVM.
 */
object AccountGate {

    /** Firebase project id. */
    const val FIREBASE_PROJECT_ID = "example-project-id"

    /**
     * Checks run in order, so an unconfigured build reports NOT_CONFIGURED even when a user is
     * present. An unverified user with no providers at all is treated like a password account and
     * must verify.
     */
    fun state(firebaseConfigured: Boolean, user: AccountUser?): AccountState = when {
        !firebaseConfigured -> AccountState.NOT_CONFIGURED
        user == null -> AccountState.SIGNED_OUT
        // Email/password accounts must verify before sign-in is effective.
        // Provider-only (Google) accounts are trusted by the provider.
        !user.emailVerified && (user.hasPasswordProvider || user.providers.isEmpty()) ->
            AccountState.VERIFY_EMAIL
        else -> AccountState.SIGNED_IN
    }

    fun stateTitle(state: AccountState, lang: String = "en"): String {
        val key = when (state) {
            AccountState.NOT_CONFIGURED -> "account_not_configured_title"
            AccountState.SIGNED_OUT -> "account_signed_out_title"
            AccountState.VERIFY_EMAIL -> "account_verify_title"
            AccountState.SIGNED_IN -> "account_signed_in_title"
        }
        return I18n.str(lang, key)
    }

    fun stateBody(state: AccountState, user: AccountUser?, lang: String = "en"): String {
        val key = when (state) {
            AccountState.NOT_CONFIGURED -> "account_not_configured_body"
            AccountState.SIGNED_OUT -> "account_signed_out_body"
            AccountState.VERIFY_EMAIL -> "account_verify_body"
            AccountState.SIGNED_IN -> "account_signed_in_body"
        }
        val template = I18n.str(lang, key)
        return when (state) {
            // Every "%s" in these templates is replaced by the email, or by "" when user is null.
            // Other states return their template unchanged.
            AccountState.VERIFY_EMAIL, AccountState.SIGNED_IN ->
                template.replace("%s", user?.email ?: "")
            else -> template
        }
    }

    /** Controls are interactive only while signed out. */
    fun controlsEnabled(state: AccountState): Boolean = state == AccountState.SIGNED_OUT
}
