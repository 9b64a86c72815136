/*
 * Robolectric tests of account flows on a logged-in SDK backed by StubServer. Each test taps views
 * and types into the real screens and dialogs, uses waitUntil for asynchronous work, and checks
 * both what the screens show and what the stub then holds. The delete tests build a chain of
 * steps, deleteScreen then deleteUpToTheChoice then otpStep, where each step continues on the
 * previous step's screen. The other tests collect callback results in answers or read the game's
 * broadcasts.
 */
package com.valraren.gamesdk

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.models.SplaySession
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.net.URL
import java.time.Duration

/** Jobs 17, 27, 28, 29: deleting the account, rating the app, the avatar, and the update-info reminder. */
class AccountTest : SdkTestBase() {
    /**
     * Set by deleteScreen; the later step helpers act on it, so they must run after it.
     */
    private lateinit var screen: AuthenActivity
    /**
     * Callback results, appended as they arrive; waiting for it to be non-empty marks the end of
     * the asynchronous call.
     */
    private val answers = mutableListOf<String>()

    /** deleteUser's first screen, asking for the logged-in player's password. */
    private fun deleteScreen() {
        logInRemembered().deleteUser()
        // deleteUser starts an activity from the game; the test waits for that start, then builds
        // the activity itself.
        waitUntil { shadowOf(game).peekNextStartedActivity() != null }
        screen = openStarted(AuthenActivity::class.java).get()
        assertTrue(waitUntil { screen.findViewById<View>(R.id.edt_password) != null })
        // The username field arrives filled with the logged-in player, so only the password has to
        // be typed.
        assertEquals("player01", screen.findViewById<EditText>(R.id.edt_username).text.toString())
    }

    /** Then the password, the account's info, and the choice of mobile or email. */
    private fun deleteUpToTheChoice() {
        deleteScreen()
        screen.type(R.id.edt_password, "pass123")
        tapAndWait(screen, R.id.btn_next, R.id.btn_finish)
        assertEquals("1000001", screen.findViewById<TextView>(R.id.tv_user_id).text.toString())
        // The mobile number is masked except for its last three digits, 678, which otpStep types
        // to confirm the number.
        assertEquals("*******678", screen.findViewById<TextView>(R.id.tv_mobile).text.toString())
        tapAndWait(screen, R.id.btn_finish, R.id.radio_mobile)
    }

    /** The showing dialog that holds view [id] (others, such as the in-game menu, may show over it). */
    private fun dialogShowing(id: Int): Dialog {
        // lastOrNull takes the most recently shown dialog that still shows and holds the view.
        fun find() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
        assertTrue(waitUntil { find() != null })
        return find()!!
    }

    private fun otpStep() {
        screen.findViewById<RadioButton>(R.id.radio_mobile).isChecked = true
        screen.type(R.id.edt_last_digit, "678")
        tapAndWait(screen, R.id.btn_next, R.id.edt_otp_full)
    }

    @Test
    fun deleteUserByOtpRemovesTheAccountAndLogsOut() {
        deleteUpToTheChoice()
        otpStep()
        // StubServer.OTP is the code the stub accepts; the wrong-OTP test types a different one.
        screen.type(R.id.edt_otp_full, StubServer.OTP)
        tap(screen.findViewById(R.id.btn_next))
        val done = dialogShowing(R.id.lbl_content)
        assertEquals("Account player01 was deleted", done.findViewById<TextView>(R.id.lbl_content).text.toString())
        // The account is already gone from the stub before the player presses OK.
        assertNull(StubServer.account("player01"))
        done.findViewById<View>(R.id.btn_ok).performClick()
        assertTrue(screen.isFinishing)
        // OK finishes the screen and the logout is broadcast to the game.
        assertTrue(waitUntil { broadcast(SplayAction.LOGOUT_SUCCESS_ACTION) != null })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)) // past OK's countdown: no second logout
        assertFalse(waitUntil(2) { broadcasts.count { it.action == SplayAction.LOGOUT_SUCCESS_ACTION } > 1 })
    }

    @Test
    fun deleteUserByEmailRemovesTheAccount() {
        deleteUpToTheChoice()
        screen.findViewById<RadioButton>(R.id.radio_email).isChecked = true
        // noticeAfter runs the tap and returns the alert it brings up; on the email path the
        // account is deleted with no OTP step.
        val done = noticeAfter { tap(screen.findViewById(R.id.btn_next)) }
        assertEquals("Account player01 was deleted", shadowOf(done).message)
        assertNull(StubServer.account("player01"))
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { screen.isFinishing })
    }

    @Test
    fun deleteUserRefusesAWrongPasswordOrOtp() {
        deleteScreen()
        screen.type(R.id.edt_password, "wrong99")
        assertEquals("Wrong user name or password", shadowOf(noticeAfter { tap(screen.findViewById(R.id.btn_next)) }).message)
        // A wrong password keeps the player on the password step, since the info screen's finish
        // button never appears.
        assertNull(screen.findViewById<View>(R.id.btn_finish))
        screen.type(R.id.edt_password, "pass123")
        tapAndWait(screen, R.id.btn_next, R.id.btn_finish)
        tapAndWait(screen, R.id.btn_finish, R.id.radio_mobile)
        otpStep()
        screen.type(R.id.edt_otp_full, "654321")
        assertEquals("Wrong OTP", shadowOf(noticeAfter { tap(screen.findViewById(R.id.btn_next)) }).message)
        // Both refusals leave the account in place.
        assertNotNull(StubServer.account("player01"))
    }

    @Test
    fun uploadImageAnswersItsUrlAndTheAvatarLinkFollowsTheUserId() {
        val sdk = logInRemembered()
        // The bytes come from the stub's image address, so the upload can be compared with what
        // comes back.
        val png = URL("https://services.example/img/avatar.png").readBytes()
        sdk.uploadImage(Base64.encodeToString(png, Base64.NO_WRAP), object : OnUploadImageListener {
            override fun onSuccess(imageUrl: String?) { answers.add(imageUrl!!) }
            override fun onError() { answers.add("error") }
        })
        assertTrue(waitUntil { answers.isNotEmpty() })
        // The returned URL serves exactly the uploaded bytes.
        assertEquals(png.toList(), URL(answers[0]).readBytes().toList())
        // The expected link holds the user id 1000001 in both its path and its file name.
        assertEquals("http://avatar.example/avatar/account/1/1000/1000001/1000001.png.200.200.cache", sdk.getAvatarLink())
    }

    @Test
    fun updateInfoReminderOpensTheAccountPageOrGoesOnToTheGame() {
        val sdk = logInRemembered()
        val user = broadcast(SplayAction.LOGIN_SUCCESS_ACTION)!!.getParcelableExtra<SplaySession>("com.valraren.gamesdk.user")!!
        // Cleared so that the login broadcast checked below can only come from the reminder.
        broadcasts.clear()
        sdk.showDialog(user)
        val reminder = dialogShowing(R.id.btn_ok)
        reminder.onBackPressed() // Back does not close it: the player chooses
        assertTrue(reminder.isShowing)
        reminder.findViewById<View>(R.id.btn_ok).performClick()
        val page = shadowOf(game).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse("http://account-portal.example"), page.data)
        // Opening the page also lets the login go on, with a new login broadcast that carries the
        // same player.
        assertTrue(waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null })
        assertEquals("player01", broadcast(SplayAction.LOGIN_SUCCESS_ACTION)!!
            .getParcelableExtra<SplaySession>("com.valraren.gamesdk.user")!!.userName)
        broadcasts.clear()
        sdk.showDialog(user)
        // The second run takes the other button, which goes on to the game without opening any
        // page.
        dialogShowing(R.id.btn_guest_login).findViewById<View>(R.id.btn_guest_login).performClick()
        assertTrue(waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null })
        assertNull(shadowOf(game).nextStartedActivity)
    }

    @Test
    fun rateAppWithoutThePlayStoreReportsItsFailure() {
        // As on a device without the Play Store: its review service cannot be bound (Robolectric binds any by default).
        shadowOf(game.application).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        initSdk().rateApp(game, object : OnrateappListener {
            override fun onSuccess(message: String?) { answers.add(message!!) }
            override fun onError(message: String?) { answers.add("error $message") }
        })
        assertTrue(waitUntil { answers.isNotEmpty() })
        assertEquals(listOf("error rateApp failed"), answers)
    }
}
