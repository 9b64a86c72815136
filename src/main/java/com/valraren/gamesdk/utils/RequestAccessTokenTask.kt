/*
 * Runs the OneSignal login tag update on an AsyncTask worker thread. Any exception, including the
 * one thrown when context is null, is only logged. doInBackground always returns an empty string,
 * and onPostExecute just logs.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log

class RequestAccessTokenTask : AsyncTask<Void, Void, String> {

    private var context: Context?

    constructor(context: Context?) {
        this.context = context
    }

    override fun doInBackground(vararg params: Void): String {
        try {
            OneSignalCustom.requestDataOnesignalLogin(context!!)
        } catch (e: Exception) {
            Log.e(Utils.TAG, "requestAccessToken - Exception = " + e.message)
        }
        return ""
    }

    override fun onPostExecute(result: String) {
        Log.i(Utils.TAG, "onPostExecute")
    }
}
