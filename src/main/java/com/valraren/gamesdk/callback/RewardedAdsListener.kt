/*
 * Single no-argument success callback, with no matching error callback.
 */
package com.valraren.gamesdk.callback

interface RewardedAdsListener {
    fun onSuccess()

}
