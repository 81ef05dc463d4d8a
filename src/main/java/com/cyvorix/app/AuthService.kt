package com.cyvorix.app

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser

/**
 * The ONLY place the Firebase Android SDK is touched. The Firebase calls are
 * wrapped so missing or invalid Firebase resources degrade gracefully instead of
 * crashing the app.
 */
object AuthService {

    private const val TAG = "CyvoRix.Auth"

    /**
     * Ensure the default Firebase app exists, initialising it manually from the
     * string resources. Does nothing if already initialised or if the required
     * strings are blank.
     */
    fun ensureInit(ctx: Context) {
        try {
            // Returns early when any FirebaseApp already exists, so this never initialises twice.
            if (FirebaseApp.getApps(ctx).isNotEmpty()) return
            // isConfigured also needs default_web_client_id, so Firebase can be initialised here
            // while isConfigured is still false.
            val appId = resString(ctx, R.string.google_app_id)
            val apiKey = resString(ctx, R.string.google_api_key)
            val projectId = resString(ctx, R.string.project_id)
            // Only these three are required here. The sender id and storage bucket below are set
            // only when present.
            if (appId == null || apiKey == null || projectId == null) {
                Log.w(TAG, "Firebase resources missing; leaving uninitialised")
                return
            }
            val b = FirebaseOptions.Builder().setApplicationId(appId).setApiKey(apiKey)
                .setProjectId(projectId)
            resString(ctx, R.string.gcm_defaultSenderId)?.let { b.setGcmSenderId(it) }
            resString(ctx, R.string.google_storage_bucket)?.let { b.setStorageBucket(it) }
            FirebaseApp.initializeApp(ctx, b.build())
            Log.i(TAG, "Firebase initialised manually from resources")
        } catch (e: Throwable) {
            // Any failure, including one thrown by the SDK, is logged and swallowed so the app
            // keeps running without Firebase.
            Log.w(TAG, "Firebase manual init failed", e)
        }
    }

    /** Read a non-blank string resource, or null. */
    private fun resString(ctx: Context, id: Int): String? =
        try { ctx.getString(id).trim().ifEmpty { null } } catch (_: Throwable) { null }

    /** True only when ALL Firebase resources, including the Google web-client id,
     *  are present and non-blank. */
    fun isConfigured(ctx: Context): Boolean =
        resString(ctx, R.string.google_app_id) != null &&
            resString(ctx, R.string.google_api_key) != null &&
            resString(ctx, R.string.project_id) != null &&
            resString(ctx, R.string.default_web_client_id) != null

    /** The FirebaseAuth instance, or null when Firebase isn't usable in this build. */
    fun authOrNull(): FirebaseAuth? =
        try { FirebaseAuth.getInstance() } catch (e: Throwable) {
            Log.w(TAG, "FirebaseAuth unavailable", e); null
        }

    /** Current signed-in user as a Firebase-free [AccountUser], or null. */
    fun currentUser(): AccountUser? {
        // Any SDK failure reads as signed out rather than throwing.
        val user = try { FirebaseAuth.getInstance().currentUser } catch (e: Throwable) { null }
        return user?.toAccountUser()
    }

    /** The current raw FirebaseUser, or null. */
    fun firebaseUser(): FirebaseUser? = try { FirebaseAuth.getInstance().currentUser } catch (e: Throwable) { null }

    /** Sign the user out. */
    fun signOut() {
        try { FirebaseAuth.getInstance().signOut() } catch (e: Throwable) { Log.w(TAG, "signOut failed", e) }
    }

    /** The web OAuth client id, or "" when the resource is missing or blank. */
    fun webClientId(ctx: Context): String = resString(ctx, R.string.default_web_client_id) ?: ""

    /**
     * Extract the underlying [FirebaseAuthException] errorCode (e.g.
     * "ERROR_WRONG_PASSWORD"), if the failure is one — walking up the cause chain.
     */
    fun errorCodeOf(e: Throwable?): String? {
        var cur: Throwable? = e
        // Walks the whole cause chain, so a FirebaseAuthException wrapped in other exceptions is
        // still found. The first one found wins.
        while (cur != null) {
            if (cur is FirebaseAuthException) return cur.errorCode
            cur = cur.cause
        }
        return null
    }

    /** The Google ApiException in the cause chain, if any. Its statusCode is what
     *  the diagnostic reports. */
    fun apiExceptionOf(e: Throwable?): ApiException? {
        var cur: Throwable? = e
        while (cur != null) { if (cur is ApiException) return cur; cur = cur.cause }
        return null
    }

    /** Safe localised-message key for an auth failure (never the raw SDK string). */
    fun messageKeyFor(e: Throwable): String {
        // A Google sign-in ApiException is a connectivity / declined failure, NOT a
        // Firebase auth error — recognise it first so it isn't reported as "generic".
        apiExceptionOf(e)?.let {
            return when (it.statusCode) {
                CommonStatusCodes.NETWORK_ERROR -> AuthErrors.NETWORK
                GoogleSignInStatusCodes.SIGN_IN_CANCELLED -> AuthErrors.CANCELLED // user dismissed the sheet
                else -> AuthErrors.GOOGLE_FAILED
            }
        }
        // Any Firebase code ends the lookup here. Unknown codes map to GENERIC and never reach the
        // message match below.
        errorCodeOf(e)?.let { return AuthErrors.keyForCode(it) }
        // This is the fallback for failures with no code: a keyword match on the lowercased
        // message. For example, "Unable to resolve host …" maps to NETWORK, and a null message
        // gives GENERIC.
        val msg = e.message.orEmpty().lowercase()
        return when {
            "network" in msg || "unavailable" in msg || "timeout" in msg ||
                "failed to connect" in msg || "unable to resolve host" in msg -> AuthErrors.NETWORK
            else -> AuthErrors.GENERIC
        }
    }

    /**
     * A compact, NON-sensitive one-line description of a Google/Firebase sign-in failure
     * for diagnostics, rendered via [AuthErrors.describe]. Uses the ApiException in the
     * cause chain if there is one, otherwise the root cause, plus any FirebaseAuthException
     * error code and the ApiException status-code name and number.
     */
    fun describeError(e: Throwable): String {
        val api = apiExceptionOf(e)
        val status: String? = api?.let {
            // Tries the Google sign-in name table first, then the common one. If both throw, the
            // name is null and describe prints only the number.
            try { GoogleSignInStatusCodes.getStatusCodeString(it.statusCode) }
            catch (_: Throwable) { try { CommonStatusCodes.getStatusCodeString(it.statusCode) }
                                   catch (_: Throwable) { null } }
        }
        // Root of the cause chain.
        val root = generateSequence(e) { it.cause }.last()
        // The class name and message come from the ApiException when one is present, otherwise
        // from the innermost cause, never from e itself unless it is the root.
        val outer = api ?: root
        return AuthErrors.describe(
            className = outer.javaClass.simpleName,
            message = outer.message,
            firebaseCode = errorCodeOf(e),
            apiStatusName = status,
            apiStatusCode = api?.statusCode,
        )
    }
}

/** Alt sağlayıcı/hesap bilgisini uygulama içi güvenli bir modele çevirir. */
fun FirebaseUser.toAccountUser(): AccountUser = AccountUser(
    email = email.orEmpty(),
    displayName = displayName?.takeIf { it.isNotBlank() },
    photoUrl = photoUrl?.toString(),
    emailVerified = isEmailVerified,
    providers = providerData.mapNotNull { it.providerId }.toSet(),
)
