/*
 * Drives sign-up, sign-in, sign-out, password reset, the theme switch and error messages through
 * the Phone helper against the stub backend. Each test starts from a fresh install or from a
 * patient who is already signed in. Accounts made straight on the stub get an e-mail stamped with
 * nanoTime, so repeated runs never meet an existing account. Checks read shared state: the Stub's
 * accounts and outbox, the stored session, and the uid stored by the care-alert poll. Stub reads
 * are taken under the same Stub lock the server uses.
 */
package com.solmetro.patient

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.LayoutDirection
import com.solmetro.patient.data.ApiException
import com.solmetro.patient.data.SessionStore
import com.solmetro.patient.push.PatientAlertPoll
import com.solmetro.patient.ui.theme.SehatColors
import com.solmetro.stub.Stub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthTest : AppTest() {
    /** A fresh install; the one-time permission prompts are kept out of the way. */
    private fun freshInstall() {
        // Both one-time permission prompts are marked as answered before the first launch, so they
        // don't cover the auth home screen. commit() writes synchronously, so the launch already
        // sees the values.
        phone.app.getSharedPreferences("sehat_perms", 0).edit()
            .putBoolean("runtime_prompted_v49", true).putBoolean("exact_alarm_prompted", true).commit()
        phone.launch()
        phone.see("Welcome to Sehat")
    }

    /**
     * Reads the layout direction Compose resolved for the node showing this text; the
     * right-to-left checks use it to tell Urdu layout from English.
     */
    private fun direction(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().layoutInfo.layoutDirection

    private fun signIn(email: String, password: String) {
        phone.type("E-mail", email)
        phone.type("Password", password)
        phone.tap("Sign in")
    }

    @Test
    fun signUpThenUrduLaysTheAppOutRightToLeft() {
        val email = "sara.ur${System.nanoTime()}@example.pk"
        freshInstall()
        phone.tap("Create profile")
        phone.type("Name", "Sara Urdu")
        phone.type("E-mail", email)
        phone.type("Password", "secret123")
        phone.tap("Sign up")
        // Choosing Urdu right after sign-up sets the account language on the server; the check
        // below reads it back from the stub as ur.
        phone.tap("Urdu")
        phone.see("Hello, Sara Urdu")
        assertEquals(LayoutDirection.Rtl, direction("Hello, Sara Urdu"))
        synchronized(Stub) {
            val account = Stub.byEmail(email)!!
            assertEquals("ur", account.language)
            // Sign-up starts the care-alert poll for the new account.
            assertEquals(account.uid, PatientAlertPoll.storedUid(phone.app))
        }
    }

    @Test
    fun signInAfterAWrongPasswordOpensTheDashboardInTheAccountsLanguage() {
        val email = "nadia${System.nanoTime()}@example.pk"
        // The account is registered in Urdu on the server, and the fresh install never picked a
        // language. So a right-to-left dashboard shows that sign-in applies the account's own
        // language.
        val p = Stub.start().register(email, "secret123", "Nadia Noor", "ur")
        freshInstall()
        phone.tap("Sign in")
        signIn(email, "not-her-password")
        phone.see("Wrong email or password.")
        // Only the password is typed again: the e-mail from the failed attempt is expected to stay
        // in its field.
        phone.type("Password", "secret123")
        phone.tap("Sign in")
        phone.see("Hello, Nadia Noor")
        assertEquals(LayoutDirection.Rtl, direction("Hello, Nadia Noor"))
        assertEquals(p.uid, PatientAlertPoll.storedUid(phone.app))
    }

    @Test
    fun signOutClearsTheSessionAndBackCannotReturn() {
        launchSignedIn("Omar Out")
        phone.tap("Profile")
        phone.tap("Sign out")
        phone.see("Welcome to Sehat")
        // A new SessionStore reads the persisted uid, so null proves sign-out cleared the stored
        // session and not just the screen.
        assertNull(runBlocking { SessionStore(phone.app).firebaseUid.first() })
        // Back from the auth home must finish the activity instead of returning to the signed-in
        // screens.
        phone.back()
        assertTrue(phone.activity().isFinishing)
    }

    @Test
    fun passwordResetWithTheMailedCodeThenSignInWithTheNewPassword() {
        val email = "rana${System.nanoTime()}@example.pk"
        Stub.start().register(email, "old-secret", "Rana Reset", "en")
        freshInstall()
        phone.tap("Sign in")
        phone.tap("Forgot password?")
        phone.type("E-mail", email)
        phone.tap("Send reset code")
        phone.type("Code", "000000")
        phone.type("New password", "new-secret-1")
        phone.tap("Reset password")
        phone.see("Invalid or expired code. Try again.")
        // The right code is taken from the newest mail the stub sent to this address.
        phone.type("Code", synchronized(Stub) { Stub.outbox.last { it.to == email }.code })
        phone.tap("Reset password")
        // A successful reset leads to the sign-in screen rather than the dashboard, and the new
        // password then signs in.
        phone.see("Welcome back")
        signIn(email, "new-secret-1")
        phone.see("Hello, Rana Reset")
    }

    @Test
    fun themeSwitchOnAuthHomeSurvivesARestart() {
        freshInstall()
        phone.tap("Switch theme")
        phone.restart()
        phone.see("Welcome to Sehat")
        // After the restart, the theme colours still match the switch made before it, so the
        // choice was stored and applied again at start.
        assertEquals(Color(0xFF0F1B1E), SehatColors.background)
    }

    @Test
    fun aTakenEmailIsRefusedOnScreen() {
        val email = "taken${System.nanoTime()}@example.pk"
        Stub.start().register(email, "secret123", "Tahir Taken", "en")
        freshInstall()
        // The account count is taken before the attempt, so the equal count afterwards proves the
        // refused duplicate created nothing on the server.
        val accounts = synchronized(Stub) { Stub.patients.size }
        phone.tap("Create profile")
        phone.type("Name", "Second Tahir")
        phone.type("E-mail", email)
        phone.type("Password", "secret123")
        phone.tap("Sign up")
        phone.see("This email is already registered. Use Log in.")
        assertEquals(accounts, synchronized(Stub) { Stub.patients.size })
    }

    @Test
    fun apiExceptionMapsTheErrorBodiesNoScreenTestReaches() {
        // ApiException turns a status and a raw body into the user-facing message. These bodies
        // are checked directly because no screen flow here produces them.
        fun msg(status: Int, body: String) = ApiException(status, body).message
        assertEquals("Check your email and details.", msg(400, """{"code":"VALIDATION"}"""))
        assertEquals("No account for this email. Use Sign up.", msg(404, """{"code":"NOT_FOUND"}"""))
        assertEquals("Could not send email code. Try again in a minute.", msg(502, """{"code":"SMTP_FAILED"}"""))
        // The two 401 cases share this prefix and differ only in message_key, so the message
        // depends on that key and not only on the code.
        val unauthorized = """{"code":"UNAUTHORIZED","message_key":"errors."""
        assertEquals("This account has no password yet. Sign up again with a password.", msg(401, unauthorized + """password_not_set"}"""))
        assertEquals("Not authorized.", msg(401, unauthorized + """unauthorized"}"""))
        // A body that is not JSON gives HTTP, the status and the raw body as the message.
        assertEquals("HTTP 502: Bad gateway", msg(502, "Bad gateway"))
    }
}
