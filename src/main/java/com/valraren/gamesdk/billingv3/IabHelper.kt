/*
 * Keeps the two calls a billing v3 caller still makes, and neither has any effect:
 * handleActivityResult always answers false and disposeWhenFinished returns at once.
 */
package com.valraren.gamesdk.billingv3

import android.content.Intent

/**
 * What is left of the in-app billing v3 helper. Purchases now go through BillingClient in
 * InApp1PurchaseFragment, so this helper binds to no billing service and starts no purchase flow.
 */
class IabHelper {

    /**
     * Returns whether the result belonged to a purchase flow this helper started. It starts none,
     * so the answer is false and the caller handles the result itself.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Disposes of the helper once no operation is in progress. Nothing is ever in progress and no
     * service is bound, so there is nothing to release.
     */
    fun disposeWhenFinished() {
    }
}
