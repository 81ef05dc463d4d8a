package com.cyvorix.app

/** States the Profile "Account" card can be in. SIGNED_OUT is only reachable once
 *  the Firebase resources are present; everything before that is NOT_CONFIGURED. */
enum class AccountState { NOT_CONFIGURED, SIGNED_OUT, VERIFY_EMAIL, SIGNED_IN }
