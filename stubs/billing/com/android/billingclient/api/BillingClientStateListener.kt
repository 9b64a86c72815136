// Stand-in for Google Play Billing (com.android.billingclient:billing, 5.x API), which needs the
// Play Store app and so can't be had here. Written from the calls in InApp1PurchaseFragment only.
package com.android.billingclient.api

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}
