/*
 * Extension steps that drive the SDK's screens as a player would: open the login screen from a
 * fresh init, pick its login tab, tap past the click guard, type into fields, and wait for the
 * next screen or notice dialog. Each wait goes through SdkTestBase.waitUntil, which idles the main
 * looper, so views or dialogs that appear after a network answer are in place before the next step
 * runs.
 */
package com.valraren.gamesdk

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.view.View
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.valraren.splay.R
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/* Steps on the SDK's screens shared by SocialLoginTest, RecoveryTest and AccountTest. */

/** The login screen the game opens with showLoginForm, on its login tab. */
internal fun SdkTestBase.openLoginScreen(): AuthenActivity {
    initSdk().showLoginForm()
    // The SDK may ask to start AuthenActivity only after later looper work, so the started intent
    // is awaited before openStarted consumes it.
    waitUntil { shadowOf(game).peekNextStartedActivity() != null }
    return loginTab(openStarted(AuthenActivity::class.java).get())
}

/**
 * Selects the first tab, then waits until the login button exists, because the tab's content can
 * be put in place after the selection.
 */
internal fun SdkTestBase.loginTab(authen: AuthenActivity): AuthenActivity {
    authen.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
    waitUntil { authen.findViewById<View>(R.id.btn_login) != null }
    return authen
}

/** A player's tap, past the screens' one-second double-tap guard. */
internal fun tap(view: View) {
    // Robolectric's clock only moves when advanced, so two seconds always clears the one-second
    // guard, whatever the gap since the last tap.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    view.performClick()
}

/**
 * The text is set directly, with no key events, and a wrong id fails with a null pointer on
 * setText.
 */
internal fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Taps [id] on [screen], then waits for the screen that holds [next]. */
internal fun SdkTestBase.tapAndWait(screen: Activity, id: Int, next: Int) {
    tap(screen.findViewById(id))
    assertTrue(waitUntil { screen.findViewById<View>(next) != null })
}

/** The notice dialog that [action] leads to (not the loading spinner, also an AlertDialog). */
internal fun SdkTestBase.noticeAfter(action: () -> Unit): AlertDialog {
    action()
    // While loading, a ProgressDialog is also the latest AlertDialog, so the wait skips it and any
    // dismissed dialog.
    assertTrue(waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && it !is ProgressDialog } == true })
    return ShadowAlertDialog.getLatestAlertDialog()
}
