package com.cyvorix.app

/**
 * Maps Firebase Auth failures to a SAFE user-facing string key (localised via
 * I18n) — never the raw SDK message, which can expose account-enumeration detail
 * (e.g. "no user exists with this email").
 * Android-free so it is unit-testable on the JVM.
 */
object AuthErrors {
    /**
     * These keys are also returned directly by AuthService for failures that carry no Firebase
     * code.
     */
    const val NETWORK = "auth_err_network"
    const val CANCELLED = "auth_err_cancelled"
    const val GOOGLE_FAILED = "auth_err_google"
    const val GENERIC = "auth_err_generic"

    /** Map a FirebaseAuthException error-code name to a localised-message key. */
    fun keyForCode(code: String?): String = when (code) {
        "ERROR_WRONG_PASSWORD",
        "ERROR_INVALID_CREDENTIAL",
        "ERROR_INVALID_LOGIN_CREDENTIALS" -> "auth_err_wrong_password"
        "ERROR_USER_NOT_FOUND" -> "auth_err_no_account"
        "ERROR_EMAIL_ALREADY_IN_USE" -> "auth_err_email_in_use"
        "ERROR_WEAK_PASSWORD" -> "auth_err_weak_password"
        "ERROR_INVALID_EMAIL",
        "ERROR_INVALID_EMAIL_ADDRESS" -> "auth_err_invalid_email"
        "ERROR_TOO_MANY_REQUESTS" -> "auth_err_too_many"
        "ERROR_NETWORK_REQUEST_FAILED" -> NETWORK
        "ERROR_USER_DISABLED" -> "auth_err_disabled"
        "ERROR_OPERATION_NOT_ALLOWED" -> "auth_err_not_allowed"
        "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> "auth_err_diff_credential"
        else -> GENERIC
    }

    /**
     * Compact, NON-sensitive description of an auth failure for diagnostics.
     *
     * It never dumps the exception's `toString()` or stack. We report only:
     *  - for a FirebaseAuthException, its error-code NAME (e.g. ERROR_WRONG_PASSWORD);
     *  - for a ApiException, its status-code NAME and number;
     *  - otherwise the exception class + a truncated, trimmed message.
     * Android-free / pure so it is unit-testable on the JVM.
     *
     * @param className       exception class
     * @param message         exception message (may be null)
     * @param firebaseCode    FirebaseAuthException error-code name, or null
     * @param apiStatusName   ApiException status-code name, or null
     * @param apiStatusCode   ApiException statusCode, or null
     */
    fun describe(
        className: String?,
        message: String?,
        firebaseCode: String?,
        apiStatusName: String?,
        apiStatusCode: Int?,
    ): String {
        // Only one source is reported, in priority order: a Firebase code wins over an API status,
        // which wins over class and message.
        if (!firebaseCode.isNullOrBlank()) return "FirebaseAuthException: $firebaseCode"
        if (apiStatusCode != null) {
            // A missing or blank status name falls back to the number alone, e.g. "ApiException:
            // status 7".
            val name = apiStatusName?.takeIf { it.isNotBlank() }
            return if (name != null) "ApiException: $name ($apiStatusCode)"
            else "ApiException: status $apiStatusCode"
        }
        // A blank class name becomes "Exception". With no usable message the result is the class
        // name alone.
        val cls = className?.takeIf { it.isNotBlank() } ?: "Exception"
        // The message is trimmed and dropped when empty. It is cut to 120 characters plus an
        // ellipsis, so a 200-character message becomes 121 characters.
        val msg = message?.trim()?.takeIf { it.isNotEmpty() }?.let {
            if (it.length > 120) it.substring(0, 120) + "…" else it
        }
        return if (msg != null) "$cls: $msg" else cls
    }
}
