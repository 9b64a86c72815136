/*
 * Drives ExampleGameActivity under Robolectric from start to screenshot. It builds the activity,
 * waits for the SDK configuration and logs player01 in when needed. It then makes one call, waits
 * until that call starts a screen, shows a dialog or sends a broadcast, and saves the topmost
 * window as a PNG. run and shownDialog share dialogsBefore, so only dialogs shown after the call
 * count. open takes the started activity off the queue that run and logIn only peek at.
 */
package com.valraren.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.SdkTestBase
import com.valraren.splay.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.Duration

/**
 * Runs the example game under Robolectric against the stand-in server (not a test: see README, "Run the example").
 * -Dexample.call picks the call (default showLoginForm); the other calls first log the seeded player01 in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleRun : SdkTestBase() { // SdkTestBase: the stand-in server and the host's duties
    private lateinit var example: ExampleGameActivity

    @Test
    fun run() {
        ShadowLog.stream = null // the example prints its own lines only
        example = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        waitUntil { example.sdk.configuration != null }
        val call = System.getProperty("example.call", "showLoginForm")
        if (call != "showLoginForm") logIn()
        val before = example.received
        // Set after logIn, so the banner that login showed is not taken for the call's result.
        dialogsBefore = ShadowDialog.getShownDialogs().size
        example.call(call)
        // Any one of three signs ends the wait: a started activity, a new dialog that is showing,
        // or a broadcast counted after the call.
        waitUntil(10) { shadowOf(example).peekNextStartedActivity() != null || shownDialog() != null || example.received > before }
        val started = shadowOf(example).peekNextStartedActivity()?.let { open() }
        waitUntil(3) { false } // the screen loads its content (network answers, images)
        val dialog = shownDialog()
        // The started screen comes first, then the newest dialog, then the game itself; after a
        // logout that only broadcasts, the file shows ExampleGameActivity.
        save(started?.window ?: dialog?.window ?: example.window,
            (started ?: dialog ?: example).javaClass.simpleName + if (started?.isFinishing == true) " (finished)" else "")
    }

    /** As a player does: log in player01 on the login screen. */
    private fun logIn() {
        example.call("showLoginForm")
        waitUntil { shadowOf(example).peekNextStartedActivity() != null }
        val login = open()
        login.findViewById<EditText>(R.id.edt_username).setText("player01")
        login.findViewById<EditText>(R.id.edt_password).setText("pass123")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // typing takes a moment (quicker clicks are ignored)
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil { login.isFinishing }
        // Robolectric does not route a finished activity's result back on its own, so it is
        // delivered here to example.onActivityResult and from there to the SDK.
        shadowOf(example).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent) // as Android would
        waitUntil(5) { shownDialog() != null }
        shownDialog()?.dismiss() // the player closes the banner shown after login
    }

    /** Starts the Activity the game was asked to start (on the Log-in tab of the login screen). */
    private fun open(): Activity {
        // nextStartedActivity removes the intent that peekNextStartedActivity only looks at, so
        // each started activity is opened once.
        val started = shadowOf(example).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
        screen.findViewById<TabLayout>(R.id.tabs)?.let { tabs ->
            tabs.getTabAt(0)!!.select() // the first launch shows Sign-up
            waitUntil { screen.findViewById<View>(R.id.btn_login) != null }
        }
        return screen
    }

    private var dialogsBefore = 0
    /**
     * Ignores dialogs shown before dialogsBefore was set and, of the rest, takes the last one
     * still showing.
     */
    private fun shownDialog() = ShadowDialog.getShownDialogs().drop(dialogsBefore).lastOrNull { it.isShowing }

    private fun save(window: Window, name: String) {
        val view = window.decorView
        // The window must have been laid out, because the bitmap takes the decor view's measured
        // width and height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, so the file lands under the working directory of the run and each run
        // overwrites it.
        val file = File("target/example-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[example] screen $name saved to ${file.absolutePath}")
    }
}
