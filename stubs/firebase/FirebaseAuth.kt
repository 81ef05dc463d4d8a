/*
 * STAND-IN for Firebase Authentication (com.google.firebase.auth), a sign-in service that no
 * package registry reachable here serves. It keeps its accounts in memory on this machine and
 * behaves like the service for what CyvoRix calls: e-mail/password accounts (well-formed e-mail,
 * passwords of six or more characters, one account per e-mail, unverified until the e-mail is
 * verified), sign-in with a Google ID token (a JWT whose payload names the e-mail), sign-out, and
 * failures as FirebaseAuthException error codes. Results come back as completed Tasks from the
 * real play-services-tasks library.
 */
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import java.util.Base64

open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

interface UserInfo {
    val providerId: String
}

interface AuthResult {
    val user: FirebaseUser?
}

open class AuthCredential(val provider: String)

class GoogleAuthCredential internal constructor(val idToken: String?) : AuthCredential("google.com")

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = GoogleAuthCredential(idToken)
}

/** One stored account. */
internal class Account(val email: String, var password: String?, var displayName: String?) {
    var emailVerified = false
    val providers = linkedSetOf<String>()
}

class FirebaseUser internal constructor(private val account: Account) {

    /** As in the service, a verification done elsewhere shows only after [reload]. */
    var isEmailVerified: Boolean = account.emailVerified
        private set

    val email: String? get() = account.email
    val displayName: String? get() = account.displayName
    /**
     * This is always null here, while a real user signed in through Google carries that account's
     * photo address.
     */
    val photoUrl: Uri? get() = null
    val providerData: List<UserInfo>
        get() = account.providers.map { id -> object : UserInfo { override val providerId = id } }

    fun sendEmailVerification(): Task<Void> {
        // No e-mail is sent: the address is only added to outbox, and the account becomes verified
        // only when markEmailVerified is called.
        FirebaseAuth.outbox += account.email
        return Tasks.forResult(null)
    }

    fun reload(): Task<Void> {
        isEmailVerified = account.emailVerified
        return Tasks.forResult(null)
    }
}

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val e = email.trim().lowercase()
        return when {
            !EMAIL.matches(e) -> fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            password.length < 6 -> fail("ERROR_WEAK_PASSWORD", "The given password is invalid.")
            e in accounts -> fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            else -> signedIn(Account(e, password, null).also { it.providers += "password"; accounts[e] = it })
        }
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val e = email.trim().lowercase()
        val account = accounts[e]
        return when {
            !EMAIL.matches(e) -> fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
            account == null -> fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
            account.password != password -> fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
            else -> signedIn(account)
        }
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        // The token's signature, issuer and expiry are never checked; only its payload is read.
        // The real service verifies the Google ID token before signing in.
        val claims = (credential as? GoogleAuthCredential)?.idToken?.let { jwtPayload(it) }
        val email = claims?.optString("email").orEmpty().lowercase()
        if (email.isEmpty()) return fail("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is malformed.")
        // Google vouches for its addresses, so the account counts as verified.
        val account = accounts.getOrPut(email) { Account(email, null, claims?.optString("name")?.ifEmpty { null }) }
        account.providers += "google.com"
        account.emailVerified = true
        return signedIn(account)
    }

    fun signOut() { currentUser = null }

    /** Stand-in only: what clicking the link in the verification e-mail does. */
    fun markEmailVerified(email: String) { accounts[email.trim().lowercase()]?.emailVerified = true }

    private fun signedIn(account: Account): Task<AuthResult> {
        val user = FirebaseUser(account)
        currentUser = user
        return Tasks.forResult(object : AuthResult { override val user = user })
    }

    private fun <T> fail(code: String, message: String): Task<T> = Tasks.forException(FirebaseAuthException(code, message))

    /** The JSON payload of a JWT (header.payload.signature), or null when it is not one. */
    private fun jwtPayload(token: String): JSONObject? = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1])))
    }.getOrNull()

    companion object {
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
        private val accounts = LinkedHashMap<String, Account>()
        private var instance: FirebaseAuth? = null

        /** Addresses a verification e-mail was sent to, oldest first. */
        val outbox = mutableListOf<String>()

        @JvmStatic
        fun getInstance(): FirebaseAuth {
            FirebaseApp.getInstance()
            return instance ?: FirebaseAuth().also { instance = it }
        }
    }
}
