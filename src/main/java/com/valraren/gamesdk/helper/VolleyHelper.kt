/*
 * Creates the queue lazily on the first getInstance call that has a context, then hands that same
 * queue to every caller through requestQueue.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * Owns the one Volley RequestQueue of the process. SplayGameSDK and SplayNetworkHelper call
 * getInstance in init and then read requestQueue. The queue is built on the application context,
 * so it outlives the activity that asked for it.
 */
class VolleyHelper private constructor() {

    companion object {
        private var instance: VolleyHelper? = null

        /**
         * Null until getInstance has run with a non-null context.
         */
        var requestQueue: RequestQueue? = null
            private set

        /**
         * The first call with a context creates and starts the queue; later calls return the same
         * helper. With a null context nothing is created and null is returned.
         */
        @Synchronized
        fun getInstance(context: Context?): VolleyHelper? {
            // Synchronized, so two threads calling at once build only one queue; once it is built,
            // the context of later calls is ignored.
            if (instance == null && context != null) {
                // requestQueue is set before instance, so a non-null helper always means a queue
                // exists.
                requestQueue = Volley.newRequestQueue(context.applicationContext ?: context)
                instance = VolleyHelper()
            }
            return instance
        }
    }
}
