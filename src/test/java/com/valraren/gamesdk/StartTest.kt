package com.valraren.gamesdk

import android.widget.Button
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.valraren.splay.R
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : SdkTestBase() {
    @Test
    fun unknownDeviceOpensTheLoginScreen() {
        initSdk().showLoginForm()
        waitUntil { shadowOf(game).peekNextStartedActivity() != null }
        val authen = openStarted(AuthenActivity::class.java).get()
        authen.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select() // the first launch shows the Sign-up tab
        waitUntil { authen.findViewById<Button>(R.id.btn_login) != null }
        assertNotNull(authen.findViewById<EditText>(R.id.edt_username))
        assertNotNull(authen.findViewById<EditText>(R.id.edt_password))
        assertNotNull(authen.findViewById<Button>(R.id.btn_login))
    }
}
