/*
 * These tests cover opening the login screen. An unknown device gets the username, password and
 * login views. showLoginForm called right after init waits for the config, then starts a screen
 * without a login error. AuthenActivity started with no extras still shows its tabs.
 */
package com.valraren.gamesdk

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.splay.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : SdkTestBase() {
    @Test
    fun unknownDeviceOpensTheLoginScreen() {
        val authen = openLoginScreen()
        assertNotNull(authen.findViewById<EditText>(R.id.edt_username))
        assertNotNull(authen.findViewById<EditText>(R.id.edt_password))
        assertNotNull(authen.findViewById<Button>(R.id.btn_login))
    }

    @Test
    fun showLoginFormRightAfterInitWaitsForTheConfig() {
        val sdk = SplayGameSDK.init(game, "test-api-key", "test-sandbox-key")
        sdk.showLoginForm() // at once, on the main thread, where the config's answer is delivered
        assertTrue(waitUntil { sdk.configuration != null })
        // Moving the looper clock past showLoginForm's three-second wait lets its delayed check
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(waitUntil { shadowOf(game).peekNextStartedActivity() != null })
        assertNull(broadcast(SplayAction.LOGIN_ERROR_ACTION))
    }

    @Test
    fun theLoginScreenOpenedWithoutExtrasShowsTheLogin() {
        initSdk()
        // The screen is built without the game's intent, so it has no extras.
        val authen = Robolectric.buildActivity(AuthenActivity::class.java).setup().get()
        assertTrue(waitUntil { authen.findViewById<View>(R.id.tabs) != null })
    }
}
