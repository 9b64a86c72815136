/*
 * Sends the player's level through OneSignalCustom on a background thread.
 */
package com.valraren.gamesdk.core

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.valraren.gamesdk.utils.OneSignalCustom

internal class OnesignalLevelTask(private val context: Context, private val level:Int) : AsyncTask<Void, Void, String>() {
    override fun doInBackground(vararg params: Void?): String {
        try {
            // Any exception is logged and swallowed, so the task always completes with an empty
            // result that onPostExecute only logs.
            OneSignalCustom.requestDataOnesignalLevel(context, level)
        } catch ( e : Exception) {
            Log.e(SplayGameSDK.TAG, "requestAccessToken - Exception = ${e.message}")
        }
        return ""
    }
    override fun onPostExecute(result: String) {
        Log.i(SplayGameSDK.TAG, "onPostExecute")
    }

}
