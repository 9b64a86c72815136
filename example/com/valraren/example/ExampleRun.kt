package com.valraren.example

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.valraren.gamesdk.SdkTestRunner
import com.valraren.splay.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
@RunWith(SdkTestRunner::class) // starts the stand-in server
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExampleRun {
    private lateinit var game: ExampleGameActivity

    @Test
    fun run() {
        ShadowLog.stream = null // the example prints its own lines only
        hostDuties()
        game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup().get()
        waitUntil { game.sdk.configuration != null }
        val call = System.getProperty("example.call", "showLoginForm")
        if (call != "showLoginForm") logIn()
        val before = game.received
        dialogsBefore = ShadowDialog.getShownDialogs().size
        game.call(call)
        waitUntil(10) { shadowOf(game).peekNextStartedActivity() != null || shownDialog() != null || game.received > before }
        val started = shadowOf(game).peekNextStartedActivity()?.let { open() }
        waitUntil(3) { false } // the screen loads its content (network answers, images)
        val dialog = shownDialog()
        save(started?.window ?: dialog?.window ?: game.window,
            (started ?: dialog ?: game).javaClass.simpleName + if (started?.isFinishing == true) " (finished)" else "")
    }

    /** What Android does before an app runs and a device with a SIM answers, and Robolectric does not. */
    private fun hostDuties() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        shadowOf(app.getSystemService(TelephonyManager::class.java)).apply {
            setSimOperatorName("Test Carrier"); setNetworkOperatorName("Test Carrier")
        }
    }

    /** As a player does: log in player01 on the login screen. */
    private fun logIn() {
        game.call("showLoginForm")
        waitUntil { shadowOf(game).peekNextStartedActivity() != null }
        val login = open()
        login.findViewById<EditText>(R.id.edt_username).setText("player01")
        login.findViewById<EditText>(R.id.edt_password).setText("pass123")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // typing takes a moment (quicker clicks are ignored)
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil { login.isFinishing }
        shadowOf(game).receiveResult(login.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent) // as Android would
        waitUntil(5) { shownDialog() != null }
        shownDialog()?.dismiss() // the player closes the banner shown after login
    }

    /** Starts the Activity the game was asked to start (on the Log-in tab of the login screen). */
    private fun open(): Activity {
        val started = shadowOf(game).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
        screen.findViewById<TabLayout>(R.id.tabs)?.let { tabs ->
            tabs.getTabAt(0)!!.select() // the first launch shows Sign-up
            waitUntil { screen.findViewById<View>(R.id.btn_login) != null }
        }
        return screen
    }

    private var dialogsBefore = 0
    private fun shownDialog() = ShadowDialog.getShownDialogs().drop(dialogsBefore).lastOrNull { it.isShowing }

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    private fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun save(window: Window, name: String) {
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/example-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[example] screen $name saved to ${file.absolutePath}")
    }
}
