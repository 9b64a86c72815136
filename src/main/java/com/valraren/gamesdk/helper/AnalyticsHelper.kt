/*
 * Sends game-lifecycle analytics events (registration, login, tutorial, level, checkout, purchase,
 * spending, screen views) to Firebase Analytics, the Facebook app-events logger and AppsFlyer, and
 * for some events also to a server through SplayNetworkHelper. prepareAnalytics must run first: it
 * stores the application context and creates the three trackers, which most log methods then
 * dereference with !!, so calling them earlier throws NullPointerException. Methods that attach
 * account, server and role data read them from SplayPrefHelper, whose useGTM flag picks the route:
 * when set, Firebase gets bundles built by Utils.getBundelAppsFlyer and the Facebook and server
 * calls are skipped. Otherwise hand-built bundles go to Facebook and Firebase and the event name
 * goes to the server, whose replies are only logged.
 */
package com.valraren.gamesdk.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.valraren.gamesdk.core.SplayGameSDK
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import org.json.JSONException
import org.json.JSONObject

object AnalyticsHelper {
    /**
     * Log tag taken from the object's simple class name, shared by every Log and LogUtils call
     * here.
     */
    private val TAG = AnalyticsHelper::class.java.simpleName

    //Facebook event //AppsFlyer
    private const val VTC_COMPLETE_REGISTRATION_NEW = "vtc_complete_registration_new"
    /**
     * logCompletedRegistrationEvent sends the _NEW name when its value argument is 1 and this _OLD
     * name for any other value, in addition to the plain registration event below.
     */
    private const val VTC_COMPLETE_REGISTRATION_OLD = "vtc_complete_registration_old"
    private const val VTC_COMPLETE_REGISTRATION = "vtc_complete_registration"
    private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
    private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
    private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"

    /**
     * Holds the application context set by prepareAnalytics; the lint warning about a static
     * Context is suppressed because only applicationContext is stored here, never the caller's
     * Activity or other short-lived context.
     */
    @SuppressLint("StaticFieldLeak")
    private var sAppContext: Context? = null

    /**Tracker objects.*/
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Facebook event logger built from sAppContext; stays null until initializeAnalyticsTracker
     * succeeds that far.
     */
    private var fbLogger: AppEventsLogger? = null
    /**
     * Shared AppsFlyer instance; stays null if an earlier step of initializeAnalyticsTracker
     * threw.
     */
    private var mAppsFlyerLib: AppsFlyerLib? = null

    //FirebaseAnalytics and Facebook Analytics Event Names
    private const val FA_CONTENT_TYPE_SCREENVIEW = "screen"

    /**
     * Only entry point besides sendEvent that checks canSend first; when it is false the call is
     * silently dropped instead of throwing.
     */
    fun sendEventInstallFromGG(category: String, action: Map<String, Any>) {
        if (canSend()) {
            Log.i(TAG, "sendEventInstallFromGG")
            // AppsFlyer receives the category as the event name and the map as its values, using
            // the Facebook SDK's application context rather than sAppContext.
            mAppsFlyerLib!!.logEvent(
                FacebookSdk.getApplicationContext(),
                category,
                action
            )
        }
    }

    /**
     * True once prepareAnalytics has stored a context and Firebase was created; it does not look
     * at fbLogger or mAppsFlyerLib, so a partial initialization can still pass this check.
     */
    private fun canSend(): Boolean {
        return sAppContext != null && mFirebaseAnalytics != null
    }

    /**
     * Must be called before any log method; a null context throws NullPointerException here,
     * before any tracker is created.
     */
    fun prepareAnalytics(context: Context?) {
        sAppContext = context!!.applicationContext
        // Runs after sAppContext is assigned, because initialization dereferences it with !!.
        initializeAnalyticsTracker()
    }

    /// Tracker management
    @SuppressLint("MissingPermission")
    @Synchronized
    private fun initializeAnalyticsTracker() {
        // Trackers are created in order Firebase, Facebook, AppsFlyer; if one throws, the catch
        // leaves that one and all later ones null (for example, a Firebase failure leaves all
        // three null). Synchronized on the object so concurrent prepare calls do not interleave
        // these assignments.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(sAppContext!!)
            fbLogger = AppEventsLogger.newLogger(sAppContext!!)
            mAppsFlyerLib = AppsFlyerLib.getInstance()
        } catch (e: Exception) {
            Log.e(TAG, "initializeAnalyticsTracker#Exception : " + e.message)
        }
    }

    /**
     * Reports only that a context was stored, so it can return true even when tracker creation
     * failed in the catch above.
     */
    fun isInitialized(): Boolean {
        return sAppContext != null
    }

    /**
     * Turns Firebase collection on or off; does nothing apart from logging when Firebase was never
     * created.
     */
    private fun setAnalyticsEnabled(enabled: Boolean) {
        LogUtils.LOGD(TAG, "Setting Analytics enabled: $enabled")
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics!!.setAnalyticsCollectionEnabled(enabled)
        }
    }

    //Facebook Logging Functions
    fun logStartUpdateResourceEvent(userId: String?, success: Boolean) {
        // Facebook gets the flag as an int and Firebase as a long, both mapped 1 for success and 0
        // for failure.
        val params = Bundle()
        params.putInt("fb_success", if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_update_resource_start", params)

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.VALUE, if (success) 1 else 0)
        mFirebaseAnalytics!!.logEvent("update_resource_start", bundle)
    }

    /**
     * Same pattern as the start event, but Firebase stores the flag under SUCCESS rather than
     * VALUE.
     */
    fun logCompletedUpdateResourceEvent(userId: String?, success: Boolean) {
        val params = Bundle()
        params.putInt("fb_success", if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_update_resource_completed", params)

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        mFirebaseAnalytics!!.logEvent("update_resource_complete", bundle)
    }

    /**
     * A null userId throws here, before the Firebase user property is set.
     */
    fun setUserProperties(registrationMethod: String?, userId: String?) {
        AppEventsLogger.setUserID(userId!!)

        //Firebase Analytics
        mFirebaseAnalytics!!.setUserProperty("registration_source", registrationMethod)
    }

    fun logCompletedRegistrationEvent(registrationMethod: String, value: Int) {
        // Account id comes from stored preferences, not from a parameter, so it reflects whatever
        // the last login saved.
        val account_id = SplayPrefHelper.getInstance(sAppContext)!!.userId
        Log.i(TAG, "account_id = $account_id")
        //AppsFlyer
        val eventValue: MutableMap<String, Any?> = HashMap()
        eventValue["af_registration_method"] = registrationMethod
        eventValue["account_id"] = account_id
        // AppsFlyer always receives both its standard registration event and the custom one,
        // whatever the useGTM setting.
        mAppsFlyerLib!!.logEvent(
            FacebookSdk.getApplicationContext(),
            "af_complete_registration",
            eventValue
        )
        mAppsFlyerLib!!.logEvent(
            FacebookSdk.getApplicationContext(),
            VTC_COMPLETE_REGISTRATION,
            eventValue
        )
        // Both bundles start empty and are filled only in the non-useGTM branch; the NEW or OLD
        // events below reuse them, so in that route they inherit the method and account_id set
        // here.
        val bundle = Bundle()
        val params = Bundle()
        // Example with useGTM false and value 1: AppsFlyer gets three events, Facebook gets
        // fb_mobile_complete_registration plus two custom events, Firebase gets sign_up plus two
        // custom events, and the server gets two calls.
        if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, Utils.getBundelAppsFlyer(sAppContext, FirebaseAnalytics.Event.SIGN_UP, ""))
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_REGISTRATION, ""))
        } else {
            //Facebook Analytics
            params.putString("fb_registration_method", registrationMethod)
            params.putString("account_id", account_id)
            fbLogger!!.logEvent("fb_mobile_complete_registration", params)

            //Firebase Analytics
            bundle.putString(FirebaseAnalytics.Param.METHOD, registrationMethod)
            bundle.putString("account_id", account_id)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)
            fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION, params)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION, bundle)
            // Each server call builds fresh listeners that only log the response or error;
            // failures do not affect the analytics calls already made.
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
        }

        //Check to track user type
        if (value == 1) {
            // Value 1 is treated as a new user; every other value, including 0 or negatives, goes
            // to the OLD branch.
            mAppsFlyerLib!!.logEvent(
                FacebookSdk.getApplicationContext(),
                VTC_COMPLETE_REGISTRATION_NEW,
                eventValue
            )
            //register to GTM here
            if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
                mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_REGISTRATION_NEW, ""))
            } else {
                fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, params)
                mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_NEW, bundle)
                SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION_NEW, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
            }
        } else {
            mAppsFlyerLib!!.logEvent(
                FacebookSdk.getApplicationContext(),
                VTC_COMPLETE_REGISTRATION_OLD,
                eventValue
            )
            //register to GTM here
            if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
                mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_REGISTRATION_OLD, ""))
            } else {
                fbLogger!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, params)
                mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_REGISTRATION_OLD, bundle)
                SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_REGISTRATION_OLD, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
            }
        }
    }

    /**
     * Only Facebook and Firebase receive login events; AppsFlyer and the server are not involved.
     */
    fun logLoginEvent(loginMethod: String?) {
        val params = Bundle()
        params.putString("method", loginMethod)
        fbLogger!!.logEvent("fb_login", params)

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, loginMethod)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }

    /**
     * AppsFlyer gets the event with no values; with useGTM set, the Firebase bundle is built from
     * the fixed retention constant rather than from the event name, while the event itself keeps
     * the caller's name.
     */
    fun logUserRetentionDayEvent(context: Context, event: String) {
        val params = Bundle()
        val bundle = Bundle()
        mAppsFlyerLib!!.logEvent(context, event, null)
        if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
            mFirebaseAnalytics!!.logEvent(event, Utils.getBundelAppsFlyer(context, Constants.VTC_USER_RETENTION, ""))
        } else {
            // Facebook and Firebase receive empty bundles, so only the event name is recorded.
            fbLogger!!.logEvent(event, params)
            mFirebaseAnalytics!!.logEvent(event, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(event, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
        }
    }

    /**
     * Same routing as the retention event, except the useGTM bundle is built from the event name
     * itself.
     */
    fun logCustomEvent(context: Context, event: String) {
        val params = Bundle()
        val bundle = Bundle()
        mAppsFlyerLib!!.logEvent(context, event, null)
        if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
            mFirebaseAnalytics!!.logEvent(event, Utils.getBundelAppsFlyer(context, event, ""))
        } else {
            fbLogger!!.logEvent(event, params)
            mFirebaseAnalytics!!.logEvent(event, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(event, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
        }
    }

    /**
     * Despite the first-level name, both routes also log Firebase's TUTORIAL_BEGIN event alongside
     * the custom one.
     */
    fun logCompleteFirstLevelEvent(userId: String?, success: Boolean) {
        val params = Bundle()
        val bundle = Bundle()

        //AppsFlyer
        val eventValue: MutableMap<String, Any?> = HashMap()
        eventValue["af_content_id"] = userId
        // Booleans are recorded as numbers: true becomes 1, false becomes 0.
        eventValue["af_success"] = if (success) 1 else 0
        // Account, server and role fields come from stored preferences, so they describe the
        // current saved character, not the userId argument.
        val account_id = SplayPrefHelper.getInstance(sAppContext)!!.userId
        val server_id = SplayPrefHelper.getInstance(sAppContext)!!.serverID
        val role_id = SplayPrefHelper.getInstance(sAppContext)!!.roleID
        val role_name = SplayPrefHelper.getInstance(sAppContext)!!.roleName
        Log.i(TAG, "account_id = $account_id")
        eventValue["account_id"] = account_id
        eventValue["server_id"] = server_id
        eventValue["role_id"] = role_id
        eventValue["role_name"] = role_name
        mAppsFlyerLib!!.logEvent(
            FacebookSdk.getApplicationContext(),
            VTC_COMPLETE_FIRST_LEVEL,
            eventValue
        )
        if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, FirebaseAnalytics.Event.TUTORIAL_BEGIN, ""))
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_FIRST_LEVEL, ""))
        } else {
            //Facebook Analytics
            params.putString("fb_content_id", userId)
            params.putInt("fb_success", if (success) 1 else 0)
            params.putString("account_id", account_id)
            params.putString("server_id", server_id)
            params.putString("role_id", role_id)
            params.putString("role_name", role_name)
            fbLogger!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, params)

            //Firebase Analytics
            bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
            bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
            bundle.putString("account_id", account_id)
            bundle.putString("server_id", server_id)
            bundle.putString("role_id", role_id)
            bundle.putString("role_name", role_name)
            // The same bundle is sent under two Firebase event names, so both carry identical
            // parameters.
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_LEVEL, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_FIRST_LEVEL, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
        }
    }

    /**
     * Sends only to Facebook and Firebase, with no preference lookup or server call.
     */
    fun logStartTutorialEvent(userId: String?, success: Boolean) {
        val params = Bundle()
        params.putString("fb_content_id", userId)
        params.putInt("fb_success", if (success) 1 else 0)
        fbLogger!!.logEvent("fb_mobile_tutorial_start", params)

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, bundle)
    }

    fun logCompletedTutorialEvent(userId: String?, success: Boolean) {
        Log.i(TAG, "logCompletedTutorialEvent")
        val params = Bundle()
        val bundle = Bundle()

        //AppsFlyer
        val eventValue: MutableMap<String, Any?> = HashMap()
        eventValue["af_content_id"] = userId
        eventValue["af_success"] = if (success) 1 else 0
        val account_id = SplayPrefHelper.getInstance(sAppContext)!!.userId
        val server_id = SplayPrefHelper.getInstance(sAppContext)!!.serverID
        val role_id = SplayPrefHelper.getInstance(sAppContext)!!.roleID
        val role_name = SplayPrefHelper.getInstance(sAppContext)!!.roleName
        Log.i(TAG, "account_id = $account_id")
        eventValue["account_id"] = account_id
        eventValue["server_id"] = server_id
        eventValue["role_id"] = role_id
        eventValue["role_name"] = role_name
        // The AppsFlyer events depend on the Facebook SDK context; when it is null they are
        // skipped and logged, but the Facebook and Firebase events below still run.
        if (FacebookSdk.getApplicationContext() != null) {
            Log.i(TAG, "logCompletedTutorialEvent - 2")
            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), "af_tutorial_completion", eventValue)
            mAppsFlyerLib!!.logEvent(FacebookSdk.getApplicationContext(), VTC_COMPLETE_TUTORIAL, eventValue)
        } else {
            Log.i(TAG, "FacebookSdk.getApplicationContext() must null")
        }
        // With useGTM set, Firebase gets the standard TUTORIAL_COMPLETE event plus the custom one;
        // otherwise Facebook also gets two events and the server one.
        if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
            Log.i(TAG, "logCompletedTutorialEvent - 3")
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, FirebaseAnalytics.Event.TUTORIAL_COMPLETE, ""))
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_TUTORIAL, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_TUTORIAL, ""))
        } else {
            Log.i(TAG, "logCompletedTutorialEvent - 4")

            //Facebook Analytics
            params.putString("fb_content_id", userId)
            params.putInt("fb_success", if (success) 1 else 0)
            params.putString("account_id", account_id)
            params.putString("server_id", server_id)
            params.putString("role_id", role_id)
            params.putString("role_name", role_name)
            fbLogger!!.logEvent("fb_mobile_tutorial_completion", params)
            fbLogger!!.logEvent(VTC_COMPLETE_TUTORIAL, params)

            //Firebase Analytics
            bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
            bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
            bundle.putString("account_id", account_id)
            bundle.putString("server_id", server_id)
            bundle.putString("role_id", role_id)
            bundle.putString("role_name", role_name)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, bundle)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_TUTORIAL, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_TUTORIAL, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
        }
    }

    /**
     * Unlike the other tutorial methods, AppsFlyer here uses sAppContext directly, and the bundles
     * are created only inside the non-useGTM branch.
     */
    fun logCompletedOverTutorialEvent(userId: String?, success: Boolean) {
        Log.i(TAG, "logCompletedOverTutorialEvent")

        //AppsFlyer
        val eventValue: MutableMap<String, Any?> = HashMap()
        eventValue["af_content_id"] = userId
        eventValue["af_success"] = if (success) 1 else 0
        val account_id = SplayPrefHelper.getInstance(sAppContext)!!.userId
        val server_id = SplayPrefHelper.getInstance(sAppContext)!!.serverID
        val role_id = SplayPrefHelper.getInstance(sAppContext)!!.roleID
        val role_name = SplayPrefHelper.getInstance(sAppContext)!!.roleName
        Log.i(TAG, "account_id = $account_id")
        eventValue["account_id"] = account_id
        eventValue["server_id"] = server_id
        eventValue["role_id"] = role_id
        eventValue["role_name"] = role_name
        mAppsFlyerLib!!.logEvent(sAppContext, VTC_COMPLETE_OVER_TUTORIAL, eventValue)
        if (SplayPrefHelper.getInstance(sAppContext)!!.useGTM) {
            Log.i(TAG, "logCompletedOverTutorialEvent - GTM")
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, Utils.getBundelAppsFlyer(SplayGameSDK.appContext, VTC_COMPLETE_OVER_TUTORIAL, ""))
        } else {
            Log.i(TAG, "logCompletedOverTutorialEvent - 2")
            //Facebook Analytics
            val params = Bundle()
            params.putString("fb_content_id", userId)
            params.putInt("fb_success", if (success) 1 else 0)
            params.putString("account_id", account_id)
            params.putString("server_id", server_id)
            params.putString("role_id", role_id)
            params.putString("role_name", role_name)
            fbLogger!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, params)

            //Firebase Analytics
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
            bundle.putLong(FirebaseAnalytics.Param.SUCCESS, if (success) 1 else 0)
            bundle.putString("account_id", account_id)
            bundle.putString("server_id", server_id)
            bundle.putString("role_id", role_id)
            bundle.putString("role_name", role_name)
            mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_OVER_TUTORIAL, bundle)
            SplayNetworkHelper.getInstance()!!.sendDataToVTCServer(VTC_COMPLETE_OVER_TUTORIAL, onSendDataToVTCSuccess(), onSendDataToVTCError(), false, null)
        }
    }

    /**
     * Currency is fixed to the literal "VND" for both trackers; nothing reaches AppsFlyer or the
     * server.
     */
    fun logInitiatedCheckoutEvent(productId: String?, paymentType: String?) {
        val params = Bundle()
        params.putString("fb_content_id", productId)
        params.putString("fb_content_type", paymentType)
        params.putString("fb_currency", "VND")
        fbLogger!!.logEvent("fb_mobile_initiated_checkout", params)

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, "VND")
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle)
    }

    //Firebase Analytics
    fun logPurchaseEvent(
        eventName: String?,
        productId: String?,
        paymentType: String?,
        purchaseAmount: String?,
        currency: String?
    ) {
        //Firebase Analytics
        val bundle = Bundle()
        // All values, including the amount, are stored as strings exactly as passed; only Firebase
        // receives this event.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, paymentType)
        bundle.putString(FirebaseAnalytics.Param.VALUE, purchaseAmount)
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)
        // A null event name throws here after the bundle has been built.
        mFirebaseAnalytics!!.logEvent(eventName!!, bundle)
    }

    fun logAchievedLevelEvent(level: Long, userId: String?) {
        val params = Bundle()
        // The level is stringified for Facebook, for example 5 becomes "5"; Firebase gets the
        // number plus LEVEL_NAME "level_5".
        params.putString("fb_level", "" + level)
        params.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        fbLogger!!.logEvent("fb_mobile_level_achieved", params)

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putLong(FirebaseAnalytics.Param.LEVEL, level)
        bundle.putString(FirebaseAnalytics.Param.LEVEL_NAME, "level_$level")
        bundle.putString(FirebaseAnalytics.Param.CHARACTER, userId)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.LEVEL_UP, bundle)
    }

    fun logSpentCreditsEvent(itemId: String?, virtualCurrencyName: String?, totalValue: Double) {
        val params = Bundle()
        params.putString("fb_content_id", itemId)
        params.putString("fb_content_type", virtualCurrencyName)
        // The total is passed as Facebook's numeric value to sum as well as into the Firebase
        // bundle under VALUE.
        fbLogger!!.logEvent("fb_mobile_spent_credits", totalValue, params)

        //Firebase Analytics
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId)
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, virtualCurrencyName)
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, totalValue)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)
    }

    /**
     * Builds a new listener per server call; it expects code, message and data keys, and a missing
     * key raises JSONException, which is caught and logged. A null response throws
     * NullPointerException, which this catch does not handle.
     */
    private fun onSendDataToVTCSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            try {
                val code = response!!.getInt("code")
                val message = response.getString("message")
                val data = response.getString("data")
                Log.i(TAG, "code = $code")
                Log.i(TAG, "message = $message")
                Log.i(TAG, "data = $data")
                Log.i(TAG, "onResponse")
            } catch (e: JSONException) {
                Log.e(TAG, "JSONException " + e.message)
            }
        }
    }

    /**
     * Errors are logged without details and never retried.
     */
    private fun onSendDataToVTCError(): Response.ErrorListener {
        return Response.ErrorListener { _: VolleyError? ->
            Log.i(TAG, "onErrorResponse")
        }
    }

    /**
     * JvmOverloads gives Java callers a version without value, which then defaults to 0; value
     * only appears in the debug log and is not sent to either tracker.
     */
    @JvmOverloads
    fun sendEvent(
        category: String,
        action: String,
        label: String,
        value: Long = 0
    ) {
        // The debug log is written even when canSend is false and nothing is sent.
        LogUtils.LOGD(
            TAG,
            "Event recorded:\n" + "\tCategory: " + category + "\tAction: " + action + "\tLabel: " + label + "\tValue: " + value
        )
        if (canSend()) {
            // Mapping: label goes to ITEM_ID, action to ITEM_NAME, category to CONTENT_TYPE;
            // Facebook receives label and category but not action.
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category)
            mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)

            //facebook
            val fbParams = Bundle()
            fbParams.putString("fb_content_id", label)
            fbParams.putString("fb_content_type", category)
            fbLogger!!.logEvent("fb_mobile_content_view", fbParams)
        }
    }

    /**
     * There is no canSend check, so this throws if called before initialization or with a null
     * activity.
     */
    fun sendScreenView(activity: Activity?, screenName: String) {
        LogUtils.LOGD(TAG, "Screen View recorded: $screenName")
        //firebase analytics
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_ID, screenName)
        // The content type is the fixed "screen" string, which marks these SELECT_CONTENT events
        // as screen views, apart from those sent by sendEvent.
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FA_CONTENT_TYPE_SCREENVIEW)
        mFirebaseAnalytics!!.setCurrentScreen(activity!!, screenName, null)
        mFirebaseAnalytics!!.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params)

        //facebook
        val fbParams = Bundle()
        // Facebook gets the screen name as the content type and has no content id.
        fbParams.putString("fb_content_type", screenName)
        fbLogger!!.logEvent("fb_mobile_content_view", fbParams)
    }
}
