/*
 * Tests the Sign-up tab of the login screen: registering a new name, the suggestions offered for a
 * taken name, the form's validation rules, and the ToS and Privacy links. AuthenScreens, below,
 * holds the shared steps. It opens the screen through showLoginForm, clicks past the double-click
 * guard, fills the four register fields and completes the success screen, and its loginSession
 * reads the session from the login-success broadcast. A registration is checked both on the stub
 * server's stored account and in the returned session.
 */
package com.valraren.gamesdk

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.time.Duration

/** Jobs 4 (register by user name, a taken name's suggestions) and 13 (ToS / Privacy pages), and the form's rules. */
class RegisterTest : AuthenScreens() {
    /**
     * Tab 1 is Sign-up, and the confirm-password field exists only there, so waiting for it
     * confirms the switch.
     */
    private fun openSignUp() {
        openAuthen()
        view<TabLayout>(R.id.tabs)!!.getTabAt(1)!!.select()
        assertTrue(waitUntil { view<View>(R.id.edt_password_confirm) != null })
    }

    @Test
    fun registerShowsSuccessThenLogsIn() {
        openSignUp()
        fillRegisterForm("newhero7", "abc123")
        click(R.id.btn_register)
        // The success screen shows the name, and its button logs the game in.
        assertEquals("newhero7", finishRegisterSuccess("newhero7").userName)
        assertEquals("abc123", StubServer.account("newhero7")["password"])
        assertTrue(authen.isFinishing)
    }

    @Test
    fun takenNameOffersSuggestionsAndRegistersThePickedOne() {
        openSignUp()
        fillRegisterForm("player01", "abc123")
        click(R.id.btn_register)
        // A taken name makes the server offer three names as radio buttons, the first being
        // player011.
        assertTrue(waitUntil { view<RadioGroup>(R.id.radio_group_username)?.childCount == 3 })
        val first = view<RadioGroup>(R.id.radio_group_username)!!.getChildAt(0) as RadioButton
        assertEquals("player011", first.text.toString())
        // Checking a suggestion copies it into the user name field, and the second register sends
        // that name.
        first.isChecked = true
        assertEquals("player011", view<EditText>(R.id.edt_username)!!.text.toString())
        click(R.id.btn_register)
        assertEquals("player011", finishRegisterSuccess("player011").userName)
        assertEquals("abc123", StubServer.account("player011")["password"])
    }

    @Test
    fun formRulesStopTheRequest() {
        openSignUp()
        // Gives the four error texts in form order: user name, password, confirm, ToS. The user
        // name error sits on the EditText, while the password ones sit on their TextInputLayouts.
        fun errors(user: String, pw: String, confirm: String = pw, tos: Boolean = true): List<String?> {
            fillRegisterForm(user, pw, confirm, tos)
            click(R.id.btn_register)
            return listOf(view<TextView>(R.id.edt_username)!!.error, view<TextInputLayout>(R.id.password_float_label)!!.error,
                view<TextInputLayout>(R.id.password_confirm_float_label)!!.error, view<CheckBox>(R.id.chbox_tos)!!.error)
                .map { it?.toString() }
        }
        // Shorthand for looking up the expected message strings.
        val s = { id: Int -> authen.getString(id) }
        assertEquals(listOf(s(R.string.validator_not_empty), null, null, null), errors("", "abc123"))
        // ab1, three characters, and hero_01, with its underscore, both get the length message.
        assertEquals(listOf(s(R.string.validator_user_name_string_length), null, null, null), errors("ab1", "abc123"))
        assertEquals(listOf(s(R.string.validator_user_name_string_length), null, null, null), errors("hero_01", "abc123"))
        assertEquals(listOf(s(R.string.validator_user_name_only_number), null, null, null), errors("12345678", "abc123"))
        // abcd and aaaa are both refused as too simple.
        assertEquals(listOf(s(R.string.validator_simple_user), null, null, null), errors("abcd", "abc123"))
        assertEquals(listOf(s(R.string.validator_simple_user), null, null, null), errors("aaaa", "abc123"))
        assertEquals(listOf(null, s(R.string.validator_not_empty), null, null), errors("hero2024", ""))
        assertEquals(listOf(null, s(R.string.validator_password_length), null, null), errors("hero2024", "abcdef"))
        // A space in abc 123 gets the password length message, like the six letters of abcdef.
        assertEquals(listOf(null, s(R.string.validator_password_length), null, null), errors("hero2024", "abc 123"))
        assertEquals(listOf(null, null, s(R.string.validator_confirm_password), null), errors("hero2024", "abc123", "abc124"))
        // A password equal to the user name is flagged on the password field.
        assertEquals(listOf(null, s(R.string.validator_username_different_from_pass), null, null), errors("hero2024", "hero2024"))
        assertEquals(listOf(null, null, null, s(R.string.validator_tos_required)), errors("hero2024", "abc123", tos = false))
        // No case in this list reached the register endpoint.
        assertNull(StubServer.lastParams("/accountapiv4/server/register"))
    }

    @Test
    fun termsAndPrivacyOpenTheConfiguredPages() {
        openSignUp()
        // Clicks the span at [index] in the ToS checkbox text, which opens its page in a web view.
        // Index 0 is the terms and index 1 the privacy page.
        fun openLink(index: Int): String? {
            val box = view<CheckBox>(R.id.chbox_tos)!!
            (box.text as Spanned).getSpans(0, box.text.length, ClickableSpan::class.java)[index].onClick(box)
            assertTrue(waitUntil { view<WebView>(R.id.web_view) != null })
            return shadowOf(view<WebView>(R.id.web_view)).lastLoadedUrl
        }
        assertEquals("https://services.example/page/tos_vi", openLink(0))
        // The page's title is the ToS string from the app's resources.
        assertEquals(authen.getString(R.string.tos_2), view<TextView>(R.id.title)!!.text.toString())
        click(R.id.btn_close) // back to the register form
        // This waits until the web view is gone and the form's checkbox is back.
        assertTrue(waitUntil { view<View>(R.id.web_view) == null && view<View>(R.id.chbox_tos) != null })
        assertEquals("https://services.example/page/privacy_vi", openLink(1))
        authen.onBackPressed() // Back, too, is one step: the form
        assertTrue(view<View>(R.id.web_view) == null && view<View>(R.id.chbox_tos) != null && !authen.isFinishing)
    }
}

/** The login screen's steps that the register and guest tests share. */
abstract class AuthenScreens : SdkTestBase() {
    /**
     * Set by openAuthen, which each test calls first.
     */
    lateinit var authen: AuthenActivity

    /** showLoginForm on this device, and the screen it starts. */
    fun openAuthen() {
        initSdk().showLoginForm()
        // Waits until the SDK has started its activity from the game, before openStarted brings it
        // up.
        waitUntil { shadowOf(game).peekNextStartedActivity() != null }
        authen = openStarted(AuthenActivity::class.java).get()
    }

    fun <T : View> view(id: Int): T? = authen.findViewById(id)

    /** Clicks as a player would, past the screens' one-second double-click guard. */
    fun click(id: Int) {
        // Two seconds of looper time pass before each click, more than the guard's one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view<View>(id)!!.performClick()
    }

    /** The register and the guest-bind forms share their fields. */
    fun fillRegisterForm(user: String, pw: String, confirm: String = pw, tos: Boolean = true) {
        view<EditText>(R.id.edt_username)!!.setText(user)
        view<EditText>(R.id.edt_password)!!.setText(pw)
        view<EditText>(R.id.edt_password_confirm)!!.setText(confirm)
        // Checking the ToS box is the last rule the form checks.
        view<CheckBox>(R.id.chbox_tos)!!.isChecked = tos
    }

    /** The register-success screen shows [name]; its button logs the game in: answers the session broadcast. */
    fun finishRegisterSuccess(name: String): SplaySession {
        // The success screen appears only after the server has answered, so the test waits for its
        // finish button.
        assertTrue(waitUntil { view<View>(R.id.btn_finish) != null })
        assertEquals(name, view<TextView>(R.id.tv_username)!!.text.toString())
        click(R.id.btn_finish)
        return loginSession()
    }

    /** The session of the login broadcast the game receives next. */
    fun loginSession(): SplaySession {
        assertTrue(waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null })
        // broadcasts is cleared after reading, so the next call waits for a new broadcast instead
        // of returning this one.
        return broadcast(SplayAction.LOGIN_SUCCESS_ACTION)!!.getParcelableExtra<SplaySession>(Constants.SPLAY_USER_SESSION)!!
            .also { broadcasts.clear() }
    }
}
