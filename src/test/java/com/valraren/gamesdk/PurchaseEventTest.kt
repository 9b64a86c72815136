/*
 * Checks that logPurchaseEvent gives Firebase Analytics a purchase event with its item, category,
 * value and currency, as the FirebaseEvents shadow records them. The test waits for the start's
 * appinfo request, then clears the record so only events after the call count.
 */
package com.valraren.gamesdk

import com.valraren.gamesdk.core.SplayGameSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubserver.StubServer

/** Job 23: the game's purchase (logPurchaseEvent) reaches Firebase Analytics as its purchase event. */
@Config(shadows = [SdkTestBase.FirebaseEvents::class])
class PurchaseEventTest : SdkTestBase() {
    @Test
    fun purchaseIsHandedOnToFirebase() {
        initSdk()
        assertTrue(waitUntil { StubServer.lastParams("/spa/button/appinfo") != null }) // this start's config is in
        val logged = FirebaseEvents.logged.apply { clear() }
        SplayGameSDK.logPurchaseEvent(game, "gold.pack.20k", "google_play", 20000.0)
        val purchase = logged.single { it.first == "purchase" }.second
        // The value reads back as the string 20000.0, and VND comes from the SDK, not from the
        // call's arguments.
        assertEquals(listOf("gold.pack.20k", "google_play", "20000.0", "VND"),
            listOf("item_id", "item_category", "value", "currency").map { purchase.getString(it) })
    }
}
