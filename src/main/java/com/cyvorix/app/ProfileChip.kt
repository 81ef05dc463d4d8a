package com.cyvorix.app

/**
 * Pure logic for the compact profile chip: which kind of identity it shows, the name to display,
 * and whether a photo is available.
 *
 * Three states by precedence — a signed-in account always wins:
 *  - [Kind.ACCOUNT] — signed in: the account's display name (or the e-mail's local part) + photo flag.
 *  - [Kind.LOCAL]   — a profile with a name exists: shows that name + photo flag.
 *  - [Kind.GUEST]   — neither: generic [GUEST_NAME] without a photo.
 */
object ProfileChip {
    const val GUEST_NAME = "Guest"

    enum class Kind { GUEST, LOCAL, ACCOUNT }

    /** What the chip renders. [hasPhoto] ⇒ show the person's photo; else the generic avatar. */
    data class State(val kind: Kind, val displayName: String, val hasPhoto: Boolean)

    /**
     * Resolve the chip state from the [profile] and the signed-in [account] (null = not signed in).
     * The signed-in account always wins — otherwise the saved name/photo; with neither it's the
     * anonymous [GUEST_NAME] state.
     */
    fun state(profile: Profile, account: AccountUser?): State = when {
        /**
         * A signed-in account wins even over a named profile. A null or blank display name falls
         * back to the e-mail text before "@", or the whole e-mail if it has none.
         */
        account != null -> State(
            Kind.ACCOUNT,
            account.displayName?.takeIf { it.isNotBlank() } ?: account.email.substringBefore("@"),
            hasPhoto = account.photoUrl != null || profile.photoRel != null,
        )
        /**
         * A whitespace-only name counts as no name and gives the guest state.
         */
        profile.name.isNotBlank() -> State(Kind.LOCAL, profile.name.trim(), hasPhoto = profile.photoRel != null)
        else -> State(Kind.GUEST, GUEST_NAME, hasPhoto = false)
    }
}
