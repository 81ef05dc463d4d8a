package com.cyvorix.app

import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GoogleAuthProvider

/**
 * Account: the state card (not configured / signed out / verify e-mail / signed in) and the actions
 * each state offers. Failures show a safe message, never the SDK's own text.
 */
class AccountActivity : BaseActivity() {

    private val googleSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        GoogleSignIn.getSignedInAccountFromIntent(result.data).addOnCompleteListener(this) { task ->
            if (!task.isSuccessful) fail(task.exception)
            else authCall { auth -> auth.signInWithCredential(GoogleAuthProvider.getCredential(task.result.idToken, null)) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen)
        Ui.setupHeader(this, R.string.sec_account, NavSections.ACCOUNT)
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render(message: String? = null) {
        val lang = Prefs.appLang(this)
        val user = AuthService.currentUser()
        val state = AccountGate.state(AuthService.isConfigured(this), user)
        val root = Ui.root(this)
        root.removeAllViews()
        val card = Ui.card(this, root)
        Ui.heading(this, card, AccountGate.stateTitle(state, lang))
        Ui.body(this, card, AccountGate.stateBody(state, user, lang))
        if (message != null) Ui.body(this, card, message)

        when (state) {
            AccountState.NOT_CONFIGURED, AccountState.SIGNED_OUT -> {
                val email = Ui.field(this, root, getString(R.string.account_email), "you@example.com",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                val password = Ui.field(this, root, getString(R.string.account_password), "",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                fun typed() = email.text.toString().trim() to password.text.toString()
                val controls: List<View> = listOf(
                    email, password,
                    Ui.primaryButton(this, root, getString(R.string.account_sign_in)) {
                        val (e, p) = typed()
                        authCall { it.signInWithEmailAndPassword(e, p) }
                    },
                    Ui.outlineButton(this, root, getString(R.string.account_create)) {
                        val (e, p) = typed()
                        authCall { auth ->
                            auth.createUserWithEmailAndPassword(e, p)
                                .onSuccessTask { it.user!!.sendEmailVerification() }
                        }
                    },
                    Ui.outlineButton(this, root, getString(R.string.account_google)) {
                        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(AuthService.webClientId(this)).requestEmail().build()
                        googleSignIn.launch(GoogleSignIn.getClient(this, options).signInIntent)
                    },
                )
                controls.forEach { it.isEnabled = AccountGate.controlsEnabled(state) }
            }
            AccountState.VERIFY_EMAIL -> {
                Ui.primaryButton(this, root, getString(R.string.account_verified)) {
                    authCall { AuthService.firebaseUser()!!.reload() }
                }
                Ui.outlineButton(this, root, getString(R.string.account_resend)) {
                    authCall(getString(R.string.account_resent)) { AuthService.firebaseUser()!!.sendEmailVerification() }
                }
                Ui.outlineButton(this, root, getString(R.string.account_sign_out)) { AuthService.signOut(); render() }
            }
            AccountState.SIGNED_IN ->
                Ui.outlineButton(this, root, getString(R.string.account_sign_out)) { AuthService.signOut(); render() }
        }
    }

    /** Runs one auth call, then shows the new state, or the failure's safe message. */
    private fun authCall(done: String? = null, call: (com.google.firebase.auth.FirebaseAuth) -> Task<*>) {
        val auth = AuthService.authOrNull() ?: return
        val task = try { call(auth) } catch (e: Exception) { return fail(e) }
        task.addOnCompleteListener(this) { if (it.isSuccessful) render(done) else fail(it.exception) }
    }

    private fun fail(e: Exception?) {
        val error = e ?: IllegalStateException("unknown failure")
        Log.w(TAG, AuthService.describeError(error))
        render(I18n.str(Prefs.appLang(this), AuthService.messageKeyFor(error)))
    }

    companion object {
        private const val TAG = "CyvoRix.Account"
    }
}
