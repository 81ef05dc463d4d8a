package com.cyvorix.app

/** Minimal, Firebase-free view of a signed-in user. AuthService maps the real
 *  FirebaseUser into this, keeping the gate logic unit-testable without the SDK. */
data class AccountUser(
    val email: String,
    val displayName: String? = null,
    val photoUrl: String? = null,
    val emailVerified: Boolean = false,
    val providers: Set<String> = emptySet(),
) {
    /**
     * Matches the provider id exactly, so a set holding only other ids gives false.
     */
    val hasPasswordProvider: Boolean get() = providers.contains("password")
}
