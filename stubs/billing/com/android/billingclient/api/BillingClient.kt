// Stand-in for Google Play Billing (com.android.billingclient:billing, 5.x API), which needs the
// Play Store app and so can't be had here. Written from the calls in InApp1PurchaseFragment only.
//
// It connects at once, describes every product it is asked about, and answers UNPAID: the purchase
// flow ends with USER_CANCELED and no purchase. Only a test's own call to
// BillingClient.setNextPurchasePaid(true) makes the next purchase flow end with an OK purchase,
// which consumeAsync then accepts once. Callbacks arrive on the main Looper, like the real library's.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Random
import java.util.UUID

class BillingClient private constructor(private val purchasesUpdatedListener: PurchasesUpdatedListener) {

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
    }

    /** The stand-in binds to no store app, so it needs nothing from the context. */
    class Builder internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder {
            this.listener = listener
            return this
        }

        /** Accepted for the real API's sake; the stand-in never leaves a purchase pending. */
        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient {
            return BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var ready = false

    val isReady: Boolean
        get() = ready

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            ready = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        ready = false
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        if (!ready) {
            mainHandler.post { listener.onProductDetailsResponse(disconnected(), emptyList()) }
            return
        }
        val details = params.productList.map { ProductDetails(it.productId, it.productType) }
        mainHandler.post { listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), details) }
    }

    /**
     * Returns OK when the flow starts; its outcome reaches the PurchasesUpdatedListener: USER_CANCELED
     * with no purchase, unless a test called [setNextPurchasePaid] with true before.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!ready) {
            return disconnected()
        }
        val productIds = params.productDetailsParamsList.map { it.productDetails.productId }
        if (takeNextPurchasePaid()) {
            val purchase = Purchase(
                orderId = newOrderId(),
                packageName = activity.packageName,
                purchaseToken = UUID.randomUUID().toString().replace("-", ""),
                productIds = productIds,
                purchaseTime = System.currentTimeMillis()
            )
            synchronized(unconsumedTokens) { unconsumedTokens.add(purchase.purchaseToken) }
            mainHandler.post {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
            }
        } else {
            mainHandler.post {
                purchasesUpdatedListener.onPurchasesUpdated(
                    BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was not paid."),
                    null
                )
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val token = params.purchaseToken
        val result = when {
            !ready -> disconnected()
            synchronized(unconsumedTokens) { unconsumedTokens.remove(token) } -> BillingResult(BillingResponseCode.OK)
            else -> BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No unconsumed purchase has this token.")
        }
        mainHandler.post { listener.onConsumeResponse(result, token) }
    }

    private fun disconnected() =
        BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "The billing client is not connected.")

    companion object {
        @Volatile
        private var nextPurchasePaid = false

        /** Purchase tokens paid in this process and not yet consumed. */
        private val unconsumedTokens = HashSet<String>()

        private val random = Random()

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        /**
         * Test hook: with true, the next purchase flow (only that one) ends paid. With false, the
         * stand-in is back to its default of answering unpaid.
         */
        @JvmStatic
        @Synchronized
        fun setNextPurchasePaid(paid: Boolean) {
            nextPurchasePaid = paid
        }

        @Synchronized
        private fun takeNextPurchasePaid(): Boolean {
            val paid = nextPurchasePaid
            nextPurchasePaid = false
            return paid
        }

        private fun newOrderId(): String {
            fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }
            return "GPA.${digits(4)}-${digits(4)}-${digits(4)}-${digits(5)}"
        }
    }
}
