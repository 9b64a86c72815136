/*
 * Plays the part of a game's main screen around the SDK. onCreate registers one local receiver for
 * six login, logout and purchase actions, then initializes the SDK. Each broadcast is counted and
 * printed, every activity result is passed to the SDK, and call turns a name into one public SDK
 * call. ExampleRun drives it through call and watches sdk and received.
 */
package com.valraren.example

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.SplaySession

/** A game's part, and no more: init the SDK, listen to its broadcasts, forward results, make the public calls. */
class ExampleGameActivity : Activity() {
    /**
     * Set in onCreate, so call must not run before onCreate has.
     */
    lateinit var sdk: SplayGameSDK
    /**
     * Counts every broadcast the receiver got; a caller compares it before and after a call to see
     * whether that call produced one.
     */
    var received = 0

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Gives one "key=value" entry per extra, joined with ", "; without extras the line
            // prints an empty pair of braces.
            val extras = intent.extras?.keySet()?.joinToString { "$it=${show(intent.extras!!.get(it))}" }
            received++
            println("[example] broadcast ${intent.action} {${extras ?: ""}}")
        }
    }

    /**
     * Prints a session by three of its fields, because SplaySession has no toString of its own;
     * any other value goes to the template unchanged.
     */
    private fun show(value: Any?) = if (value is SplaySession)
        "SplaySession(userId=${value.userId}, userName=${value.userName}, accountType=${value.accountType})" else value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter()
        listOf(SplayAction.LOGIN_SUCCESS_ACTION, SplayAction.LOGIN_ERROR_ACTION, SplayAction.LOGIN_CANCEL_ACTION,
            SplayAction.LOGOUT_SUCCESS_ACTION, SplayAction.LOGOUT_ERROR_ACTION, SplayAction.PURCHASE_FINISHED_ACTION)
            .forEach { filter.addAction(it) }
        // Registered before init, so a broadcast sent while the SDK starts is already heard.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
        sdk = SplayGameSDK.init(this, "your-api-key", "your-sandbox-api-key")
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result on to the SDK unchanged, after the platform's own handling.
        SplayGameSDK.handleActivityResult(requestCode, resultCode, data)
    }

    /** The calls a game makes, by name. */
    fun call(name: String) {
        println("[example] call $name")
        // An unknown name throws IllegalStateException; buyInAppItem gets an order id built from
        // the current milliseconds, so two calls rarely share one.
        when (name) {
            "showLoginForm" -> sdk.showLoginForm()
            "logout" -> sdk.logout(false)
            "buyInAppItem" -> sdk.buyInAppItem("gold.pack.20k", "order-" + System.currentTimeMillis())
            "showIngameButtonActivity" -> sdk.showIngameButtonActivity()
            "deleteUser" -> sdk.deleteUser()
            else -> error("unknown call $name")
        }
    }
}
