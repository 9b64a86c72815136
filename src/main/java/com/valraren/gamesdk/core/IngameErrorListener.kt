/*
 * Logs Volley request failures under the SDK tag.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError

class IngameErrorListener : Response.ErrorListener{

    override fun onErrorResponse(error: VolleyError?) {
        try {
            // If the error or its cause is null the !! throws, so the second line is skipped and
            // the catch logs that exception's message instead.
            Log.e(SplayGameSDK.TAG, "error = ${error!!.cause!!.message}")
            Log.e(SplayGameSDK.TAG, "error = ${error.message}")
        } catch (e : Exception) {
            Log.e(SplayGameSDK.TAG, "onFailedRequestIngameButton - Exception = ${e.message}")
        }

    }

}
