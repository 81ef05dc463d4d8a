/*
 * Drives the account screen through a full sign-in story under Robolectric, typing into fields
 * found by their labels and checking the screen's first text as its title. One test creates an
 * account, sees the verify-email step, signs out, fails with a wrong password, succeeds once the
 * address is marked verified, and then tries Google sign-in twice. Google's sign-in sheet is
 * answered by handing the activity a result intent built by googleResult. The steps must run in
 * order, since each depends on the auth state the previous one left.
 */
package com.cyvorix.app

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {

    /**
     * Each input's EditText is the view right after its label inside the same parent; the `!!`
     * makes the test fail at once if no view shows the label.
     */
    private fun type(a: Activity, label: String, text: String) {
        val l = TestScreens.find(a.window.decorView, label)!!
        val parent = l.parent as android.view.ViewGroup
        (parent.getChildAt(parent.indexOfChild(l) + 1) as EditText).setText(text)
    }

    private fun signIn(a: Activity, email: String, password: String, button: String) {
        type(a, "E-mail", email)
        type(a, "Password", password)
        TestScreens.click(a, button)
    }

    /**
     * The screen's title is taken to be the first text found on it.
     */
    private fun title(a: Activity) = TestScreens.texts(a).first()

    /** What Google's sign-in sheet hands back: the account with its ID token, and the status. */
    private fun googleResult(status: Status, email: String?): Intent = Intent().putExtra("googleSignInStatus", status).apply {
        if (email != null) {
            // The token's middle part is the unpadded URL-safe Base64 of a JSON object holding the
            // e-mail and name, so the screen can read the address back from the account.
            val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"email":"$email","name":"Gul"}""".toByteArray())
            // The account is attached only when an e-mail is given; a null e-mail yields a result
            // with a status and no account.
            putExtra("googleSignInAccount", GoogleSignInAccount.zaa("1", "e30.$payload.sig", email, "Gul", null, null, null, Long.MAX_VALUE / 2000, "1", emptySet()))
        }
    }

    @Test
    fun createVerifySignOutWrongPasswordSignInAndGoogle() {
        AuthService.ensureInit(TestScreens.app)
        AuthService.signOut()
        // nanoTime makes the address new on every run, so "Create account" never meets an account
        // left from an earlier run.
        val email = "amina${System.nanoTime()}@example.com"
        val screen = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        assertEquals("Not signed in", title(screen))

        signIn(screen, email, "secret1", "Create account")
        assertEquals("Verify your e-mail", title(screen))
        assertTrue("We sent a link to $email. Open it, then tap \"I have verified\"." in TestScreens.texts(screen))
        // The last address in FirebaseAuth.outbox must be the new one, meaning the verification
        // link went to it.
        assertEquals(email, FirebaseAuth.outbox.last())
        TestScreens.click(screen, "Sign out")
        assertEquals("Not signed in", title(screen))

        signIn(screen, email, "wrong-password", "Sign in")
        assertTrue(I18n.str("en", "auth_err_wrong_password") in TestScreens.texts(screen))

        // Only after the address is marked verified does a password sign-in reach the "Signed in"
        // title instead of the verify step.
        FirebaseAuth.getInstance().markEmailVerified(email)
        signIn(screen, email, "secret1", "Sign in")
        assertEquals("Signed in", title(screen))
        TestScreens.click(screen, "Sign out")

        TestScreens.click(screen, "Sign in with Google")
        // The Google sheet is caught as the next activity started for a result and answered with
        // receiveResult, so no real sign-in UI runs.
        val sheet = shadowOf(screen).nextStartedActivityForResult
        // A cancelled result with a failing status and no account must end in the cancelled
        // message.
        shadowOf(screen).receiveResult(sheet.intent, Activity.RESULT_CANCELED, googleResult(Status(12501), null))
        // Lets queued main-thread work run before the screen's texts are read.
        TestScreens.idle()
        assertTrue(I18n.str("en", "auth_err_cancelled") in TestScreens.texts(screen))

        TestScreens.click(screen, "Sign in with Google")
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            googleResult(Status.RESULT_SUCCESS, "gul@example.com"))
        TestScreens.idle()
        assertEquals("Signed in", title(screen))
        assertTrue("Signed in as gul@example.com." in TestScreens.texts(screen))
        // Signing out leaves no signed-in user behind for later tests.
        AuthService.signOut()
    }
}
