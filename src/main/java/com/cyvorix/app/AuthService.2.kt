package com.cyvorix.app

import com.google.firebase.auth.FirebaseUser

/** Alt sağlayıcı/hesap bilgisini uygulama içi güvenli bir modele çevirir. */
fun FirebaseUser.toAccountUser(): AccountUser = AccountUser(
    email = email.orEmpty(),
    displayName = displayName?.takeIf { it.isNotBlank() },
    photoUrl = photoUrl?.toString(),
    emailVerified = isEmailVerified,
    providers = providerData.mapNotNull { it.providerId }.toSet(),
)
