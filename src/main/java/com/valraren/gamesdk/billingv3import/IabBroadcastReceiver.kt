/*
 * Forwards every received broadcast to an optional listener without looking at the intent; ACTION
 * holds the purchases-updated action string, but onReceive never checks the intent against it.
 */
package com.valraren.gamesdk.billingv3import

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver that notifies its listener when a purchases-updated
 * broadcast is received.
 */
class IabBroadcastReceiver(private val mListener: IabBroadcastListener?) : BroadcastReceiver() {
    interface IabBroadcastListener {
        fun receivedBroadcast()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A null listener makes every broadcast a no-op.
        if (mListener != null) {
            mListener.receivedBroadcast()
        }
    }

    companion object {
        const val ACTION = "com.android.vending.billing.PURCHASES_UPDATED"
    }
}
