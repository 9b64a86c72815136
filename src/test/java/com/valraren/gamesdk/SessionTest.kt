/*
 * These tests cover the SDK's start and session: init fetching, storing and encrypting the config;
 * falling back to the other host and then to the cached config; an offline start; the
 * remembered-device login through check_device; and logout with or without reopening the login
 * screen. Helpers log player01 in on this device's id, read the session from the login broadcast,
 * drain the screens the game was asked to start, and restart the SDK by clearing its configuration
 * and calling init again.
 */
package com.valraren.gamesdk

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/** Jobs 1, 2 and 16: starting the SDK, the remembered device, logging out; and the start's error paths. */
class SessionTest : SdkTestBase() {
    /**
     * Being a getter, it reads the current singleton at each use, which matters because
     * forgetSingletons clears it between tests.
     */
    private val prefs get() = SplayPrefHelper.getInstance(game)!!

    private fun loginOnThisDevice(): SplayGameSDK {
        val sdk = initSdk()
        // The token the stub issues is the one the login broadcast's session must carry.
        val token = StubServer.loginOnDevice("player01", Utils.getDeviceId(game))
        sdk.showLoginForm()
        assertTrue(waitUntil { broadcast(SplayAction.LOGIN_SUCCESS_ACTION) != null })
        assertEquals(token, sessionOf(broadcast(SplayAction.LOGIN_SUCCESS_ACTION)!!).accessToken)
        return sdk
    }

    private fun sessionOf(intent: Intent) = intent.getParcelableExtra<SplaySession>("com.valraren.gamesdk.user")!!

    /** The Activities the game was asked to start, drained. */
    private fun startedScreens() = generateSequence { shadowOf(game).nextStartedActivity }.map { it.component?.className }.toList()

    /** Starts the SDK again as a new process would (no config yet), and waits for its config request to end. */
    private fun restart(sdk: SplayGameSDK): SplayConfig? {
        // Clearing the configuration first means the wait below can only end on this start's
        // answer, not on a previous one.
        sdk.configuration = null
        SplayGameSDK.init(game, "test-api-key", "test-sandbox-key")
        waitUntil { sdk.configuration != null }
        return sdk.configuration
    }

    @Test
    fun initFetchesStoresAndCachesTheConfig() {
        // The stored values are reset, so the asserts below pass only if the config answer writes
        // them again.
        prefs.serviceId = 0
        prefs.ingameButton = false
        // Deleting the cache file shows that init writes it afresh.
        game.deleteFile("config.sdk")
        val sdk = initSdk()
        assertTrue(waitUntil { prefs.ingameButton })
        assertTrue("POST api-main.example /appconfig/default.aspx" in StubServer.requests())
        assertEquals(listOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), sdk.configuration!!.loginMethods)
        assertEquals(StubServer.SERVICE_ID, prefs.serviceId)
        assertEquals(StubServer.SERVICE_ID.toString(), StubServer.lastParams("/spa/button/appinfo")["serviceId"])
        // The cache file is stored encrypted, and decrypting it must give back the same serviceId.
        val cached = JSONObject(Utils.decrypt("config.sdk", game)!!)
        assertEquals(StubServer.SERVICE_ID, cached.getJSONObject("data").getLong("serviceId"))
    }

    @Test
    fun configFallsBackToTheOtherHostThenToTheCache() {
        // With the main host down, both the appconfig call and the later check_device call must go
        // to the fallback host.
        StubServer.setHostDown("api-main.example", true)
        val sdk = initSdk()
        assertTrue(waitUntil { "POST api-fallback.example /appconfig/default.aspx" in StubServer.requests() })
        assertTrue(waitUntil { StubServer.lastParams("/spa/button/appinfo") != null })
        sdk.showLoginForm()
        assertTrue(waitUntil { "POST api-fallback.example /accountapiv4/server/check_device" in StubServer.requests() })

        StubServer.reset()
        StubServer.setGarbled("/appconfig/default", true) // a proxy's page instead of the config
        // A garbled answer leaves the cached config in use, so all four login methods remain.
        assertEquals(listOf("LOGIN_SCOIN", "LOGIN_FAST", "LOGIN_GG", "LOGIN_FB"), restart(sdk)?.loginMethods)
        game.deleteFile("config.sdk")
        // With no cache and a garbled answer, only LOGIN_SCOIN remains.
        assertEquals(listOf("LOGIN_SCOIN"), restart(sdk)?.loginMethods)

        StubServer.setDown(true) // neither host answers: no config, and the game hears of it on showLoginForm
        // The configuration is cleared directly, so showLoginForm finds none once its wait is
        // over.
        sdk.configuration = null
        SplayGameSDK.init(game, "test-api-key", "test-sandbox-key").showLoginForm()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // showLoginForm waits 3 s for the config
        waitUntil { broadcast(SplayAction.LOGIN_ERROR_ACTION) != null }
        assertEquals("Client_Error: configuration is null",
            broadcast(SplayAction.LOGIN_ERROR_ACTION)?.getStringExtra("com.splay.gamesdk.error"))
    }

    @Test
    fun offlineStartAndShowLoginOnlyToast() {
        // With no active network, init shows the network error toast and sends nothing.
        shadowOf(game.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val sdk = SplayGameSDK.init(game, "test-api-key", "test-sandbox-key")
        assertEquals(game.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast())
        sdk.showLoginForm()
        shadowOf(Looper.getMainLooper()).idle()
        // Two toasts are expected, one from init and one from showLoginForm, with no config or
        // check_device request and no screen started.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(StubServer.requests().none { "appconfig" in it || "check_device" in it })
        assertEquals(emptyList<String>(), startedScreens())
    }

    @Test
    fun rememberedDeviceLogsInAtOnce() {
        loginOnThisDevice()
        val session = sessionOf(broadcast(SplayAction.LOGIN_SUCCESS_ACTION)!!)
        assertEquals("player01", session.userName)
        assertEquals("1000001", session.userId)
        assertEquals("", session.email)
        // The device id sent to check_device is the one Utils gives for this game.
        assertEquals(Utils.getDeviceId(game), StubServer.lastParams("/accountapiv4/server/check_device")["device_id"])
        // The welcome toast has its own view, so its text is read from R.id.message.
        val welcome = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.message).text.toString()
        assertEquals(game.getString(R.string.welcome_back_msg, "player01"), welcome)
        assertTrue(AuthenActivity::class.java.name !in startedScreens())
    }

    @Test
    fun logoutEndsTheSessionAndMayReopenTheLoginScreen() {
        val sdk = loginOnThisDevice()
        // Draining the screens started by the login means the later check sees only what logout
        // starts.
        startedScreens()
        // With false, logout only ends the session; with true, as below, it also starts
        // AuthenActivity again.
        sdk.logout(false)
        assertTrue(waitUntil { broadcast(SplayAction.LOGOUT_SUCCESS_ACTION) != null })
        assertEquals("1000001", StubServer.lastParams("/accountapiv4/server/logout")["user_id"])
        assertEquals("", prefs.userId)
        assertTrue(AuthenActivity::class.java.name !in startedScreens())

        // The first logout's broadcast is cleared so the second wait needs a new one.
        broadcasts.clear()
        loginOnThisDevice()
        sdk.logout(true)
        assertTrue(waitUntil { broadcast(SplayAction.LOGOUT_SUCCESS_ACTION) != null })
        assertTrue(AuthenActivity::class.java.name in startedScreens())
    }
}
