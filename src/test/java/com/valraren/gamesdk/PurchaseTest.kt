/*
 * Exercises in-app purchases and the parceling of the payment config. buy calls buyInAppItem,
 * brings up the AuthenActivity it starts, and returns the purchase-finished broadcast; that
 * broadcast's error extra names the outcome, success included. BillingClient.setNextPurchasePaid
 * decides whether the payment goes through, and the @After hook sets it back so a paid purchase
 * does not carry into the next test. The purchases recorded by the stub server show what the SDK
 * reported. Web purchases are checked through their synced flag and the Firebase events logged
 * after a remembered login.
 */
package com.valraren.gamesdk

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.android.billingclient.api.BillingClient
import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplayTransResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import stubserver.StubServer

/** Jobs 18 (buyInAppItem through the billing stand-in) and 19 (web purchases synced after a remembered login). */
@Config(shadows = [SdkTestBase.FirebaseEvents::class])
class PurchaseTest : SdkTestBase() {
    /**
     * This runs after every test, even a failed one.
     */
    @After
    fun unpaid() = BillingClient.setNextPurchasePaid(false)

    /** The game buys [productId]; the payment screen runs until the SDK broadcasts the outcome. */
    private fun buy(productId: String): Intent {
        // Older broadcasts are cleared so the wait below can only see this purchase's outcome.
        // This matters when one test buys twice.
        broadcasts.clear()
        SplayGameSDK.getInstance().buyInAppItem(productId, "order-7")
        // buyInAppItem starts AuthenActivity from the game, and openStarted brings it up so the
        // payment flow runs.
        openStarted(AuthenActivity::class.java)
        assertTrue(waitUntil { broadcast(SplayAction.PURCHASE_FINISHED_ACTION) != null })
        return broadcast(SplayAction.PURCHASE_FINISHED_ACTION)!!
    }

    private val Intent.error get() = getStringExtra("com.valraren.gamesdk.transaction.error")

    /** [value] written to a Parcel and read back, as Android does between processes. */
    private fun <T : Parcelable> throughAParcel(value: T): T {
        // setDataPosition(0) rewinds the parcel before reading. The parcel is recycled only after
        // the value has been read back, and the test's class loader is used to find the type.
        val parcel = Parcel.obtain()
        parcel.writeParcelable(value, 0)
        parcel.setDataPosition(0)
        return parcel.readParcelable<T>(javaClass.classLoader)!!.also { parcel.recycle() }
    }

    @Test
    fun anUnpaidPurchaseIsReportedAndNotRecorded() {
        logInRemembered()
        // An unpaid purchase ends with user_cancel, and the server is told of no purchase.
        assertEquals("user_cancel", buy("gold.pack.20k").error)
        assertEquals(emptyList<Any>(), StubServer.purchases())
    }

    @Test
    fun aPaidPurchaseIsRecordedAndReturned() {
        logInRemembered()
        BillingClient.setNextPurchasePaid(true)
        val done = buy("gold.pack.50k")
        assertEquals("success", done.error)
        // single() also asserts that exactly one purchase was recorded.
        val recorded = StubServer.purchases().single()
        assertEquals("player01", recorded["username"])
        assertEquals("order-7", recorded["partner_info"])
        assertEquals("50000", recorded["amount"])
        assertTrue(recorded["transaction_id"]!!.startsWith("GPA."))
        // The verification info holds the product id between bars.
        assertTrue(recorded["verification_info"]!!.contains("|gold.pack.50k|"))
        val result = done.getParcelableExtra<SplayTransResult>("com.valraren.gamesdk.transaction.result")!!
        // The transaction id the server recorded is the one handed back to the game in the result.
        assertEquals(recorded["server_transaction_id"], result.vtcTransactionId.toString())
        // The 50000 paid becomes 500 in game, with VND as currency and the game's own order id.
        assertEquals(listOf(50000, 500, "VND", "order-7"), listOf(result.amount, result.inGameAmount, result.currency, result.orderId))
        assertEquals("order-7", throughAParcel(result).orderId) // as a game in another process reads it
    }

    @Test
    fun thePaymentConfigSurvivesAParcelAndAnOptionMayLackItsAmounts() {
        val config = initSdk().configuration!!
        // gpItems is set on the parsed method before parceling, so the copy shows that this list
        // is written and read back too.
        val method = config.paymentMethods!![0].apply { gpItems = arrayListOf(InAppPurchaseItem().apply { productId = "gold.pack.20k" }) }
        val copy = throughAParcel(method)
        assertEquals(listOf(20000.0, 50000.0, 100000.0), copy.paymentOptions!![0].amounts!!.map { it.amount })
        assertEquals("gold.pack.20k", copy.gpItems!![0].productId)
        assertEquals("Gold", throughAParcel(config.gameCurrency!!).data)
        val web = PurchaseModel.getList(JSONObject("{\"data\":[{\"transactionId\":\"WP1001\"}]}"))!![0]
        assertEquals("WP1001", throughAParcel(web).transaction_id)

        // An option with a currency but no amounts parses to an empty list, not to null.
        val noAmounts = JSONObject("{\"paymentMethods\":[{\"method\":\"sms\",\"options\":[{\"currency\":\"VND\"}]}]}")
        assertEquals(emptyList<Any>(), SplayConfig.parseConfiguration(noAmounts, game).paymentMethods!![0].paymentOptions!![0].amounts)
    }

    @Test
    fun anUnknownItemOrNoServerEndsWithItsError() {
        logInRemembered()
        // A product id the config does not know fails before any payment.
        assertEquals("wrong_config_or_invalid_item", buy("gold.pack.1k").error)
        // With the server down the config cannot be fetched, so even a known item fails.
        StubServer.setDown(true)
        assertEquals("get_config_error", buy("gold.pack.20k").error)
    }

    @Test
    fun webPurchasesAreLoggedAndSyncedAfterARememberedLogin() {
        val logged = FirebaseEvents.logged.apply { clear() }
        logInRemembered("buyer01")
        // This waits until every web purchase of buyer01 is marked synced. WP1002 is the last
        // transaction id the lpm endpoint then receives.
        assertTrue(waitUntil { StubServer.webPurchases("buyer01").all { it["synced"] == "true" } })
        assertEquals("WP1002", StubServer.lastParams("/ads/v1/lpm")["lastTransactionId"])
        // Two web purchases give two events whose names start with web_purchase_, and the card one
        // is named after its category.
        assertTrue(waitUntil { logged.count { it.first.startsWith("web_purchase_") } == 2 })
        val card = logged.first { it.first == "web_purchase_card" }.second
        assertEquals("WP1001", card.getString("item_id"))
        assertEquals("card", card.getString("item_category"))
    }
}
