/*
 * Pushes user tags for the current player to the OneSignal REST API. Each of the four companion
 * functions loads the SplayPrefHelper for the given context and builds the user URL from its
 * stored OneSignal key and user id. It then sends a blocking PUT whose JSON body holds a single
 * "tags" object, logs the status code and message, and closes the response. Because execute()
 * blocks the calling thread, callers run these functions off the main thread, as the AsyncTask
 * classes beside this file do. Network failures are not caught here, so they reach the caller as
 * exceptions.
 */
package com.valraren.gamesdk.utils

import android.content.Context
import android.util.Log
import com.valraren.gamesdk.helper.SplayPrefHelper
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class OneSignalCustom {

    companion object {
        /**
         * Every request function overwrites this at its start, so it holds the helper from the
         * most recent call. The later !! dereferences assume getInstance returned a non-null
         * helper.
         */
        protected var preferenceHelper: SplayPrefHelper? = null
        private var apiDomainBaseOauth: String = ""
        private val TAG = OneSignalCustom::class.java.simpleName

        /**
         * Sends the login tags role_name, server_id, account_id and login_method, each taken from
         * preferences. Because toString() is called on each property, a null value would be sent
         * as the text null.
         */
        fun requestDataOnesignalLogin(context: Context) {
            // A new client is built on every call, so separate requests share no connection pool.
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            // %1$s takes the OneSignal key and %2$s takes the user id. For example, key abc and
            // user 42 give .../apps/abc/users/42.
            val apiUrl = String.format("https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s", preferenceHelper!!.onesignal_key, preferenceHelper!!.userId)

            val mediaType = MediaType.parse("application/json")
            // Tag values are quoted and escaped so they cannot break out of the JSON strings
            val body = RequestBody.create(
                mediaType,
                "{\"tags\":{\"role_name\":" + JSONObject.quote(preferenceHelper!!.roleName.toString()) + ",\"server_id\":" + JSONObject.quote(preferenceHelper!!.serverID.toString()) + ",\"account_id\":" + JSONObject.quote(preferenceHelper!!.userId.toString()) + ",\"login_method\":" + JSONObject.quote(preferenceHelper!!.login_method.toString()) + "}}"
            )
            val request: Request = Request.Builder()
                .url(apiUrl)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            // execute() waits for the reply on the current thread and throws on I/O failure, so
            // nothing after it runs in that case.
            val response: Response = client.newCall(request).execute()

            Log.i(TAG, "response = ${response.code()}")
            Log.i(TAG, "response = ${response.message()}")
            // The body is never read. Closing the response still matters because it releases the
            // connection.
            response.close()

        }

        /**
         * The level is concatenated into a quoted string, so level 7 produces
         * {"tags":{"role_level":"7"}}.
         */
        fun requestDataOnesignalLevel(context: Context, level: Int) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val apiUrl = String.format("https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s", preferenceHelper!!.onesignal_key, preferenceHelper!!.userId)

            val mediaType = MediaType.parse("application/json")
            val body = RequestBody.create(
                mediaType,
                "{\"tags\":{\"role_level\":\"" + level + "\"}}"
            )
            val request: Request = Request.Builder()
                .url(apiUrl)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            val response: Response = client.newCall(request).execute()

            Log.i(TAG, "response = ${response.code()}")
            Log.i(TAG, "response = ${response.message()}")
            response.close()
        }

        /**
         * Both numbers are sent as strings. For example, totalMoney 5000 and last_paid 1234 give
         * {"tags":{"purchase":"5000","last_paid":"1234"}}.
         */
        fun requestDataOnesignalTotalMoney(context: Context, totalMoney: Long, last_paid: Long) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val apiUrl = String.format("https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s", preferenceHelper!!.onesignal_key, preferenceHelper!!.userId)

            val mediaType = MediaType.parse("application/json")
            val body = RequestBody.create(
                mediaType,
                "{\"tags\":{\"purchase\":\"" + totalMoney + "\",\"last_paid\":\"" + last_paid + "\"}}"
            )
            val request: Request = Request.Builder()
                .url(apiUrl)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            val response: Response = client.newCall(request).execute()

            Log.i(TAG, "response = ${response.code()}")
            Log.i(TAG, "response = ${response.message()}")
            response.close()
        }

        /**
         * The flags are written as string tags, so hasEmail 1 and hasPhone 0 give "user_email":"1"
         * and "user_phone":"0".
         */
        fun requestDataOnesignalEmail(context: Context, hasEmail: Int, hasPhone: Int) {
            val client = OkHttpClient()
            preferenceHelper = SplayPrefHelper.getInstance(context)

            val apiUrl = String.format("https://onesignal.com/api/v1/apps/%1\$s/users/%2\$s", preferenceHelper!!.onesignal_key, preferenceHelper!!.userId)

            val mediaType = MediaType.parse("application/json")
            val body = RequestBody.create(
                mediaType, "{\"tags\":{\"user_email\":\"" + hasEmail + "\",\"user_phone\":\"" + hasPhone + "\"}}"
            )
            val request: Request = Request.Builder()
                .url(apiUrl)
                .put(body)
                .addHeader("accept", "text/plain")
                .addHeader("Content-Type", "application/json")
                .build()

            val response: Response = client.newCall(request).execute()

            Log.i(TAG, "response = ${response.code()}")
            Log.i(TAG, "response = ${response.message()}")
            response.close()
        }
    }
}
