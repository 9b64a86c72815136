// Stand-in for Google Play Billing (com.android.billingclient:billing, 5.x API), which needs the
// Play Store app and so can't be had here. Written from the calls in InApp1PurchaseFragment only.
package com.android.billingclient.api

/** A product the stand-in store describes: the id and type that were asked for. */
class ProductDetails internal constructor(internal val productId: String, internal val productType: String)
