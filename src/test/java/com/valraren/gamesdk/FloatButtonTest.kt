/*
 * Drives the SDK's floating button, which is a view added to the game's window manager and found
 * through Robolectric's window-manager shadow. Each test enables the button only after the
 * in-game-button preference has arrived, then clicks or drags it, and finally switches it off.
 */
package com.valraren.gamesdk

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.valraren.gamesdk.widgets.FloatButton
import com.valraren.splay.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
            // Idling the main looper in 20 ms steps inside the wait lets the click's posted work
            // open the menu.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            game.fragmentManager.findFragmentByTag("TAG_DIALOG")?.view?.findViewById<View>(R.id.txtThongBao) != null
        })
        sdk.setUseSDKButton(true) // asked again: still one button
        assertEquals(1, floatButtons().size)
        sdk.setUseSDKButton(false)
        assertEquals(0, floatButtons().size)
    }

    @Test
    fun aDiagonalDragMovesTheButtonAndARemovedButtonStaysStill() {
        val sdk = initSdk()
        assertTrue(waitUntil { sdk.preferenceHelper!!.ingameButton })
        sdk.setUseSDKButton(true)
        val button = floatButtons().single()
        button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED) // the window's layout, as a device does
        button.layout(0, 0, button.measuredWidth, button.measuredHeight)
        val image = button.findViewById<View>(R.id.chathead_imageview)
        val size = image.width.toFloat()
        val (x, y) = button.params.x to button.params.y
        // Each event is at screen point 300,400 moved by dx,dy, so the drag is measured from the
        // down point.
        fun touch(action: Int, dx: Float, dy: Float) = image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 300 + dx, 400 + dy, 0))
        touch(MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(MotionEvent.ACTION_MOVE, size, -size / 2) // right and up
        touch(MotionEvent.ACTION_UP, size, -size / 2)
        // Worked case: with an image 100 px wide the drag is +100, -50, and the window position
        // moves by the same amounts.
        assertEquals(x + size.toInt() to y - (size / 2).toInt(), button.params.x to button.params.y)
        // A drag is not a click, so no menu opens.
        assertNull(game.fragmentManager.findFragmentByTag("TAG_DIALOG"))
        sdk.setUseSDKButton(false) // gone before its idle timers (5 s, then 3 s) end
        // Idling 9 s runs past both timers' total of 8 s after the button is removed; the test
        // fails if they throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
    }
}
