package com.valraren.gamesdk

import android.os.Looper
import android.view.View
import android.view.WindowManager
import com.valraren.gamesdk.widgets.FloatButton
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubserver.StubServer
import java.time.Duration

/** Job 30: setUseSDKButton puts the SDK's floating button over the game; it opens the in-game menu. */
class FloatButtonTest : SdkTestBase() {
    private fun floatButtons() =
        Shadow.extract<ShadowWindowManagerImpl>(game.getSystemService(WindowManager::class.java)).views.filterIsInstance<FloatButton>()

    @Test
    fun theSdkButtonOpensTheInGameMenuAndGoesAway() {
        val sdk = initSdk()
        assertTrue(waitUntil { StubServer.lastParams("/spa/button/appinfo") != null && sdk.preferenceHelper!!.ingameButton })
        sdk.setUseSDKButton(true)
        floatButtons().single().findViewById<View>(R.id.chathead_imageview).performClick()
        assertTrue(waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            game.fragmentManager.findFragmentByTag("TAG_DIALOG")?.view?.findViewById<View>(R.id.txtThongBao) != null
        })
        sdk.setUseSDKButton(true) // asked again: still one button
        assertEquals(1, floatButtons().size)
        sdk.setUseSDKButton(false)
        assertEquals(0, floatButtons().size)
    }
}
