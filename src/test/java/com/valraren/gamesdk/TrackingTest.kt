/*
 * These tests check what the SDK sends: tracking calls reaching the event log, Firebase events
 * from the static log calls, level and purchase total as OneSignal tags, the install referrer's
 * utm_source as agency id, and setter values in later requests. Requests leave from other threads,
 * so each check waits until its entry shows in the stub server's event log, request list or tag
 * store. Firebase events are captured by the FirebaseEvents shadow, whose list the test clears
 * first.
 */
package com.valraren.gamesdk

import android.content.Intent
import android.os.Looper
import android.util.Log
import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer

/** Jobs 23 (tracking calls), 24 (push tags), 25 (install referrer → agency id) and 31 (the setters in what the SDK sends). */
@Config(shadows = [SdkTestBase.FirebaseEvents::class])
class TrackingTest : SdkTestBase() {
    /** The last body the event log received under [name], waited for. */
    private fun event(name: String): Map<String, Any?> {
        // The event name is the assert message, so a timeout says which event never came.
        assertTrue(name, waitUntil { StubServer.events().any { it["eventName"] == name } })
        // When several bodies share the name, the last one is returned.
        return StubServer.events().last { it["eventName"] == name }
    }

    /**
     * eventValue is a nested object read as a map, and a missing one fails on the cast.
     */
    @Suppress("UNCHECKED_CAST")
    private val Map<String, Any?>.value get() = this["eventValue"] as Map<String, Any?>

    /** Starts the SDK and waits until this start's config answer has been handled (it then asks for the app info). */
    private fun start(): SplayGameSDK =
        initSdk().also { assertTrue(waitUntil { StubServer.lastParams("/spa/button/appinfo") != null }) }

    @Test
    fun trackingCallsReachTheEventLog() {
        // Logging in first makes the events carry account 1000001.
        val sdk = logInRemembered()
        sdk.trackRoleLogin("S1", "R9", "Hero")
        assertEquals(mapOf("server_id" to "S1", "role_id" to "R9", "role_name" to "Hero"), event("vtc_role_login").value)
        sdk.trackLevelAchieved(12)
        // Numbers come back from the parsed body as Long, hence 12L.
        assertEquals(12L, event("vtc_level_achieved").value["role_level"])
        sdk.trackSpentVirtualCurrency(300, "sword")
        assertEquals(listOf(300L, "sword", "Hero"), event("vtc_spent_virtual_currency").value.let { listOf(it["price"], it["content"], it["role_name"]) })
        sdk.sentEventToServerCustom("vtc_open_shop", hashMapOf<String, Any>("shop" to "weapons"))
        assertEquals("1000001", event("vtc_open_shop")["accountId"])

        // Each of these events must reach the log only once, even when tracked twice.
        val once = listOf("vtc_complete_load_role", "vtc_complete_first_level", "vtc_complete_tutorial", "vtc_complete_over_tutorial")
        repeat(2) {
            sdk.trackEvent(game, "vtc_complete_load_role")
            sdk.trackFirstCompleteLevel(game, "1000001", true)
            sdk.trackCompleteTutorial(game, "1000001", true)
            sdk.trackCompleteOverTutorial(game, "1000001", true)
        }
        // An event name that is not among the known ones is never sent.
        sdk.trackEvent(game, "vtc_not_an_event")
        once.forEach { event(it) }
        sdk.trackLevelAchieved(13) // a later event, so that second copies of the others would have had time to come
        assertTrue(waitUntil { event("vtc_level_achieved").value["role_level"] == 13L })
        // Each once-only event must be counted exactly once, giving [1, 1, 1, 1].
        assertEquals(List(once.size) { 1 }, once.map { name -> StubServer.events().count { it["eventName"] == name } })
        assertTrue(StubServer.events().none { it["eventName"] == "vtc_not_an_event" })
    }

    @Test
    fun theStaticLogCallsReachFirebase() {
        start()
        // The shared list is cleared so only this test's calls are checked.
        val logged = FirebaseEvents.logged.apply { clear() }
        SplayGameSDK.logStartUpdateResourceEvent(game, "1000001", true)
        SplayGameSDK.logCompletedUpdateResourceEvent(game, "1000001", true)
        SplayGameSDK.logStartTutorialEvent(game, "1000001", true)
        SplayGameSDK.logCompletedTutorialEvent(game, "1000001", true)
        SplayGameSDK.logInitiatedCheckoutEvent(game, "gold.pack.20k", "google_play")
        SplayGameSDK.logAchievedLevelEvent(game, 5, "1000001")
        SplayGameSDK.logSpentCreditsEvent(game, "sword", "Gold", 30.0)
        val names = listOf("update_resource_start", "update_resource_complete", "tutorial_begin", "tutorial_complete",
            "begin_checkout", "level_up", "spend_virtual_currency")
        assertTrue(waitUntil { logged.map { it.first }.containsAll(names) })
        // Level 5 reaches Firebase with level_name set to level_5.
        assertEquals("level_5", logged.first { it.first == "level_up" }.second.getString("level_name"))
        event("vtc_complete_tutorial") // the completed tutorial also reaches the event log
    }

    @Test
    fun levelAndTotalMoneyBecomePushTags() {
        val appId = "8f3c1a52-6d0e-4b7a-9c21-5e4d3b2a1f60" // the manifest's onesignal_app_id
        val sdk = logInRemembered()
        assertEquals(appId, sdk.preferenceHelper!!.onesignal_key)
        sdk.trackLevelAchieved(12)
        sdk.sendTotalMoneyPurchaseOfUser(150000)
        // Three tags are expected: role_level, purchase and last_paid.
        assertTrue(waitUntil { StubServer.oneSignalTags("1000001").size == 3 })
        val tags = StubServer.oneSignalTags("1000001")
        assertEquals("12", tags["role_level"])
        assertEquals("150000", tags["purchase"])
        assertTrue(tags["last_paid"]!!.toLong() > 1_600_000_000L)
        assertTrue("PUT onesignal.com /api/v1/apps/$appId/users/1000001" in StubServer.requests())
    }

    @Test
    fun theInstallReferrerSetsTheAgencyIdOfLaterRequests() {
        // Clearing broadcasts makes logInRemembered wait for this login; the agency_id that
        // check_device carried is then returned.
        fun agencyOfTheNextLogin(): String? {
            broadcasts.clear()
            logInRemembered()
            return StubServer.lastParams("/accountapiv4/server/check_device")["agency_id"]
        }
        fun refer(referrer: String) {
            // The referrer extra is URL-encoded, and the utm_source=partner42 inside it becomes
            // the agency.
            game.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("organic", agencyOfTheNextLogin()) // the build's own agency (res/raw/agency)
        refer("utm_source%3Dpartner42%26utm_medium%3Dcpc")
        assertEquals("partner42", agencyOfTheNextLogin())
        refer("utm_medium%3Dcpc") // no source: the build's own again
        assertEquals("organic", agencyOfTheNextLogin())
    }

    @Test
    fun theSettersShowInWhatTheSdkSends() {
        val sdk = start()
        sdk.setEnableLog(true)
        // Calling init again lets the logger pick up the enabled flag; init also asks for the app
        // info again, so the wait counts two appinfo requests.
        SplayGameSDK.init(game, "test-api-key", "test-sandbox-key") // its logger reads the flag
        assertTrue(waitUntil { StubServer.requests().count { "/spa/button/appinfo" in it } >= 2 })
        // The device id in the appconfig request is the one getDeviceID returns.
        assertEquals(sdk.getDeviceID(game), StubServer.lastParams("/appconfig/default")["device_id"])

        sdk.setServerIDPreference("S7")
        sdk.setRoleIDPreference("R42")
        sdk.setRoleNamePreference("Mage")
        // Server, role, role name and client IP are all set before the next event, and each must
        // appear in it.
        sdk.setClientIp("10.1.2.3")
        sdk.trackSpentVirtualCurrency(50, "potion")
        val spent = event("vtc_spent_virtual_currency")
        assertEquals("10.1.2.3", spent["clientIp"])
        assertEquals(listOf("S7", "R42", "Mage"), listOf("server_id", "role_id", "role_name").map { spent.value[it] })
        sdk.setRoleNamePreference("") // an empty value is sent as ""
        sdk.trackSpentVirtualCurrency(60, "elixir")
        assertTrue(waitUntil { event("vtc_spent_virtual_currency").value["content"] == "elixir" })
        assertEquals("", event("vtc_spent_virtual_currency").value["role_name"])

        // showIngameButtonActivity is tried only once the config has enabled the in-game button.
        assertTrue(waitUntil { sdk.preferenceHelper!!.ingameButton })
        sdk.setServiceIDPreference(2002)
        sdk.showIngameButtonActivity()
        // The new service id 2002 must be sent in the next appinfo request.
        assertTrue(waitUntil { StubServer.lastParams("/spa/button/appinfo")["serviceId"] == "2002" })
        // With logging on, the call writes a DEBUG line under the tag SplayGameSDK.
        assertTrue(ShadowLog.getLogsForTag("SplayGameSDK").any { it.type == Log.DEBUG && it.msg == "showIngameButtonActivity" })
    }
}
