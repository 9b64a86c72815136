package com.valraren.gamesdk

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer

/** The game's side of every test: a plain Activity that inits the SDK, and the SDK's broadcasts it received. */
@RunWith(SdkTestRunner::class)
abstract class SdkTestBase {
    lateinit var game: Activity
    val broadcasts = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent) }
    }

    @Before
    fun startGame() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        StubServer.reset()
        installProviders()
        // A device with a SIM answers its operator names (Robolectric's answers null).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).apply {
            setSimOperatorName("Test Carrier"); setNetworkOperatorName("Test Carrier")
        }
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val filter = IntentFilter()
        listOf(SplayAction.LOGIN_SUCCESS_ACTION, SplayAction.LOGIN_ERROR_ACTION, SplayAction.LOGIN_CANCEL_ACTION,
            SplayAction.LOGOUT_SUCCESS_ACTION, SplayAction.LOGOUT_ERROR_ACTION, SplayAction.PURCHASE_FINISHED_ACTION)
            .forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(game).registerReceiver(receiver, filter)
    }

    @After
    fun stopGame() = LocalBroadcastManager.getInstance(game).unregisterReceiver(receiver)

    /** Android creates the manifest's content providers (Facebook's and Firebase's start-up) before the app runs; Robolectric does not. */
    private fun installProviders() {
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    fun waitUntil(seconds: Int = 15, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun initSdk(): SplayGameSDK {
        val sdk = SplayGameSDK.init(game, "test-api-key", "test-sandbox-key")
        waitUntil { sdk.configuration != null }
        return sdk
    }

    fun broadcast(action: String): Intent? = broadcasts.lastOrNull { it.action == action }

    /** Starts the Activity the game's Activity was asked to start, as Android would. */
    fun <T : Activity> openStarted(type: Class<T>): ActivityController<T> {
        val intent = shadowOf(game).nextStartedActivity ?: error("no activity started")
        return Robolectric.buildActivity(type, intent).setup()
    }
}
