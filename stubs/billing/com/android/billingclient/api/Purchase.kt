// Stand-in for Google Play Billing (com.android.billingclient:billing, 5.x API), which needs the
// Play Store app and so can't be had here. Written from the calls in InApp1PurchaseFragment only.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

/** A paid purchase of the stand-in store; [originalJson] holds the same facts as JSON. */
class Purchase internal constructor(
    val orderId: String,
    val packageName: String,
    val purchaseToken: String,
    productIds: List<String>,
    purchaseTime: Long
) {
    val originalJson: String = JSONObject()
        .put("orderId", orderId)
        .put("packageName", packageName)
        .put("productIds", JSONArray(productIds))
        .put("purchaseTime", purchaseTime)
        .put("purchaseState", 0)
        .put("purchaseToken", purchaseToken)
        .put("quantity", 1)
        .put("acknowledged", false)
        .toString()

    override fun toString(): String = "Purchase. Json: $originalJson"
}
