/*
 * Walks the login screen's forgot-password flow against the stub server. forgotScreen opens the
 * flow and types a user name, and forgot moves on to the choice between the masked mobile and the
 * email. The mobile path checks the last digits, then the OTP, then sets a new password, and the
 * test proves it by logging in with that password on the reopened screen. The email path ends in a
 * notice and a new login screen. Refusals are read from the toast or notice they cause, and from
 * the stub account's password staying unchanged.
 */
package com.valraren.gamesdk

import android.content.DialogInterface
import android.view.View
import android.widget.RadioButton
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Job 11: forgot password by mobile (last digits, OTP, new password) and by email, and the refusals on the way. */
class RecoveryTest : SdkTestBase() {
    /**
     * Set again when the login screen reopens, so later lookups reach the current activity.
     */
    private lateinit var authen: AuthenActivity

    /** "Forgot password" on the login screen, with [username] typed in. */
    private fun forgotScreen(username: String) {
        authen = openLoginScreen()
        // This taps Forgot and waits for the Next button of the next form, so the name is typed
        // into the right field.
        tapAndWait(authen, R.id.txt_forgot_pass, R.id.btn_next)
        authen.type(R.id.edt_username, username)
    }

    /** Step one, for [username]: its masked mobile and email to choose from. */
    private fun forgot(username: String) {
        forgotScreen(username)
        tapAndWait(authen, R.id.btn_next, R.id.radio_mobile)
    }

    private fun toastAfter(action: () -> Unit): String? {
        // The reset stops an older toast from being returned. If no toast comes, waitUntil's
        // result is ignored and null is returned, which fails the caller's assertEquals.
        ShadowToast.reset()
        action()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun forgotByMobileSetsTheNewPasswordThatThenLogsIn() {
        forgot("player01")
        // The mobile is shown masked, ending in its last three digits, 678.
        assertTrue(authen.findViewById<RadioButton>(R.id.radio_mobile).text.endsWith("*******678"))
        authen.findViewById<RadioButton>(R.id.radio_mobile).isChecked = true
        // The check accepts 5678 here and 678 in the refusal test, but refuses 1111.
        authen.type(R.id.edt_last_digit, "5678")
        tapAndWait(authen, R.id.btn_next, R.id.edt_otp_full)
        authen.type(R.id.edt_otp_full, StubServer.OTP)
        tapAndWait(authen, R.id.btn_next, R.id.btn_reset_pw)
        authen.type(R.id.edt_password, "fresh789")
        authen.type(R.id.edt_password_confirm, "fresh789")
        // noticeAfter returns the dialog shown after the tap, and its message is the success
        // string.
        val done = noticeAfter { tap(authen.findViewById(R.id.btn_reset_pw)) }
        assertEquals(authen.getString(R.string.update_password_successfully), shadowOf(done).message)
        assertEquals("fresh789", StubServer.account("player01")!!["password"])
        // The positive button finishes the screen and starts the login screen again for a result.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { authen.isFinishing })
        // The login screen opens again, and the new password logs in.
        val again = shadowOf(authen).nextStartedActivityForResult
        // The started intent rebuilds the login screen, and loginTab puts it on its login tab.
        authen = loginTab(Robolectric.buildActivity(AuthenActivity::class.java, again.intent).setup().get())
        authen.type(R.id.edt_username, "player01")
        authen.type(R.id.edt_password, "fresh789")
        tap(authen.findViewById(R.id.btn_login))
        assertTrue(waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null })
        val user = broadcast(SplayAction.LOGIN_SUCCESS_ACTION)!!.getParcelableExtra<SplaySession>("com.valraren.gamesdk.user")
        assertEquals("player01", user!!.userName)
    }

    @Test
    fun forgotByEmailSendsTheLinkAndReopensTheLoginScreen() {
        forgot("player01")
        authen.findViewById<RadioButton>(R.id.radio_email).isChecked = true
        val sent = noticeAfter { tap(authen.findViewById(R.id.btn_next)) }
        // The notice names the masked email that the link was sent to.
        assertEquals("A link to reset your password was sent to p***@mail.example", shadowOf(sent).message)
        assertEquals("player01", StubServer.lastParams("/accountapiv4/server/forgot_by_email")["username"])
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { authen.isFinishing })
        assertEquals(AuthenActivity::class.java.name, shadowOf(authen).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun unknownUserWrongLastDigitsAndWrongOtpAreRefused() {
        forgotScreen("nobody99")
        // An unknown name gets the account_not_exist toast, and the flow does not move to the
        // contact step.
        assertEquals(authen.getString(R.string.account_not_exist), toastAfter { tap(authen.findViewById(R.id.btn_next)) })
        assertNull(authen.findViewById<View>(R.id.radio_mobile))

        // forgot opens a fresh login screen and starts over with a known account.
        forgot("player01")
        val firstStep = authen.findViewById<View>(R.id.radio_mobile)
        authen.findViewById<RadioButton>(R.id.radio_mobile).isChecked = true
        authen.type(R.id.edt_last_digit, "1111")
        assertEquals("The digits do not match the account's mobile number", toastAfter { tap(authen.findViewById(R.id.btn_next)) })
        // firstStep is kept, so the test can show that the same step is still shown after the
        // refusal.
        assertTrue(firstStep.isShown)
        authen.type(R.id.edt_last_digit, "678")
        tapAndWait(authen, R.id.btn_next, R.id.edt_otp_full)
        // Five digits get the must_input_otp toast. Six wrong digits get the server's Wrong OTP
        // notice.
        authen.type(R.id.edt_otp_full, "12345")
        assertEquals(authen.getString(R.string.must_input_otp), toastAfter { tap(authen.findViewById(R.id.btn_next)) })
        authen.type(R.id.edt_otp_full, "654321")
        val wrong = noticeAfter { tap(authen.findViewById(R.id.btn_next)) }
        assertEquals("Wrong OTP", shadowOf(wrong).message)
        assertNull(authen.findViewById<View>(R.id.btn_reset_pw))
        // None of the refusals changed the stored password.
        assertEquals("pass123", StubServer.account("player01")!!["password"])
        tapAndWait(authen, R.id.btn_back, R.id.radio_mobile) // one step back: the contact step
    }
}
