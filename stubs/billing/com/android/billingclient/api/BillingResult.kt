// Stand-in for Google Play Billing (com.android.billingclient:billing, 5.x API), which needs the
// Play Store app and so can't be had here. Written from the calls in InApp1PurchaseFragment only.
package com.android.billingclient.api

/** The outcome of a billing call: a [BillingClient.BillingResponseCode] and a text for logs. */
class BillingResult internal constructor(val responseCode: Int, val debugMessage: String = "")
