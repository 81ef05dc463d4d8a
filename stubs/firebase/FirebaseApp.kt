/*
 * STAND-IN for the Firebase core SDK (com.google.firebase), which no package registry reachable
 * here serves. Only the members CyvoRix calls: the default app, initialised from the options that
 * AuthService builds from its string resources. No network, no Google services.
 */
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String,
    val projectId: String?,
    val gcmSenderId: String?,
    val storageBucket: String?,
) {
    class Builder {
        private var applicationId = ""
        private var apiKey = ""
        private var projectId: String? = null
        private var gcmSenderId: String? = null
        private var storageBucket: String? = null

        fun setApplicationId(v: String) = apply { applicationId = v }
        fun setApiKey(v: String) = apply { apiKey = v }
        fun setProjectId(v: String) = apply { projectId = v }
        fun setGcmSenderId(v: String) = apply { gcmSenderId = v }
        fun setStorageBucket(v: String) = apply { storageBucket = v }

        fun build(): FirebaseOptions {
            require(applicationId.isNotBlank()) { "ApplicationId must be set." }
            require(apiKey.isNotBlank()) { "ApiKey must be set." }
            return FirebaseOptions(applicationId, apiKey, projectId, gcmSenderId, storageBucket)
        }
    }
}

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private var default: FirebaseApp? = null

        @JvmStatic
        fun getApps(ctx: Context): List<FirebaseApp> = listOfNotNull(default)

        @JvmStatic
        fun initializeApp(ctx: Context, options: FirebaseOptions): FirebaseApp {
            check(default == null) { "FirebaseApp name [DEFAULT] already exists!" }
            return FirebaseApp(options).also { default = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp =
            default ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")
    }
}
