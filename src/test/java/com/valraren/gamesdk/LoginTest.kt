/*
 * Tests the login screen, AuthenActivity, against the stub server. Each test opens the screen
 * through openLoginScreen or from an explicit intent, types into its fields and clicks past its
 * double-click guard. It then checks the toast, dialog, broadcast or started activity that
 * follows. A successful login shows up as the login-success broadcast carrying a SplaySession. A
 * refusal leaves the login endpoint unasked, or sends no success broadcast. The locked account is
 * tried twice, once from a remembered device and once from a typed login, and both end at the same
 * dialog's call button.
 */
package com.valraren.gamesdk

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** Jobs 3, 12, 14, 15: the login screen's own account login, language, close, and the locked account. */
class LoginTest : SdkTestBase() {
    /**
     * openLogin sets this again each time, including when the language test reopens the screen, so
     * later lookups reach the current activity.
     */
    private lateinit var authen: AuthenActivity

    private fun openLogin(intent: Intent? = null) {
        // With no intent, the base class opens the screen. With one, a new AuthenActivity is built
        // from that intent and handed to loginTab.
        authen = if (intent == null) openLoginScreen()
        else loginTab(Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get())
        // The login button being there confirms that the login form is the one shown.
        assertTrue(authen.findViewById<View>(R.id.btn_login) != null)
    }

    /** Types and clicks as a player would, past the screen's one-second double-click guard. */
    private fun logIn(username: String, password: String) {
        authen.findViewById<EditText>(R.id.edt_username).setText(username)
        authen.findViewById<EditText>(R.id.edt_password).setText(password)
        click(R.id.btn_login)
    }

    private fun click(id: Int) {
        // Two seconds of looper time pass before every click, more than the guard's one second, so
        // several clicks in one test are never taken as a double click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        authen.findViewById<View>(id).performClick()
    }

    /** Waits for the locked dialog, checks its text and presses its call button. */
    private fun callFromLockedDialog() {
        // The locked answer arrives asynchronously, so the test waits for a dialog that is showing
        // and has a call button.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(R.id.btn_call) != null } == true })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Account locked01 is locked", dialog.findViewById<TextView>(R.id.lbl_content).text.toString())
        dialog.onBackPressed() // Back does not close it: the player chooses
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.btn_call).performClick()
    }

    @Test
    fun platformAccountLogsInAndIsWelcomed() {
        openLogin()
        // The spaces around the name are trimmed: the server receives player01 and returns the
        // same name.
        logIn(" player01 ", "pass123")
        assertTrue(waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null })
        val session = broadcast(SplayAction.LOGIN_SUCCESS_ACTION)!!.getParcelableExtra<SplaySession>("com.valraren.gamesdk.user")!!
        assertEquals("player01", session.userName)
        assertEquals("1000001", session.userId)
        assertEquals(0, session.accountType)
        assertEquals("", session.email)
        assertFalse(session.accessToken.isNullOrEmpty())
        assertEquals("player01", StubServer.lastParams("/accountapiv4/server/login")["username"])
        // The welcome toast has its own view, so its text is read from that view's message
        // TextView.
        val welcome = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString()
        assertEquals(authen.getString(R.string.welcome_back_msg, "player01"), welcome)
        assertTrue(authen.isFinishing)
    }

    @Test
    fun emptyFieldWrongPasswordBadAnswerAndNoNetworkAreRefused() {
        openLogin()
        // An empty password puts the error on the floating label and sends nothing, as the absence
        // of login params on the stub server shows.
        logIn("player01", "")
        val password = authen.findViewById<TextInputLayout>(R.id.password_float_label)
        assertEquals(authen.getString(R.string.validator_not_empty), password.error?.toString())
        assertNull(StubServer.lastParams("/accountapiv4/server/login"))

        logIn("player01", "wrong99")
        val title = authen.getString(R.string.title_login_err)
        // Wrong credentials come back as an alert dialog titled with the login error string and
        // carrying the server's message.
        assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() == title } == true })
        assertEquals("Wrong user name or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

        // A garbled answer turns into the maintenance toast, and no success broadcast follows.
        StubServer.setGarbled("/accountapiv4/server/login", true)
        logIn("player01", "pass123")
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == authen.getString(R.string.maintain_error_message) })
        assertNull(broadcast(SplayAction.LOGIN_SUCCESS_ACTION))

        // With no active network, the toast is checked at once, without waiting. reset has cleared
        // the stub's records, so the null params show that no login request was sent.
        shadowOf(authen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        StubServer.reset()
        logIn("player01", "pass123")
        assertEquals(authen.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast())
        assertNull(StubServer.lastParams("/accountapiv4/server/login"))
    }

    @Test
    fun lockedAccountDialogCallsSupport() {
        // A dialer activity is registered for ACTION_DIAL with tel data, so a dial intent can
        // resolve in Robolectric's package manager.
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
        shadowOf(game.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(game.packageManager).addIntentFilterForActivity(dialer,
            IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        val sdk = initSdk()
        StubServer.loginOnDevice("locked01", Utils.getDeviceId(game)) // a remembered device, its account locked since
        sdk.showLoginForm()
        callFromLockedDialog()
        // The activity started from the game carries the DIAL action and a tel: URI.
        assertEquals("tel", shadowOf(game).nextStartedActivity.also { assertEquals(Intent.ACTION_DIAL, it.action) }.data!!.scheme)

        // The second half starts from a fresh stub server and a newly opened login screen.
        StubServer.reset()
        openLogin()
        logIn("locked01", "pass123")
        callFromLockedDialog()
        // This time the dial intent is started from the login screen, not from the game.
        assertEquals(Intent.ACTION_DIAL, shadowOf(authen).nextStartedActivity.action)
        assertNull(broadcast(SplayAction.LOGIN_SUCCESS_ACTION))
    }

    @Test
    fun closingTheLoginScreenCancels() {
        openLogin()
        click(R.id.btn_close)
        // The cancel broadcast is sent asynchronously, and the screen finishes as well.
        assertTrue(waitUntil { broadcast(SplayAction.LOGIN_CANCEL_ACTION) != null })
        assertTrue(authen.isFinishing)
    }

    @Test
    fun languageSpinnerReopensTheScreenInTheChosenLanguage() {
        openLogin()
        // Choice 1 gives one language's login label and choice 0 switches back. Each choice
        // reopens the screen, and the loop follows it there.
        for ((choice, label) in listOf(1 to "Log in", 0 to "Đăng nhập")) {
            // One second of looper time passes first, so the selection is not caught by the guard.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The real Spinner's selection: Robolectric's setSelection(int) calls the listener even for the item already shown.
            authen.findViewById<Spinner>(R.id.language_spinner).setSelection(choice, false)
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(authen.isFinishing)
            val next = shadowOf(authen).nextStartedActivityForResult // takes over the game's request: no result to the game now
            // The request code is -1 and FLAG_ACTIVITY_FORWARD_RESULT is set, so the new screen
            // answers the game's original request in place of this one.
            assertTrue(next.requestCode == -1 && next.intent.flags and Intent.FLAG_ACTIVITY_FORWARD_RESULT != 0)
            // The forwarded intent is built into a fresh activity, which replaces authen, and its
            // login button must show the chosen language.
            openLogin(next.intent)
            assertEquals(label, authen.findViewById<Button>(R.id.btn_login).text.toString())
        }
    }
}
