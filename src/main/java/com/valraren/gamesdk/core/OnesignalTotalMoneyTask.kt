/*
 * Sends the player's total money and last paid value through OneSignalCustom on a background
 * thread.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.valraren.gamesdk.utils.OneSignalCustom

internal class OnesignalTotalMoneyTask(private val context: Context, private val totalMoney:Long, private val last_paid:Long) : AsyncTask<Void, Void, String>() {
    override fun doInBackground(vararg params: Void?): String {
        try {
            // Failures are logged and swallowed; the empty result is returned either way and
            // onPostExecute only writes a log line.
            OneSignalCustom.requestDataOnesignalTotalMoney(context, totalMoney, last_paid)
        } catch ( e : Exception) {
            Log.e(SplayGameSDK.TAG, "requestAccessToken - Exception = ${e.message}")
        }
        return ""
    }
    override fun onPostExecute(result: String) {
        Log.i(SplayGameSDK.TAG, "onPostExecute")
    }

}
