/*
 * Covers the OTP step that follows both a sign-up by mobile and a login of an account that is not
 * yet active, using the AuthenScreens helpers. Both paths end with the stub account marked active
 * and a login session under the trimmed mobile number or the account name. A wrong OTP leaves the
 * account inactive and lets the player try again.
 */
package com.valraren.gamesdk

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** Job 5: registering by mobile, and activating a not-active account from the login, with the OTP. */
class MobileRegisterTest : AuthenScreens() {
    private fun enterOtp(otp: String) {
        // The OTP field appears only once the server has answered the step before it, so the test
        // waits for it before typing.
        assertTrue(waitUntil { view<EditText>(R.id.edt_otp_full) != null })
        view<EditText>(R.id.edt_otp_full)!!.setText(otp)
        click(R.id.btn_confirm)
    }

    /**
     * This is null when no dialog has been shown yet, which keeps waitUntil polling.
     */
    private fun dialogMessage() =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun registerByMobileAndActivateWithTheOtp() {
        openAuthen() // the first launch shows the Sign-up tab
        assertTrue(waitUntil { view<View>(R.id.btn_mobile_register) != null })
        click(R.id.btn_mobile_register)
        assertTrue(waitUntil { view<View>(R.id.ccp) != null })
        fillRegisterForm(" 0987000111 ", "abc123") // spaces around the number: the OTP step gets it trimmed too
        click(R.id.btn_register)
        enterOtp(StubServer.OTP)
        assertEquals("0987000111", loginSession().userName)
        assertEquals(true, StubServer.account("0987000111")["active"])
        // The country picker is left as it is, and 84 is the code the activation request carries.
        assertEquals("84", StubServer.lastParams("/accountapiv4/server/register_mobile_active")["country_code"])
        assertTrue(authen.isFinishing)
    }

    @Test
    fun notActiveAccountFromTheLoginIsActivatedWithTheOtp() {
        openAuthen()
        // Tab 0 holds the login form.
        authen.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        assertTrue(waitUntil { view<View>(R.id.btn_login) != null })
        view<EditText>(R.id.edt_username)!!.setText("inactive01")
        view<EditText>(R.id.edt_password)!!.setText("pass123")
        click(R.id.btn_login)
        enterOtp("654321") // a wrong OTP: the server's message, and the screen stays
        assertTrue(waitUntil { dialogMessage() == "Wrong OTP" })
        // Dismissing the message leaves the OTP field in place, and enterOtp fills it again.
        ShadowDialog.getLatestDialog().dismiss()
        assertEquals(false, StubServer.account("inactive01")["active"])
        enterOtp(StubServer.OTP)
        assertEquals("inactive01", loginSession().userName)
        assertEquals(true, StubServer.account("inactive01")["active"])
    }
}
