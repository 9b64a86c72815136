/*
 * Handles an install broadcast by reporting install attribution two ways. It opens a connection to
 * the Play install referrer service, whose callback reads the referrer URL and the click and
 * install timestamps and sends them as an install_from_GG analytics event. For the legacy
 * INSTALL_REFERRER action, it also URL-decodes the referrer extra, sends it as an install_receiver
 * event, and stores the referrer and an agency id in SplayPrefHelper. Both paths start from the
 * same onReceive call, and the broadcast parsing does not wait for the referrer callback. Any
 * exception thrown synchronously is printed and swallowed.
 */
package com.valraren.gamesdk.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Utils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.HashMap

class InstallReceiver : BroadcastReceiver() {


    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive")
        try {
            // A broadcast with no extras is ignored entirely, so neither the referrer service nor
            // the legacy parsing runs.
            val extras = intent.extras ?: return

            // Built on the application context, which outlives this single receiver call.
            val referrerClient = InstallReferrerClient.newBuilder(context.applicationContext).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established


                            Log.i(TAG, "Connection established.")
                            // These reads happen only after an OK response, and each of the three
                            // handled response codes closes the connection afterwards.
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl: String = response.installReferrer
                            val referrerClickTime: Long = response.referrerClickTimestampSeconds
                            val appInstallTime: Long = response.installBeginTimestampSeconds
                            val eventValue: MutableMap<String, Any> = HashMap()
                            eventValue["referrerUrl"] = referrerUrl
                            eventValue["referrerClickTime"] = referrerClickTime
                            eventValue["appInstallTime"] = appInstallTime
                            AnalyticsHelper.sendEventInstallFromGG("install_from_GG", eventValue)
                            Log.i(TAG, "endConnection")
                            referrerClient.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            // API not available on the current Play Store app
                            Log.i(
                                TAG,
                                "API not available on the current Play Store app."
                            )
                            referrerClient.endConnection()
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            // Connection couldn't be established
                            Log.i(TAG, "Connection couldn't be established.")
                            referrerClient.endConnection()
                        }
                    }
                }

                // The disconnect callback does nothing, so no reconnection is attempted here.
                override fun onInstallReferrerServiceDisconnected() {}
            })

            val referralParams = HashMap<String, String>()
            if (intent.action == "com.android.vending.INSTALL_REFERRER") {
                val referrer = intent.getStringExtra("referrer")
                // A missing or empty referrer stops processing here, before analytics are prepared
                // or preferences are touched.
                if (referrer == null || referrer.isEmpty()) {
                    return
                }
                val decodedReferrer = try {
                    URLDecoder.decode(referrer, "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    return
                }

                AnalyticsHelper.prepareAnalytics(context.applicationContext)
                AnalyticsHelper.sendEvent("install_receiver", "", decodedReferrer)
                // Splits the decoded query on & and then on =, so utm_source=abc&utm_medium=cpc
                // gives {utm_source=abc, utm_medium=cpc}. A repeated key keeps its last value, and
                // for a=b=c only b is kept.
                val params = decodedReferrer.split("&").toTypedArray()
                for (param in params) {
                    val pair = param.split("=").toTypedArray()
                    // Skip parameters that are not in key=value form
                    if (pair.size < 2) continue
                    referralParams[pair[0]] = pair[1]
                }
                var agencyId = referralParams["utm_source"]
                // When utm_source is absent or empty, the agency id falls back to
                // Utils.getAgencyId.
                if (TextUtils.isEmpty(agencyId)) {
                    agencyId = Utils.getAgencyId(context)
                }
                val preferenceHelper = SplayPrefHelper.getInstance(context)!!
                preferenceHelper.agencyId = agencyId
                preferenceHelper.referrer = decodedReferrer
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        val TAG = InstallReceiver::class.java.simpleName
    }
}
