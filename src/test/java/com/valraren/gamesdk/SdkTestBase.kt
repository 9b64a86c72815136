/*
 * Every SDK test builds on this base. Before each test it resets the stub server, creates the
 * manifest's content providers, gives the phone a carrier name, builds a plain game Activity and
 * registers for the SDK's login, logout and purchase broadcasts. After each test it drops the
 * receiver and the SDK's singletons. Tests then drive the SDK with initSdk, logInRemembered and
 * openStarted, pump the main looper with waitUntil while answers arrive from other threads, and
 * read outcomes through broadcast. Providers and server state are set before the Activity is
 * built, so the SDK never starts against a previous test's state.
 */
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
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.lang.reflect.Modifier

/** The game's side of every test: a plain Activity that inits the SDK, and the SDK's broadcasts it received. */
@RunWith(SdkTestRunner::class)
abstract class SdkTestBase {
    lateinit var game: Activity
    /**
     * Holds every matching intent in arrival order; broadcast reads the last one per action, and
     * tests clear the list between logins so a wait needs a new intent.
     */
    val broadcasts = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent) }
    }

    @Before
    fun startGame() {
        // Robolectric's log output goes to standard out, so the SDK's Log calls show in the test
        // run.
        org.robolectric.shadows.ShadowLog.stream = System.out
        // One server copy serves every test of the runner, so its accounts, recorded requests and
        // failure switches are cleared here.
        StubServer.reset()
        installProviders()
        // A device with a SIM answers its operator names (Robolectric's answers null).
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).apply {
            setSimOperatorName("Test Carrier"); setNetworkOperatorName("Test Carrier")
        }
        // setup runs create, start and resume, so the game is a resumed Activity the SDK can start
        // screens from.
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        val filter = IntentFilter()
        // Only these six actions are recorded; other SDK broadcasts never reach the list.
        listOf(SplayAction.LOGIN_SUCCESS_ACTION, SplayAction.LOGIN_ERROR_ACTION, SplayAction.LOGIN_CANCEL_ACTION,
            SplayAction.LOGOUT_SUCCESS_ACTION, SplayAction.LOGOUT_ERROR_ACTION, SplayAction.PURCHASE_FINISHED_ACTION)
            .forEach { filter.addAction(it) }
        LocalBroadcastManager.getInstance(game).registerReceiver(receiver, filter)
    }

    /**
     * Unregistering ensures this test's receiver collects nothing once the test is over.
     */
    @After
    fun stopGame() = LocalBroadcastManager.getInstance(game).unregisterReceiver(receiver)

    /**
     * Each test starts as a new app process would: the SDK's process-wide singletons are forgotten when a test ends, so the
     * next test's Application (SplayApplication) starts on fresh ones. Volley's queue stays, for answers still on their way.
     */
    @After
    fun forgetSingletons() =
        listOf(SplayGameSDK::class.java, SplayPrefHelper::class.java, SplayNetworkHelper::class.java, VolleyHelper::class.java)
            .flatMap { c -> c.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == c } }
            .forEach { it.isAccessible = true; it.set(null, null) }

    /** Android creates the manifest's content providers (Facebook's and Firebase's start-up) before the app runs; Robolectric does not. */
    private fun installProviders() {
        val app = RuntimeEnvironment.getApplication()
        // providers is null when the manifest declares none, hence the safe call; each provider
        // class is loaded by name and attached under its manifest authority.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    fun waitUntil(seconds: Int = 15, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, not Robolectric's clock, because the answers come from
        // real threads; for example, seconds = 15 sets it 15 000 ms ahead.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            // idle runs every task already posted to the main looper, where the SDK delivers
            // network answers and UI work, before done is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // The short sleep leaves time to the network threads between polls; at the deadline
            // the loop returns false rather than throwing, so the caller decides whether to
            // assert.
            Thread.sleep(20)
        }
        return false
    }

    fun initSdk(): SplayGameSDK {
        val sdk = SplayGameSDK.init(game, "test-api-key", "test-sandbox-key")
        // The config answer is awaited but not asserted, so tests with failing hosts still get the
        // SDK back.
        waitUntil { sdk.configuration != null }
        return sdk
    }

    /**
     * Returns null when that action never arrived; when it arrived several times, the latest
     * intent is returned.
     */
    fun broadcast(action: String): Intent? = broadcasts.lastOrNull { it.action == action }

    /** Starts the Activity the game's Activity was asked to start, as Android would. */
    fun <T : Activity> openStarted(type: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent it returns, so each started Activity can be
        // opened only once.
        val intent = shadowOf(game).nextStartedActivity ?: error("no activity started")
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** [username]'s session opened on this device at the stand-in; showLoginForm then logs it in (check_device). */
    fun logInRemembered(username: String = "player01"): SplayGameSDK {
        val sdk = initSdk() // first: the device id's file is named after the package that init stores
        // The stub server is told this device already holds a session for username, so the
        // check_device call made by showLoginForm answers with it.
        StubServer.loginOnDevice(username, com.valraren.gamesdk.utils.Utils.getDeviceId(game))
        sdk.showLoginForm()
        // check throws IllegalStateException with this message when no login success arrives
        // within waitUntil's 15 seconds.
        check(waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null }) { "$username was not logged in" }
        return sdk
    }

    /**
     * Records the events handed to Firebase Analytics, which has no measurement service to reach under Robolectric.
     * A test class that reads [logged] runs with @Config(shadows = [SdkTestBase.FirebaseEvents::class]).
     */
    @org.robolectric.annotation.Implements(com.google.firebase.analytics.FirebaseAnalytics::class)
    class FirebaseEvents {
        @org.robolectric.annotation.Implementation
        fun logEvent(name: String, params: android.os.Bundle?) {
            // A null Bundle is stored as an empty one, so readers can call getString without null
            // checks.
            logged.add(name to (params ?: android.os.Bundle()))
        }

        companion object {
            /**
             * The list is copy-on-write because the SDK may log from other threads while a test
             * reads it; it is shared by every test, so readers clear it first.
             */
            val logged = java.util.concurrent.CopyOnWriteArrayList<Pair<String, android.os.Bundle>>()
        }
    }

    /**
     * Robolectric never connects a bound service, so the Facebook SDK's wait for Google's advertising-id service would
     * hold an AsyncTask pool thread for good at every init, and some 20 inits later the SDK's own AsyncTasks (the
     * domain probe before appconfig) never run. As on a device without that service, the binding fails instead.
     */
    @Before
    fun noAdvertisingIdService() = shadowOf(RuntimeEnvironment.getApplication())
        .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START")
}
