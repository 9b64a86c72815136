/*
 * Sends the email and phone flags to OneSignal on an AsyncTask worker thread, keeping the values
 * given to the constructor for the background step. Failures are only logged, the result is always
 * an empty string, and onPostExecute only writes a log line.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log

class RequestOneSignalForEmailTask : AsyncTask<Void, Void, String> {
    private var context: Context?
    private var hasEmail: Int = 0
    private var hasPhone: Int = 0

    constructor(context: Context?, hasEmail: Int, hasPhone: Int) {
        this.context = context
        this.hasEmail = hasEmail
        this.hasPhone = hasPhone
    }

    override fun doInBackground(vararg params: Void): String {
        try {
            // If context is null, the !! throws inside the try, so the only effect is the error
            // log.
            OneSignalCustom.requestDataOnesignalEmail(context!!, hasEmail, hasPhone)
        } catch (e: Exception) {
            Log.e(Utils.TAG, "requestOneSignalForEmail - Exception = " + e.message)
        }
        return ""
    }

    override fun onPostExecute(result: String) {
        Log.i(Utils.TAG, "requestOneSignalForEmail - onPostExecute")
    }
}
