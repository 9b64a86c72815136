/*
 * Tests the guest account path using the AuthenScreens helpers. guestLogin logs in with the guest
 * button and returns the session the game received. The other tests start from that guest to check
 * the reminder, the purchase guard and the info screen, and each ends in the bind form. Binding is
 * checked on both sides: in the session the game receives and in the account StubServer then
 * holds.
 */
package com.valraren.gamesdk

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Jobs 6 (guest login), 7 (guest reminder and binding; a guest's purchase) and 8 (guest account info). */
class GuestTest : AuthenScreens() {
    /** The login screen's guest button; answers the session the game received. */
    private fun guestLogin(): SplaySession {
        openAuthen()
        // Tab 0 holds the guest button; the wait covers its asynchronous layout.
        view<TabLayout>(R.id.tabs)!!.getTabAt(0)!!.select()
        assertTrue(waitUntil { view<View>(R.id.btn_guest_login) != null })
        click(R.id.btn_guest_login)
        return loginSession()
    }

    /** The SDK's guest dialog on the game's screen, once it shows (the login's banner popup may come over it). */
    private fun shownDialog(): Dialog {
        // Matches on lbl_content, which the guest dialog holds, and takes the latest such dialog
        // still showing.
        fun find() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.lbl_content) != null }
        assertTrue(waitUntil { find() != null })
        return find()!!
    }

    private fun text(id: Int) = view<TextView>(id)!!.text.toString()

    @Test
    fun guestButtonLogsInAsGuest() {
        val guest = guestLogin()
        // A guest has account type 1 and a generated name, and the stub stores the same id and
        // type.
        assertEquals(1, guest.accountType)
        assertTrue(guest.userName!!.startsWith("_fastlogin_"))
        assertEquals(guest.userId, StubServer.account(guest.userName)["user_id"].toString())
        assertEquals(1, StubServer.account(guest.userName)["account_type"])
        // A successful guest login closes the login screen.
        assertTrue(authen.isFinishing)
    }

    @Test
    fun rememberedGuestIsRemindedAndBindsAName() {
        val guest = guestLogin()
        initSdk().showLoginForm() // the game's next launch
        val dialog = shownDialog()
        assertEquals(game.getString(R.string.fast_login_account), dialog.findViewById<TextView>(R.id.lbl_content).text.toString())
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        // OK lets the game go on as the guest, then opens the form for binding a name.
        assertEquals(guest.userName, loginSession().userName) // the game goes on as the guest
        authen = openStarted(AuthenActivity::class.java).get()
        assertTrue(waitUntil { view<View>(R.id.edt_password_confirm) != null })
        fillRegisterForm("boundhero1", "abc123")
        click(R.id.btn_register)
        val bound = finishRegisterSuccess("boundhero1")
        // Binding keeps the guest's user id and changes the account type to 0.
        assertEquals(listOf(guest.userId, 0), listOf(bound.userId, bound.accountType))
        assertEquals(0, StubServer.account("boundhero1")["account_type"])
        assertEquals("abc123", StubServer.account("boundhero1")["password"])
    }

    @Test
    fun guestPurchaseAsksToBindAndATakenNameGetsSuggestions() {
        val guest = guestLogin()
        SplayGameSDK.getInstance().buyInAppItem("gold.pack.20k", "order-1")
        val dialog = shownDialog()
        dialog.onBackPressed() // Back does not close it: the player chooses
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(game).peekNextStartedActivity()) // no payment screen for a guest
        assertEquals(game.getString(R.string.lbl_fast_login_warning_vi), dialog.findViewById<TextView>(R.id.lbl_content).text.toString())
        dialog.findViewById<Button>(R.id.btn_ok).performClick()
        authen = openStarted(AuthenActivity::class.java).get()
        assertTrue(waitUntil { view<View>(R.id.edt_password_confirm) != null })
        assertEquals(authen.getString(R.string.title_bind_account), text(R.id.title))
        fillRegisterForm("player01", "abc123")
        click(R.id.btn_register)
        // player01 is taken, so instead of registering, the form shows three suggested names.
        assertTrue(waitUntil { view<RadioGroup>(R.id.radio_group_username)?.childCount == 3 })
        (view<RadioGroup>(R.id.radio_group_username)!!.getChildAt(0) as RadioButton).isChecked = true
        click(R.id.btn_register)
        // The first suggestion is player011; choosing it and registering again binds that name.
        val bound = finishRegisterSuccess("player011")
        assertEquals(listOf(guest.userId, 0), listOf(bound.userId, bound.accountType))
        assertEquals(guest.userId, StubServer.account("player011")["user_id"].toString())
        // Binding never reaches the plain register endpoint.
        assertNull(StubServer.lastParams("/accountapiv4/server/register"))
    }

    @Test
    fun guestInfoScreenShowsTheGuestAndLeadsToBinding() {
        val guest = guestLogin()
        // These extras open the guest's info screen directly for the given id and name.
        val intent = Intent(game, AuthenActivity::class.java).putExtra(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE, true)
            .putExtra(Constants.SPLAY_USER_ID, guest.userId).putExtra(Constants.SPLAY_USER_NAME, guest.userName)
        authen = Robolectric.buildActivity(AuthenActivity::class.java, intent).setup().get()
        assertTrue(waitUntil { view<View>(R.id.tv_user_id) != null })
        val notSet = authen.getString(R.string.field_not_set)
        // A guest has no mobile number or email, so both show the not-set text.
        assertEquals(listOf(guest.userId, guest.userName, notSet, notSet),
            listOf(text(R.id.tv_user_id), text(R.id.tv_username), text(R.id.tv_mobile), text(R.id.tv_email)))
        // Finish leads to the same bind form that the reminder opens.
        click(R.id.btn_finish)
        assertTrue(waitUntil { view<View>(R.id.edt_password_confirm) != null })
        assertEquals(authen.getString(R.string.title_bind_account), text(R.id.title))
    }
}
