/*
 * Initializes a set of game-analytics and account services around one host Activity, then reports
 * game progress and account events to several analytics sinks. It also drives the login, logout,
 * banner, purchase-history and account-deletion flows. init must run first: it stores the Activity
 * in appContext, builds the singleton in defaultInstance and fills the preference, network and
 * logger fields that almost every other method dereferences with !!. Each tracked event goes to
 * AppsFlyer and usually Facebook app events, then either to Firebase with a
 * Utils.getBundelAppsFlyer bundle when the useGTM preference is true, or to Firebase plus
 * nwHelper.sendDataToVTCServer when it is false. Network replies arrive through Volley listeners
 * built by the private factory methods, and outcomes reach the game as LocalBroadcastManager
 * intents or as AuthenActivity screens.
 */
package com.valraren.gamesdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.android.volley.VolleyError
import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.callback.OnInviteFacebookListener
import com.valraren.gamesdk.callback.OnPostFacebookListener
import com.valraren.gamesdk.callback.OnUploadImageListener
import com.valraren.gamesdk.callback.OnrateappListener
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.helper.VolleyHelper
import com.valraren.gamesdk.models.Banner
import com.valraren.gamesdk.models.PurchaseModel
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.gamesdk.widgets.FloatButton
import com.valraren.splay.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds per-session state: helpers, loggers, configuration, API keys, the loading dialog and the
 * floating button. Because the constructor is protected, instances come only from init, which
 * keeps a single one in defaultInstance and reuses it on every later init call.
 */
class SplayGameSDK protected constructor() {

    /**
     * Static-style state shared by every instance method: the singleton, the host Activity and the
     * Facebook callback manager, plus the event-name constants and the banner flags read by the
     * banner listener.
     */
    companion object {
        @Volatile
        internal var defaultInstance: SplayGameSDK? = null
        internal val TAG: String = SplayGameSDK::class.java.simpleName
        /**
         * Replaced by every init call, so toasts, dialogs, broadcasts and startActivity calls all
         * go through the most recent Activity passed in. Code outside this class can only read it.
         */
        var appContext: Activity? = null
            protected set
        /**
         * Recreated by each inviteFacebook or postFacebook call, so only the most recent Facebook
         * request receives results. handleActivityResult forwards every non-login activity result
         * to it.
         */
        internal var mFbCallBackManager: CallbackManager? = null

        private const val VTC_COMPLETE_FIRST_LEVEL = "vtc_complete_first_level"
        private const val VTC_COMPLETE_FIRST_OPEN = "vtc_complete_first_open"
        private const val VTC_COMPLETE_TUTORIAL = "vtc_complete_tutorial"
        private const val VTC_COMPLETE_OVER_TUTORIAL = "vtc_complete_over_tutorial"

        /**
         * These six names are the only values trackEvent accepts. sentEventToServer also uses each
         * name as a SharedPrefHelper boolean key, so each is reported at most once while that
         * stored flag is kept.
         */
        private const val VTC_COMPLETE_EXTRACT_OBB = "vtc_complete_extract_obb"
        private const val VTC_COMPLETE_FIRST_UPDATE = "vtc_complete_first_update"
        private const val VTC_COMPLETE_LOAD_SDK = "vtc_complete_load_sdk"
        private const val VTC_COMPLETE_LOAD_SERVER_LIST = "vtc_complete_load_server_list"
        private const val VTC_COMPLETE_LOAD_ROLE = "vtc_complete_load_role"
        private const val VTC_COMPLETE_CREATE_ROLE = "vtc_complete_create_role"
        /**
         * Both names are sent only on the useGTM path, by ping_info and sendEventScreen; with
         * useGTM false those methods send nothing.
         */
        private const val VTC_PING = "vtc_ping"
        private const val VTC_EVENT_SCREEN = "vtc_event_screen"

        /**
         * Set true by showImageActivityWhenLogin and showImageActivityWhenCall just before the
         * banner request. onSuccessBanner does nothing unless it is true and resets it first, so
         * each request can open at most one dialog, and later replies without a new request are
         * ignored.
         */
        private var isShowDialog = false

        /**
         * Reports the first-open event once. An empty or null firstOpen preference means it has
         * not been sent yet, and the marker written at the end stops later init calls from sending
         * it again. It needs init to have set preferenceHelper, fbLogger, mFirebaseAnalytics and
         * nwHelper, and it runs after trackFBInstall so that useGTM already holds the manifest
         * value.
         */
        private fun trackFirstOpen() {
            Log.i(
                TAG,
                "trackFirstOpen"
            )
            if (TextUtils.isEmpty(defaultInstance!!.preferenceHelper!!.firstOpen)) {
                Log.i(
                    TAG,
                    "get first open"
                )
                // The AppsFlyer event is logged before the branch, so it goes out on both paths;
                // only the Facebook, Firebase and server sends depend on useGTM.
                AppsFlyerLib.getInstance().logEvent(appContext, VTC_COMPLETE_FIRST_OPEN, null)
                Log.i(
                    TAG,
                    "trackFirstOpen_1"
                )
                if (defaultInstance!!.preferenceHelper!!.useGTM) {
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                        VTC_COMPLETE_FIRST_OPEN,
                        Utils.getBundelAppsFlyer(
                            appContext!!,
                            VTC_COMPLETE_FIRST_OPEN,
                            ""
                        )
                    )
                } else {
                    defaultInstance!!.fbLogger!!.logEvent(VTC_COMPLETE_FIRST_OPEN, null)
                    defaultInstance!!.mFirebaseAnalytics!!.logEvent(VTC_COMPLETE_FIRST_OPEN, null)
                    // The fourth argument is true here and false at every other
                    // sendDataToVTCServer call in this class. The reply only reaches
                    // onLoginSuccess or onLoginError, which log and change no state.
                    defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                        VTC_COMPLETE_FIRST_OPEN,
                        onLoginSuccess(),
                        onLoginError(),
                        true,
                        null
                    )
                }
                // Written right after the requests are queued, not when they finish, so a failed
                // server send is not retried on the next launch.
                defaultInstance!!.preferenceHelper!!.firstOpen = "first_open"
            }
        }

        /**
         * Reads the "appflyer.key" manifest meta-data value and, when it is present, initializes
         * and starts AppsFlyer, then saves the AppsFlyer UID and the key in preferences. A missing
         * key makes the !! throw NullPointerException, which the second catch logs, so AppsFlyer
         * stays uninitialized and nothing is saved. A manifest with no meta-data at all also skips
         * everything.
         */
        private fun trackAppFlyerInstall(context: Activity) {
            val conversionDataListener = ConversionDataListener()
            try {
                val ai = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                val bundle = ai.metaData
                if (bundle != null) {
                    val appFlyerKey = bundle.getString("appflyer.key")!!
                    if (!TextUtils.isEmpty(appFlyerKey)) {
                        // appContext is used here instead of the context parameter; init assigns
                        // appContext = context before calling this method, so both refer to the
                        // same Activity.
                        AppsFlyerLib.getInstance().init(appFlyerKey, conversionDataListener, appContext!!)
                        AppsFlyerLib.getInstance().setCollectIMEI(false)
                        AppsFlyerLib.getInstance().start(appContext!!)
                        val appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(context)
                        Log.i(
                            TAG,
                            "appsFlyerId = $appsFlyerId"
                        )
                        defaultInstance!!.preferenceHelper!!.appsFlyerId = appsFlyerId
                        defaultInstance!!.preferenceHelper!!.appFlyerKey = appFlyerKey
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(
                    TAG,
                    "Cant load meta-data, NameNotFound: " + e.message
                )
            } catch (e: NullPointerException) {
                Log.e(
                    TAG,
                    "Cant to load meta-data, NullPointer: " + e.message
                )
            }

        }

        private fun trackAdbrixInstall(context: Activity?) {
        }

        /**
         * The host Activity must forward its onActivityResult here. For RC_REQUEST_LOGIN, only
         * RESULT_CANCELED produces a broadcast ("com.splay.login.cancel"); any other login result
         * code is dropped here. Every other request code goes to the Facebook callback manager.
         * Any exception there is ignored, including the NullPointerException raised when no
         * Facebook call has created a manager yet.
         */
        @JvmStatic
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode == Constants.RC_REQUEST_LOGIN) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    val loginCancel = Intent("com.splay.login.cancel")
                    LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginCancel)
                }
            } else {
                try {
                    mFbCallBackManager!!.onActivityResult(requestCode, resultCode, data)
                } catch (e: Exception) {

                }

            }
        }

        /**
         * Blocks on a network read, so it has to run off the main thread; ExternalIP calls it from
         * doInBackground. It returns the first line of the response, "" when no network is
         * available or any exception occurs, and null if the response body is empty, because
         * readLine returns null at end of stream.
         */
        private fun getExternalIpAddress(): String? {
            if (Utils.isNetworkAvailable(appContext)) {
                try {
                    val urlGetExternalIp = "https://checkip.amazonaws.com"
                    val url = URL(urlGetExternalIp)
                    var reader: BufferedReader? = null
                    // The inner finally closes the reader whether or not readLine succeeded. An
                    // IOException from close is only logged, so it never replaces the value
                    // already being returned.
                    return try {
                        reader = BufferedReader(InputStreamReader(url.openStream()))
                        reader.readLine()
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close()
                            } catch (e: IOException) {
                                Log.e(TAG, "IOException " + e.message)
                            }

                        }
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, "Exception " + ex.message)
                }

            }
            return ""
        }

        /**
         * Builds a listener that only logs and ignores the response body.
         */
        private fun onSendDataOneSignalSuccess(): Response.Listener<JSONObject> {
            return Response.Listener<JSONObject> {
                try {
                    Log.i(TAG, "onSendDataOneSignalSuccess")
                } catch (e: JSONException) {
                    Log.e(TAG, "JSONException " + e.message)
                }
            }
        }

        private fun onSendDataOneSignalError(): Response.ErrorListener {
            return Response.ErrorListener { Log.i(TAG, "onSendDataOneSignalError") }
        }

        /**
         * Shared success listener for every analytics send to the server. It reads code, message
         * and data only to log them. A reply missing any of these keys throws JSONException, which
         * is logged, and no state changes either way.
         */
        private fun onLoginSuccess(): Response.Listener<JSONObject> {
            return Response.Listener { response ->
                try {
                    val code = response.getInt("code")
                    val message = response.getString("message")
                    val data = response.getString("data")
                    Log.i(
                        TAG,
                        "code = $code"
                    )
                    Log.i(
                        TAG,
                        "message = $message"
                    )
                    Log.i(
                        TAG,
                        "data = $data"
                    )
                    Log.i(
                        TAG,
                        "onResponse"
                    )
                } catch (e: JSONException) {
                    Log.e(
                        TAG,
                        "JSONException " + e.message
                    )
                }
            }
        }

        /**
         * Shared error listener for the analytics server sends. Failures are logged at info level
         * only and are never retried.
         */
        private fun onLoginError(): Response.ErrorListener {
            return Response.ErrorListener { Log.i(TAG, "onErrorResponse") }
        }

        /**
         * Each public log* method in the companion follows the same pattern: AnalyticsHelper is
         * prepared with the given context only if it is not already initialized, so these methods
         * can be called before init, and then the call is forwarded unchanged.
         */
        fun logStartUpdateResourceEvent(context: Context?, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartUpdateResourceEvent(userId, success)
        }

        fun logCompletedUpdateResourceEvent(context: Context?, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedUpdateResourceEvent(userId, success)
        }

        fun logStartTutorialEvent(context: Context?, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logStartTutorialEvent(userId, success)
        }

        fun logCompletedTutorialEvent(context: Context?, userId: String?, success: Boolean) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedTutorialEvent(userId, success)
        }

        fun logInitiatedCheckoutEvent(
            context: Context?,
            productId: String?,
            paymentType: String?
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logInitiatedCheckoutEvent(productId, paymentType)
        }

        fun logPurchaseEvent(
            context: Context?,
            productId: String?,
            paymentType: String?,
            purchaseAmount: Double
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            // The currency is fixed to "VND" and the amount is passed in its Double string form,
            // so purchaseAmount 50000.0 is sent as "50000.0".
            AnalyticsHelper.logPurchaseEvent(FirebaseAnalytics.Event.PURCHASE, productId, paymentType, purchaseAmount.toString(), "VND")
        }

        fun logAchievedLevelEvent(context: Context?, level: Long, userId: String?) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logAchievedLevelEvent(level, userId)
        }

        fun logSpentCreditsEvent(
            context: Context?,
            itemId: String?,
            virtualCurrencyName: String?,
            totalValue: Double
        ) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logSpentCreditsEvent(itemId, virtualCurrencyName, totalValue)
        }

        /**
         * Applies the language saved by LocaleManager to the JVM default locale and to the
         * Activity's base resources; when nothing is saved, the system locale is kept. Only the
         * locale field of a fresh Configuration is set before updateConfiguration.
         */
        private fun setLanguage() {
            val lan = LocaleManager.getLanguage(appContext)
            if (!TextUtils.isEmpty(lan)) {
                val locale = Locale(lan)
                Locale.setDefault(locale)
                val config = Configuration()
                config.locale = locale
                appContext!!.baseContext.resources.updateConfiguration(
                    config,
                    appContext!!.baseContext.resources.displayMetrics
                )
            }
        }

        private interface ExternalIpInterface {
            fun callback(externalIp: String?)
        }

        /**
         * Runs getExternalIpAddress on the AsyncTask background thread and hands the result, which
         * may be "" or null, to the listener in onPostExecute on the main thread.
         */
        private class ExternalIP(private val listener: ExternalIpInterface) :
            AsyncTask<Void, Void, String>() {
            override fun doInBackground(vararg params: Void): String? {
                return getExternalIpAddress()
            }

            override fun onPostExecute(result: String?) {
                listener.callback(result)
            }
        }

        /**
         * Synchronized, so concurrent calls cannot build two instances. The instance is reused,
         * but every call repeats the whole setup, including a new config request; showLoginForm
         * relies on this when configuration is still null. It returns before the config reply
         * arrives.
         */
        @JvmStatic
        @SuppressLint("MissingPermission")
        @Synchronized
        fun init(
            context: Activity,
            apiKey: String?, sandboxApiKey: String?
        ): SplayGameSDK {
            Log.i(
                TAG,
                "init"
            )
            if (defaultInstance == null) {
                defaultInstance = SplayGameSDK()
            }
            // Set first because the helpers, trackers and dialogs below read appContext rather
            // than the context parameter.
            appContext = context
            // Must come before every step that dereferences preferenceHelper with !!, including
            // the API key setters, trackAppFlyerInstall, trackFBInstall and trackFirstOpen.
            defaultInstance!!.preferenceHelper = SplayPrefHelper.getInstance(context)
            defaultInstance!!.initCrashlytic(context)
            // openDialog only builds the progress dialog. Nothing in init shows it, and the config
            // listeners' closeDialog calls dismiss it only if something else has shown it.
            defaultInstance!!.openDialog()
            // The network helper gets both keys here, because config() below and every later
            // server call go through nwHelper.
            defaultInstance!!.nwHelper = SplayNetworkHelper.getInstance()!!.init(appContext, apiKey, sandboxApiKey)
            AnalyticsHelper.prepareAnalytics(appContext)
            defaultInstance!!.fbLogger = AppEventsLogger.newLogger(appContext!!)
            defaultInstance!!.mFirebaseAnalytics = FirebaseAnalytics.getInstance(appContext!!)
            defaultInstance!!.logger = SplayLogHelper(appContext!!)
            defaultInstance!!.mAppsFlyerLib = AppsFlyerLib.getInstance()
            VolleyHelper.getInstance(context)

            defaultInstance!!.apiKey = apiKey
            defaultInstance!!.sandboxApiKey = sandboxApiKey
            // The keys are written to preferences here and again in both config listeners, so the
            // stored values match these fields however config ends.
            defaultInstance!!.setApiKeyPreference(apiKey)
            defaultInstance!!.setSandboxApiKeyPreference(sandboxApiKey)

            // Runs after openDialog has already read its loading text, so only strings fetched
            // after this point use the saved language.
            this.setLanguage()

            trackAppFlyerInstall(context)

            defaultInstance!!.preferenceHelper!!.packageName = context.packageName
            Log.i(
                TAG,
                "packageName = " + context.packageName
            )

            AdvertIdTask().execute()
            // Starts the asynchronous remote-config request. configuration stays null until
            // onGetConfigSuccess or onGetConfigError runs in a later callback.
            defaultInstance!!.config()
            // This must stay before trackFirstOpen(). trackFBInstall ends by writing the useGTM
            // preference, and trackFirstOpen reads useGTM to pick its reporting path.
            defaultInstance!!.trackFBInstall(context)
            trackFirstOpen()

            return defaultInstance as SplayGameSDK
        }

        /**
         * Does not create an instance. When init has not run, it logs that and then the !! throws
         * NullPointerException.
         */
        @Synchronized
        fun getInstance(): SplayGameSDK {
            if (defaultInstance == null) {
                Log.d(TAG, "SDK Instance is null")
            }
            return defaultInstance!!
        }

        /**
         * A serviceId equal to this value (0) means no service id has come from config;
         * showIngameButtonActivity and both banner entry points do nothing in that case.
         */
        private var SERVICEID_DEFAULT: Long = 0
        /**
         * Either "popup" or "trigger-banner". It is passed to the banner reply parser, it forms
         * the per-day reset key, and it decides which fragment opens. Both banner entry points
         * share it, so the value set last before a reply arrives is the one used.
         */
        private var type_banner = "popup"
    }

    /**
     * Assigned in init and shared with the companion code. Most methods below dereference it with
     * !!, so they need init to have run.
     */
    var preferenceHelper: SplayPrefHelper? = null
    var nwHelper: SplayNetworkHelper? = null

    private var dialog: ProgressDialog? = null
    /**
     * Null until a config reply or its fallback is handled. savedUserServer will not continue
     * while it is null, and the login screens read loginMethods from it with !!.
     */
    var configuration: SplayConfig? = null

    var logger: SplayLogHelper? = null
    var autoLogin = true
    /**
     * The three private loggers are created in init and reached through defaultInstance by both
     * companion and instance code.
     */
    private var fbLogger: AppEventsLogger? = null
    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    private var mAppsFlyerLib: AppsFlyerLib? = null
    /**
     * Kept in memory so showLoginForm can re-run init with the same keys and the config listeners
     * can write them back into preferences.
     */
    var apiKey: String? = null
    var sandboxApiKey: String? = null

    /**
     * Logs the first-level event once per stored preferences. The "FIRST_COMPLETE_LEVEL" flag
     * defaults to true and is cleared before logging, so later calls find it false and return
     * silently. A null context does nothing and leaves the flag untouched.
     */
    fun trackFirstCompleteLevel(context: Context?, userId: String?, success: Boolean) {
        if (context != null) {
            val FIRST_COMPLETE_LEVEL = "FIRST_COMPLETE_LEVEL"
            if (SharedPrefHelper.readBoolean(context, FIRST_COMPLETE_LEVEL, true)) {
                SharedPrefHelper.writeBoolean(context, FIRST_COMPLETE_LEVEL, false)
                if (!AnalyticsHelper.isInitialized()) {
                    AnalyticsHelper.prepareAnalytics(context)
                }
                AnalyticsHelper.logCompleteFirstLevelEvent(userId, success)
            }
        }
    }

    /*
    Hoan thanh tutorial trong game
    */
    fun trackCompleteTutorial(context: Context?, userId: String?, success: Boolean) {
        // Same one-shot pattern under the "COMPLETE_TUTORIAL" key. The companion
        // logCompletedTutorialEvent logs on every call, while this method sends the event only the
        // first time.
        if (context != null) {
            val COMPLETE_TUTORIAL = "COMPLETE_TUTORIAL"
            if (SharedPrefHelper.readBoolean(context, COMPLETE_TUTORIAL, true)) {
                Log.i(TAG, "trackCompleteTutorial")
                SharedPrefHelper.writeBoolean(context, COMPLETE_TUTORIAL, false)
                if (!AnalyticsHelper.isInitialized()) {
                    AnalyticsHelper.prepareAnalytics(context)
                }
                AnalyticsHelper.logCompletedTutorialEvent(userId, success)
            }
        }
    }

    fun trackCompleteOverTutorial(context: Context?, userId: String?, success: Boolean) {
        val COMPLETE_OVER_TUTORIAL = "COMPLETE_OVER_TUTORIAL"
        // The else branch runs both for a null context and when an earlier call has already
        // cleared the "COMPLETE_OVER_TUTORIAL" flag, so its log line appears in either case.
        if (context != null && SharedPrefHelper.readBoolean(context, COMPLETE_OVER_TUTORIAL, true)) {
            Log.i(TAG, "trackCompleteOverTutorial")
            SharedPrefHelper.writeBoolean(context, COMPLETE_OVER_TUTORIAL, false)
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            AnalyticsHelper.logCompletedOverTutorialEvent(userId, success)
        } else {
            Log.i(TAG, "context must null")
        }
    }

    /**
     * @param eventName
     * vtc_complete_extract_obb Hoàn thành tải obb
     * vtc_complete_first_update Hoàn thành tải bản Update lần đầu
     * vtc_complete_load_sdk Vào màn hình load splay
     * vtc_complete_load_server_list Vào màn hình chọn server
     * vtc_complete_load_role
     * vtc_complete_create_role
     */
    fun trackEvent(context: Context?, eventName: String?) {
        Log.i(TAG, "trackEvent")
        // A null context does nothing. Any name outside the six VTC_COMPLETE_* constants matched
        // below is logged and dropped. A matching name is passed to sentEventToServer, which sends
        // it only on its first call.
        if (context != null) {
            if (!AnalyticsHelper.isInitialized()) {
                AnalyticsHelper.prepareAnalytics(context)
            }
            when {
                VTC_COMPLETE_LOAD_SDK == eventName -> this.sentEventToServer(
                    context,
                    VTC_COMPLETE_LOAD_SDK
                )
                VTC_COMPLETE_EXTRACT_OBB == eventName -> this.sentEventToServer(
                    context,
                    VTC_COMPLETE_EXTRACT_OBB
                )
                VTC_COMPLETE_LOAD_ROLE == eventName -> this.sentEventToServer(
                    context,
                    VTC_COMPLETE_LOAD_ROLE
                )
                VTC_COMPLETE_LOAD_SERVER_LIST == eventName -> this.sentEventToServer(
                    context,
                    VTC_COMPLETE_LOAD_SERVER_LIST
                )
                VTC_COMPLETE_FIRST_UPDATE == eventName -> this.sentEventToServer(
                    context,
                    VTC_COMPLETE_FIRST_UPDATE
                )
                VTC_COMPLETE_CREATE_ROLE == eventName -> this.sentEventToServer(
                    context,
                    VTC_COMPLETE_CREATE_ROLE
                )
                else -> Log.i(TAG, "Event name not exist")
            }

        }
    }

    fun testEventRetention(valueday: Int) {
        Utils.check_user_retention(appContext!!, valueday)
    }

    /**
     * Adds account, server and role identifiers from preferences to the event parameters and sends
     * them as strings to Facebook and, when useGTM is false, to Firebase. The caller's map is
     * filled in place, and AppsFlyer receives that same map: it gets the identifiers only when the
     * caller passed a map, and gets null when eventParam was null.
     */
    fun sentEventToServerCustom(eventName: String, eventParam: HashMap<String, Any>?) {
        Log.i(TAG, "sentEventToServerCustom")

        val eventParamCustom = eventParam ?: HashMap<String, Any>()
        val accountId = SplayPrefHelper.getInstance(appContext)!!.userId
        val serverId = SplayPrefHelper.getInstance(appContext)!!.serverID
        val roleId = SplayPrefHelper.getInstance(appContext)!!.roleID
        val roleName = SplayPrefHelper.getInstance(appContext)!!.roleName

        eventParamCustom["account_id"] = accountId
        // serverID, roleID and roleName must already be non-null in preferences, normally through
        // trackRoleLogin; a null value makes the !! throw before anything is sent.
        eventParamCustom["server_id"] = serverId!!
        eventParamCustom["role_id"] = roleId!!
        eventParamCustom["role_name"] = roleName!!

        val bundle = convertMapToBundle(eventParamCustom)

        AppsFlyerLib.getInstance().logEvent(appContext, eventName, eventParam)
        defaultInstance!!.fbLogger!!.logEvent(eventName, bundle)
        //send to GTM
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            // On the useGTM path, Firebase gets only the Utils bundle and the server send is
            // skipped. Otherwise, Firebase gets the string bundle and the server gets the event
            // name with null parameters.
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                eventName,
                Utils.getBundelAppsFlyer(
                    appContext!!,
                    eventName, ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, bundle)
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                eventName,
                onLoginSuccess(),
                onLoginError(),
                false,
                null
            )
        }
    }

    /**
     * Stores the role identity first, through setters that turn an empty string into "" with a
     * warning, then reads it back from preferences so every sink sees the stored values. Later
     * calls to trackLevelAchieved, trackSpentVirtualCurrency and sentEventToServerCustom attach
     * these same values.
     */
    fun trackRoleLogin(serverID: String, roleID: String, roleName: String) {
        Log.i(TAG, "trackRoleLogin")
        val eventName = "vtc_role_login"
        this.setServerIDPreference(serverID)
        this.setRoleIDPreference(roleID)
        this.setRoleNamePreference(roleName)

        val eventValue = HashMap<String, Any?>()
        eventValue["server_id"] = defaultInstance!!.preferenceHelper!!.serverID
        eventValue["role_id"] = defaultInstance!!.preferenceHelper!!.roleID
        eventValue["role_name"] = defaultInstance!!.preferenceHelper!!.roleName

        AppsFlyerLib.getInstance().logEvent(appContext, eventName, eventValue)
        // Two bundles with identical contents are built: one for Facebook and one for Firebase on
        // the non-GTM path.
        val params = Bundle()
        val GMSparams = Bundle()
        params.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        params.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        params.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        GMSparams.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        GMSparams.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        GMSparams.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        defaultInstance!!.fbLogger!!.logEvent(eventName, params)
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                eventName,
                Utils.getBundelAppsFlyer(
                    appContext!!,
                    eventName, ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, GMSparams)

            // Only this path passes the identity map to the server; with useGTM true, the server
            // is not contacted.
            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                eventName,
                onLoginSuccess(),
                onLoginError(),
                false,
                eventValue
            )
        }
    }

    /**
     * Starts the task and returns at once; the task's work and reply handling happen elsewhere.
     */
    private fun requestDataOnesignalLevelTask(context: Context, level: Int) {
        OnesignalLevelTask(context, level).execute()
    }

    /**
     * Starts the task with the total and the timestamp in seconds, and returns without waiting.
     */
    private fun requestDataOnesignalTotalMoneyTask(
        context: Context,
        totalMoney: Long,
        last_paid: Long
    ) {
        OnesignalTotalMoneyTask(context, totalMoney, last_paid).execute()
    }

    fun sendTotalMoneyPurchaseOfUser(
        totalMoney: Long
    ) {
        Log.i(TAG, "sendTotalMoneyPurchaseOfUser")
        //convert miliseconds to seconds for last_paid
        // Integer division drops the remainder, for example 1_234_567 becomes 1_234.
        val last_paid = Utils.getLocalTime() / 1000

        // Uses appContext with !!, so init must have run.
        requestDataOnesignalTotalMoneyTask(appContext!!, totalMoney, last_paid)
    }

    /**
     * @param af_level thong tin cấp độ hiện tại của user
     */
    fun trackLevelAchieved(af_level: Int?) {
        Log.i(TAG, "trackRoleLogin")
        // A null level is treated as 0, so trackLevelAchieved(null) sends role_level 0, af_level
        // 0, fb_level 0 and level 0 to the respective sinks. The level task below is started
        // before any analytics event, with this same defaulted level.
        val level = af_level ?: 0
        //Sau khi cập nhật trackLevelAchieved, sẽ phải thực hiện request onesignal
        requestDataOnesignalLevelTask(appContext!!, level)

        val vtcEventName = "vtc_level_achieved"
        val eventValue_vtc = HashMap<String, Any?>()

        eventValue_vtc["role_level"] = level
        eventValue_vtc["server_id"] = defaultInstance!!.preferenceHelper!!.serverID
        eventValue_vtc["role_id"] = defaultInstance!!.preferenceHelper!!.roleID
        eventValue_vtc["role_name"] = defaultInstance!!.preferenceHelper!!.roleName

        AppsFlyerLib.getInstance().logEvent(appContext, vtcEventName, eventValue_vtc)

        //Appsflyer default
        val eventValue_default = HashMap<String, Any>()
        // AppsFlyer and Facebook each get two events: the custom vtc_level_achieved with the role
        // identity, and a standard-named level event carrying only the level.
        eventValue_default["af_level"] = level
        AppsFlyerLib.getInstance().logEvent(appContext, "af_level_achieved", eventValue_default)


        val params = Bundle()
        params.putInt("role_level", level)
        params.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        params.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        params.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)

        defaultInstance!!.fbLogger!!.logEvent(vtcEventName, params)

        val paramsFb = Bundle()
        paramsFb.putInt("fb_level", level)
        defaultInstance!!.fbLogger!!.logEvent("fb_mobile_level_achieved", paramsFb)

        val GMSparams = Bundle()
        GMSparams.putInt("level", level)
        GMSparams.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        // level_up goes to Firebase on every call, whatever useGTM holds; only vtc_level_achieved
        // depends on the flag below.
        defaultInstance!!.mFirebaseAnalytics!!.logEvent("level_up", GMSparams)

        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                vtcEventName,
                Utils.getBundelAppsFlyer(
                    appContext!!,
                    vtcEventName, ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(vtcEventName, params)

            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                vtcEventName,
                onLoginSuccess(),
                onLoginError(),
                false,
                eventValue_vtc
            )
        }
    }

    /**
     * Nguoi Dung Mua vat pham bang vang
     *
     * @param af_price in-game currency value (payment value)
     * @param af_content name of the item purchased --> ten cua phan thuong
     */
    fun trackSpentVirtualCurrency(af_price: Int, af_content: String?) {
        Log.i(TAG, "trackSpentVirtualCurrency")
        val price = af_price
        // A null or empty item name becomes "", so no map or bundle receives null. Example:
        // trackSpentVirtualCurrency(500, null) sends price 500 and content "" to every sink.
        val content = if (TextUtils.isEmpty(af_content)) "" else af_content!!
        val eventName = "vtc_spent_virtual_currency"

        val eventValue = HashMap<String, Any?>()
        eventValue["price"] = price
        eventValue["content"] = content
        eventValue["server_id"] = defaultInstance!!.preferenceHelper!!.serverID
        eventValue["role_id"] = defaultInstance!!.preferenceHelper!!.roleID
        eventValue["role_name"] = defaultInstance!!.preferenceHelper!!.roleName
        AppsFlyerLib.getInstance().logEvent(appContext, eventName, eventValue)

        //default
        val eventValue_default = HashMap<String, Any>()
        // AppsFlyer gets the custom event with the role identity, and also af_spent_credits with
        // only the price and content.
        eventValue_default["af_price"] = price
        eventValue_default["af_content"] = content
        AppsFlyerLib.getInstance().logEvent(appContext, "af_spent_credits", eventValue_default)

        val params = Bundle()
        params.putInt("price", price)
        params.putString("content", content)
        params.putString("server_id", defaultInstance!!.preferenceHelper!!.serverID)
        params.putString("role_id", defaultInstance!!.preferenceHelper!!.roleID)
        params.putString("role_name", defaultInstance!!.preferenceHelper!!.roleName)
        defaultInstance!!.fbLogger!!.logEvent(eventName, params)

        val paramsFb = Bundle()
        paramsFb.putString("fb_content", content)
        paramsFb.putInt("_valueToSum", price)
        defaultInstance!!.fbLogger!!.logEvent("fb_mobile_spent_credits", paramsFb)


        val GMSparams = Bundle()
        GMSparams.putInt("price", price)
        GMSparams.putString("content", content)
        // spend_virtual_currency is sent to Firebase on every call, whatever useGTM holds.
        defaultInstance!!.mFirebaseAnalytics!!.logEvent("spend_virtual_currency", GMSparams)

        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                eventName,
                Utils.getBundelAppsFlyer(
                    appContext!!,
                    eventName, ""
                )
            )
        } else {
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, params)

            defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                eventName,
                onLoginSuccess(),
                onLoginError(),
                false,
                eventValue
            )
        }
    }

    /**
     * Every value is stored with putString of its toString(), so an Int 5 arrives as "5"; a null
     * map yields an empty Bundle.
     */
    private fun convertMapToBundle(dataHashMap: HashMap<String, Any>?): Bundle {
        val bundleTemp = Bundle()
        //add data
        if (dataHashMap != null) {
            for (item in dataHashMap.entries) {
                bundleTemp.putString(item.key, item.value.toString())
            }
        }
        return bundleTemp
    }

    /**
     * Sends each event name once. The SharedPrefHelper flag keyed by the event name itself
     * defaults to true and is cleared before the sends, so neither a later call nor a failed send
     * repeats it. A null context skips everything and only logs.
     */
    private fun sentEventToServer(context: Context?, eventName: String) {
        Log.i(TAG, "sentEventToServer")
        if (context != null && SharedPrefHelper.readBoolean(context, eventName, true)) {
            SharedPrefHelper.writeBoolean(context, eventName, false)
            val eventValue = HashMap<String, Any?>()
            val accountId = SplayPrefHelper.getInstance(context)!!.userId
            eventValue["account_id"] = accountId

            // Only these three events carry account_id to AppsFlyer; the others are logged there
            // without values.
            if (VTC_COMPLETE_CREATE_ROLE == eventName || VTC_COMPLETE_LOAD_ROLE == eventName || VTC_COMPLETE_LOAD_SERVER_LIST == eventName) {
                AppsFlyerLib.getInstance().logEvent(appContext, eventName, eventValue)
            } else {
                AppsFlyerLib.getInstance().logEvent(appContext, eventName, null)
            }
            defaultInstance!!.fbLogger!!.logEvent(eventName, null)

            // The first-update event also logs af_update through this instance's AppsFlyerLib
            // reference, using the Facebook SDK's application context instead of appContext.
            if (VTC_COMPLETE_FIRST_UPDATE == eventName) {
                Log.i(TAG, "send event af_update")
                mAppsFlyerLib!!.logEvent(
                    FacebookSdk.getApplicationContext(),
                    "af_update",
                    null
                )
            }

            if (defaultInstance!!.preferenceHelper!!.useGTM) {
                defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                    eventName,
                    Utils.getBundelAppsFlyer(
                        appContext!!,
                        eventName, ""
                    )
                )
            } else {
                // Firebase and the server receive only the event name; account_id is not passed on
                // the non-GTM path.
                defaultInstance!!.mFirebaseAnalytics!!.logEvent(eventName, null)

                defaultInstance!!.nwHelper!!.sendDataToVTCServer(
                    eventName,
                    onLoginSuccess(),
                    onLoginError(),
                    false,
                    null
                )
            }
        } else {
            Log.i(TAG, "$eventName have been called one time")
        }
    }

    /**
     * Danh gia ung dung
     */
    fun rateApp(context: Context?, onrateappListener: OnrateappListener) {
        Log.i(TAG, "rateApp")
        // context must be non-null (!!) for the review manager, while the review flow itself
        // launches on appContext. onSuccess is called whenever the launch task completes, because
        // that listener does not look at its result. onError is called only when requesting the
        // review info fails.
        val manager = ReviewManagerFactory.create(context!!)
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val flow = manager.launchReviewFlow(appContext!!, reviewInfo)
                flow.addOnCompleteListener {
                    Log.i(
                        TAG,
                        "rateApp success"
                    )
                    onrateappListener.onSuccess("rateApp success")
                }
            } else {
                Log.i(TAG, "rateApp failed")
                onrateappListener.onError("rateApp failed")
            }
        }
    }

    fun getDeviceID(context: Context?): String? {
        // Returns the stored "DEVICE_ID" string, or "" when it is absent. A null context returns
        // "" without reading preferences.
        return if (context != null) SharedPrefHelper.readString(
            context,
            "DEVICE_ID",
            ""
        ) else ""
    }

    fun setEnableLog(enableLog: Boolean) {
        // onGetConfigSuccess overwrites this with the config's isShowLog value, so a value set
        // earlier lasts only until a config reply arrives.
        preferenceHelper!!.isEnableLogging = enableLog
    }

    fun setApiKeyPreference(apiKey: String?) {
        // A null key is stored as "" with a warning, so these two setters never write null to
        // preferences.
        if (apiKey != null) {
            preferenceHelper!!.apiKey = apiKey
        } else {
            preferenceHelper!!.apiKey = ""
            Log.w(TAG, "apiKey is null")
        }
    }

    fun setSandboxApiKeyPreference(sandboxApiKey: String?) {
        if (sandboxApiKey != null) {
            preferenceHelper!!.sandboxApiKey = sandboxApiKey
        } else {
            preferenceHelper!!.sandboxApiKey = ""
            Log.w(TAG,"SandboxApiKey is null")
        }
    }

    fun setServerIDPreference(serverID: String) {
        // The parameter is non-null, so the only other case is "", which is stored as "" with a
        // warning; the role ID and role name setters below behave the same way. Example:
        // setServerIDPreference("") stores "" and logs a warning.
        if (!TextUtils.isEmpty(serverID)) {
            preferenceHelper!!.serverID = serverID
        } else {
            preferenceHelper!!.serverID = ""
            Log.w(TAG, "serverID do not exist")
        }
    }

    fun setRoleIDPreference(roleID: String) {
        if (!TextUtils.isEmpty(roleID)) {
            preferenceHelper!!.roleID = roleID
        } else {
            preferenceHelper!!.roleID = ""
            Log.w(TAG, "roleID do not exist")
        }
    }

    fun setRoleNamePreference(roleName: String) {
        if (!TextUtils.isEmpty(roleName)) {
            preferenceHelper!!.roleName = roleName
        } else {
            preferenceHelper!!.roleName = ""
            Log.w(TAG, "roleName is null")
        }
    }

    fun setServiceIDPreference(serviceId: Long) {
        // Stored without checks. A value of 0 equals SERVICEID_DEFAULT and turns off the banner
        // and in-game button entry points.
        preferenceHelper!!.serviceId = serviceId
    }

    /**
     * set clientIP của user sau khi gọi config
     */
    fun setClientIp(clientIp: String) {
        Log.i(TAG, "setClientIp = $clientIp")
        // Unlike the other setters, this one checks for a missing preferenceHelper and logs
        // instead of throwing.
        if (preferenceHelper != null) {
            preferenceHelper!!.clientIp = clientIp
        } else {
            Log.e(TAG, "preferenceHelper null")
        }
    }

    /**
     * The context parameter is unused. Collection is switched on unconditionally, and any
     * exception from Crashlytics is logged so that init continues.
     */
    fun initCrashlytic(context: Context?) {
        //Init Crashlytic
        try {
            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.setCrashlyticsCollectionEnabled(true)
        } catch (e: Exception ) {
            Log.e(TAG,"Crashlytic Init: " + e.message)
        }
    }
    private fun setStatusIngameButton() {
        // Called only from onGetConfigSuccess after setServiceIDPreference, so it requests the app
        // config for the serviceId just received. The reply goes to
        // SplayHelper.parseJsonGetConfig.
        defaultInstance!!.nwHelper!!.requestConfigApp(
            this.preferenceHelper!!.serviceId,
            onSuccessRequestIngameButton(),
            onFailedRequestIngameButton()
        )
    }

    /**
     * Without network, only a toast is shown and no broadcast is sent. With configuration still
     * null, it re-runs init, which requests config again, and checks again after a delay.
     * Otherwise it goes straight to savedUserServer.
     */
    fun showLoginForm() {
        Log.i(TAG, "#showLoginForm")
        if (Utils.isNetworkAvailable(appContext)) {
            if (configuration == null) {
                //request config appservice
                Log.i(TAG, "call again method init")
                init(appContext!!, defaultInstance!!.apiKey, defaultInstance!!.sandboxApiKey)
                // Waits 3000 ms without blocking the main thread, where the config response is
                // delivered. If configuration is still null afterwards, savedUserServer
                // broadcasts a login error instead of checking the device.
                Handler(Looper.getMainLooper()).postDelayed({ savedUserServer() }, 3000)
                return
            }

            //show ui
            savedUserServer()
        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    fun inviteFacebook(context: Context?, listener: OnInviteFacebookListener) {
        // Each call creates a fresh callback manager and logs out of Facebook before requesting
        // login, so any current Facebook login is ended first. context must be an Activity, or the
        // cast throws ClassCastException out of this method. The result arrives through
        // handleActivityResult and InviteLoginCallback.
        mFbCallBackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().logOut()
        LoginManager.getInstance()
            .registerCallback(mFbCallBackManager, InviteLoginCallback(context, listener))
        LoginManager.getInstance().logInWithReadPermissions(context as Activity, listOf("email", "public_profile"))
    }

    /**
     * Any exception, including a failed Activity cast, is passed to listener.onError. When the
     * share dialog cannot show link content, nothing is shown and the listener is not called.
     * Otherwise the outcome arrives through handleActivityResult and PostFacebookCallback.
     */
    fun postFacebook(contentLink: String?, ctx: Context?, listener: OnPostFacebookListener?) {
        try {
            mFbCallBackManager = CallbackManager.Factory.create()
            val shareDialog = ShareDialog(ctx as Activity)
            shareDialog.registerCallback(mFbCallBackManager!!, PostFacebookCallback(listener))
            if (ShareDialog.canShow(ShareLinkContent::class.java)) {
                val linkContent = ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(contentLink))
                    .build()
                shareDialog.show(linkContent)
            }
        } catch (e: Exception) {
            listener?.onError("Exception " + e.message)
        }

    }

    fun showIngameButtonActivity() {
        logger!!.debug(TAG, "showIngameButtonActivity")
        Log.i(
            TAG,
            "showIngameButtonActivity"
        )
        // Opens the in-game button fragment only when the ingameButton preference is true and the
        // stored service id is not 0; otherwise it only logs the flag.
        if (defaultInstance!!.preferenceHelper!!.ingameButton
            && defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT
        ) {
            Utils.showDialog("frag_show_ingame_button", appContext!!)
        } else {
            Log.e(
                TAG,
                "showIngameButtonActivity - ingameButton = " + defaultInstance!!.preferenceHelper!!.ingameButton
            )
        }
    }

    fun showImageActivityWhenLogin() {
        Log.i(
            TAG,
            "showImageActivityWhenLogin"
        )
        // A serviceId of 0 means config has not supplied one, and nothing is requested.
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            // Both flags must be set before requestDataBanner, because onSuccessBanner reads them
            // when the response arrives.
            type_banner = "popup"
            isShowDialog = true
            Log.i(
                TAG,
                "showImageActivityWhenLogin - 2"
            )
            requestDataBanner()
        }
    }

    /**
     * Call method show image activity to (frag_show_image_call)
     */
    fun showImageActivityWhenCall() {
        Log.i(
            TAG,
            "showImageActivityWhenCall"
        )
        // Same as the login variant but with "trigger-banner", which makes onSuccessBanner open
        // frag_show_image_call. If both are called before a reply arrives, type_banner holds
        // whichever was set last.
        if (defaultInstance!!.preferenceHelper!!.serviceId != SERVICEID_DEFAULT) {
            type_banner = "trigger-banner"
            isShowDialog = true
            Log.i(
                TAG,
                "showImageActivityWhenCall - 2"
            )
            requestDataBanner()
        }
    }

    /**
     * Xóa tài khoản của user khi mà đã đăng nhập trên SDK
     */
    fun deleteUser() {
        // Starts account deletion by checking the stored userName with the server; userName must
        // be non-null (!!). onCheckInfoSuccessBody then opens either the password screen or the
        // info confirmation screen. Without network, only a toast is shown.
        if (Utils.isNetworkAvailable(appContext)) {
            Log.i(
                TAG,
                "deleteUser"
            )
            nwHelper!!.checkUserInfo(
                TAG,
                preferenceHelper!!.userName!!,
                onCheckInfoSuccess(),
                onCheckInfoError()
            )
        } else {
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    fun onCheckInfoError(): Response.ErrorListener {
        // Reports the failure cause's message through Utils.standardizeLog, or the fixed
        // "connection_error" when there is no cause or no message; the user sees nothing. The
        // other error listeners below use this same three-way pattern.
        return Response.ErrorListener { error ->
            if (error.cause != null) {
                if (!TextUtils.isEmpty(error.cause!!.message)) {
                    val data = Utils.standardizeLog(error.cause!!.message)
                    AnalyticsHelper.sendEvent("api_delete_user", "connection_error", data!!)
                } else {
                    AnalyticsHelper.sendEvent("api_delete_user", "connection_error", "connection_error")
                }
            } else {
                AnalyticsHelper.sendEvent("api_delete_user", "connection_error", "connection_error")
            }
        }
    }

    private fun requestDataBanner() {
        Log.i(TAG, "requestDataBanner")
        // The serviceId from preferences selects the banners. The reply goes to onSuccessBanner;
        // failures are only logged.
        defaultInstance!!.nwHelper!!.requestDataBanner(
            this.preferenceHelper!!.serviceId,
            onSuccessBanner(),
            onFailedBanner()
        )
    }

    private fun onSuccessBanner(): Response.Listener<JSONObject> {
        // Filters banners per user and per day, and opens the banner dialog when any remain. Only
        // listItem's size is used: it decides whether Utils.showDialog is called, and the list
        // itself is not passed on.
        return Response.Listener { response ->
            Log.i(
                TAG,
                "onSuccessBanner = " + response!!
            )
            if (isShowDialog) {
                isShowDialog = false
                Log.i(
                    TAG,
                    "type_banner - " + type_banner
                )
                val listUrlThongBao = SplayHelper
                    .parseJsonObjectListUrlShowImage(type_banner, response)
                if (listUrlThongBao.size > 0) {
                    Log.i(
                        TAG,
                        "listUrlThongBao = " + listUrlThongBao.size
                    )
                    var listItem: ArrayList<Banner> = ArrayList()
                    val timerKey = type_banner + "_KEY_TIMER" // one day key per banner kind
                    // When the date stored under userId + "_" + timerKey differs from today's
                    // Utils.getDate value, today is written and every banner's counter under
                    // userId + "_" + bannerId is reset to 0. Example: for user 42 with popup
                    // banners 7 and 9 on a new day, "42_popup_KEY_TIMER" gets today, "42_7" and
                    // "42_9" get 0, both count, and frag_show_image_login opens.
                    if (!TextUtils.equals(
                            SharedPrefHelper.readString(
                                appContext,
                                this.preferenceHelper!!.userId + "_" + timerKey,
                                ""
                            ), Utils.getDate(Utils.getLocalTime())
                        )
                    ) {
                        SharedPrefHelper.writeString(
                            appContext!!,
                            this.preferenceHelper!!.userId + "_" + timerKey,
                            Utils.getDate(Utils.getLocalTime())
                        )

                        for (i in listUrlThongBao.indices) {
                            SharedPrefHelper.writeInteger(appContext!!, preferenceHelper!!.userId.toString() + "_" + listUrlThongBao[i].id, 0)
                        }
                    }
                    // A banner counts only while its counter is 0. The counter key does not
                    // include the banner type, so a popup and a trigger banner with the same id
                    // share one counter.
                    for (i in listUrlThongBao.indices) {
                        Log.i(
                            TAG,
                            "vao 1 " + preferenceHelper!!.userId.toString() + "_" + listUrlThongBao[i].id
                        )
                        if (SharedPrefHelper.readInteger(
                                appContext,
                                preferenceHelper!!.userId.toString() + "_" + listUrlThongBao[i].id,
                                0
                            ) == 0
                        ) {
                            listItem.add(listUrlThongBao[i])
                            Log.i(
                                TAG,
                                "vao 2 "
                            )
                        }
                    }
                    Log.i(
                        TAG,
                        "listItem = " + listItem.size
                    )
                    if (listItem.size == 0) {//khong co thang
                        Log.i(
                            TAG,
                            "---------------------"
                        )
                    } else {
                        if (type_banner == "trigger-banner") {
                            Utils.showDialog("frag_show_image_call", appContext!!)
                        } else if (type_banner == "popup") {
                            Utils.showDialog("frag_show_image_login", appContext!!)
                        }
                    }
                }
            }
        }
    }

    private fun onFailedBanner(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            Log.e(
                TAG,
                "onFailedBanner = $error"
            )
        }
    }

    fun buyInAppItem(productId: String, orderId: String) {
        logger!!.error("IAP", "$productId--$orderId")
        // accountType 1 gets the guest payment dialog instead of the payment screen. Any other
        // type opens AuthenActivity on frag_payment with the order and product ids. Example:
        // buyInAppItem("p1", "o1") with accountType 0 opens frag_payment with order_id "o1" and
        // product_id "p1".
        if (preferenceHelper!!.accountType != 1) {
            val intent = Intent(appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putString("fragment_name", "frag_payment")
            bundle.putString("order_id", orderId)
            bundle.putString("product_id", productId)
            intent.putExtras(bundle)
            appContext!!.startActivity(intent)
        } else {
            DialogManager.showGuestLoginPaymentDialog(
                appContext!!, BuyInAppItemClick()
            )
        }
    }

    private fun config() {
        Log.i(TAG, "#getConfig")
        // Without network, only a toast is shown and configuration stays null; a later
        // showLoginForm call re-runs init, which calls this method again. Exceptions while queuing
        // the request are only printed.
        if (Utils.isNetworkAvailable(appContext)) {
            try {
                nwHelper!!.getRemoteConfiguration(
                    onGetConfigSuccess(),
                    onGetConfigError()
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        } else {
            Log.i(TAG, "Network error")
            Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onGetConfigSuccess(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i(
                    TAG,
                    "onGetConfigSuccess = $response"
                )
                logger!!.info(TAG, response.toString())
                // Closed before the status check, so the loading dialog is dismissed on both
                // success and error replies.
                closeDialog()

                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                // optBoolean and optInt default to false and 0. A reply without status therefore
                // counts as failure, while a reply without error_code passes as 0 when status is
                // true.
                if (status && errorCode == 0) {
                    if (!TextUtils.isEmpty(response.toString())) {
                        val config = response.toString()
                        // The raw reply is stored under "config.sdk"; onGetConfigError reads that
                        // same name back with Utils.decrypt when a later request fails.
                        Utils.encrypt(config, "config.sdk", appContext)
                        AnalyticsHelper.sendEvent("api_get_config", "success", "success")
                        // configuration is assigned before the setters below because they read
                        // isShowLog, serviceId and clientIp from it, and setStatusIngameButton
                        // uses the serviceId just stored.
                        configuration = SplayConfig.parseConfiguration(response, appContext!!)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                        setEnableLog(configuration!!.isShowLog)
                        setServiceIDPreference(configuration!!.serviceId)
                        setClientIp(configuration!!.clientIp)
                        setStatusIngameButton()
                    }
                } else {
                    // A failed reply only reports the message; configuration keeps its previous
                    // value, which is null on a first run.
                    val msg = response.optString("message")
                    val data = Utils.standardizeLog(msg)
                    AnalyticsHelper.sendEvent("api_get_config", "error", data!!)
                }
            }
        }
    }

    private fun onGetConfigError(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                Log.i(TAG, "onGetConfigError")
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val data = Utils.standardizeLog("" + error.cause!!.message)
                        AnalyticsHelper.sendEvent("api_get_config", "connection_error", data!!)
                    } else {
                        AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
                }
                closeDialog()
                try {
                    // Falls back to the config cached by onGetConfigSuccess. From the cached copy
                    // only the keys are written back, so service id, log flag and client IP keep
                    // whatever preferences already hold, and no in-game button request is made.
                    val configStr = Utils.decrypt("config.sdk", appContext)
                    if (!TextUtils.isEmpty(configStr)) {
                        val json = JSONObject(configStr)
                        configuration = SplayConfig.parseConfiguration(json, appContext!!)
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    } else {
                        // With no cache, a minimal config is built whose only login method is
                        // "LOGIN_SCOIN", so the login screen can still open. Any exception here is
                        // logged, and configuration may stay null.
                        configuration = SplayConfig()
                        val loginMethods = ArrayList<String>()
                        loginMethods.add("LOGIN_SCOIN")
                        configuration!!.loginMethods = loginMethods
                        setApiKeyPreference(apiKey)
                        setSandboxApiKeyPreference(sandboxApiKey)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "onGetConfigError - Exception " + e.message)
                }
            }
        }
    }

    /**
     * Signs out of Facebook and Google locally before anything else, whatever the server later
     * says. With a stored userId, the server logout decides the outcome in logoutSuccess or
     * logoutError. Without one, logout success is broadcast at once: preferences are not cleared
     * and no login screen opens, even when isShowLogin is true.
     */
    fun logout(isShowLogin: Boolean) {
        Log.i(
            TAG,
            "isShowLogin = $isShowLogin"
        )
        val userId = preferenceHelper!!.userId
        LoginManager.getInstance().logOut()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()

        val googleSignInClient = GoogleSignIn.getClient(appContext!!, gso)
        googleSignInClient.signOut()
        if (!TextUtils.isEmpty(userId)) {
            nwHelper!!.logout(
                userId,
                logoutSuccess(isShowLogin, appContext!!),
                logoutError()
            )
        }else{
            Log.i(
                TAG, "isShowLogin-sendBroadcast "
            )
            val logoutSucces = Intent("com.splay.logout.success")
            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(logoutSucces)
        }
    }


    /**
     * Initializes the Facebook SDK and activates app events, then copies three manifest values
     * into preferences, with useGTM last. Because of the generic catch, an exception in any
     * earlier step skips the rest, leaving useGTM at its previously stored value.
     */
    private fun trackFBInstall(context: Context) {
        try {
            FacebookSdk.sdkInitialize(context)
            AppEventsLogger.activateApp(appContext!!.application)

            trackFacebookApplicationId(context)

            trackGoogleAds(context)

            useGTM(context)
        } catch (e: Exception) {
            Log.e(TAG, "" + e.message)
        }
    }

    private fun trackFacebookApplicationId(context: Context) {
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                // Stored only when non-empty, so a missing manifest entry leaves any earlier
                // stored id in place.
                val facebookApplicationId = bundle.getString("com.facebook.sdk.ApplicationId")
                if (!TextUtils.isEmpty(facebookApplicationId)) {
                    Log.i(TAG, "" + facebookApplicationId)
                    defaultInstance!!.preferenceHelper!!.facebookApplicationId = facebookApplicationId
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(
                TAG,
                "Cant load meta-data, NameNotFound: " + e.message
            )
        } catch (e: NullPointerException) {
            Log.e(
                TAG,
                "Cant to load meta-data, NullPointer: " + e.message
            )
        }
    }

    private fun trackIngameButton(context: Context?) {
    }

    private fun onSuccessRequestIngameButton(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(
                TAG,
                "onSuccessRequestIngameButton = $response"
            )
            try {
                SplayHelper.parseJsonGetConfig(appContext!!, response!!)
            } catch (e: Exception) {
                Log.e(
                    TAG,
                    "onSuccessRequestIngameButton - Exception = " + e.message
                )
            }
        }
    }

    /**
     * Failures of the in-game button config request go to IngameErrorListener.
     */
    private fun onFailedRequestIngameButton(): Response.ErrorListener {
        return IngameErrorListener()
    }

    private fun useGTM(context: Context) {
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                // Bundle.getBoolean returns false when the key is absent, so a manifest without
                // useGTM selects the server path. A manifest with no meta-data at all leaves the
                // stored flag unchanged.
                val useGTM = bundle.getBoolean("useGTM")
                defaultInstance!!.preferenceHelper!!.useGTM = useGTM
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(
                TAG,
                "Cant load meta-data, NameNotFound: " + e.message
            )
        } catch (e: NullPointerException) {
            Log.e(
                TAG,
                "Cant to load meta-data, NullPointer: " + e.message
            )
        }
    }

    private fun trackGoogleAds(context: Context) {
        try {
            val ai = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            val bundle = ai.metaData
            if (bundle != null) {
                // Stored even when the key is absent, in which case getString returns null and
                // null is written; the Facebook id, by contrast, is checked for empty first.
                val googleAds = bundle.getString("com.google.android.gms.ads.APPLICATION_ID")
                defaultInstance!!.preferenceHelper!!.googleAds = googleAds
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(
                TAG,
                "Cant load meta-data, NameNotFound: " + e.message
            )
        } catch (e: NullPointerException) {
            Log.e(
                TAG,
                "Cant to load meta-data, NullPointer: " + e.message
            )
        }
    }

    /**
     * Second step of showLoginForm. With configuration null, it broadcasts "com.splay.login.error"
     * with the error text under "com.splay.gamesdk.error" and shows a toast. Otherwise it asks the
     * server about this device, and checkDeviceSuccessListener or checkDeviceErrorListener
     * continues.
     */
    private fun savedUserServer() {
        Log.i(
            TAG,
            "#getSavedUserServer"
        )
        try {
            if (configuration == null) {
                Log.i(
                    TAG,
                    "#getSavedUserServer - configuration is null"
                )
                val loginError = Intent("com.splay.login.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Client_Error: configuration is null")
                loginError.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loginError)
                Toast.makeText(appContext, appContext!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                return
            }
            Log.i(
                TAG,
                "#getSavedUserServer - checkDevice"
            )
            nwHelper!!.checkDevice(
                checkDeviceSuccessListener(),
                checkDeviceErrorListener()
            )
        } catch (e: Exception) {
            // If the first checkDevice call throws, a loading dialog is shown (unless the Activity
            // is finishing) and the request is tried once more. The new dialog replaces the dialog
            // field, so the listeners' closeDialog dismisses this one. An exception from the retry
            // leaves this method.
            if (!appContext!!.isFinishing) {
                dialog = ProgressDialog(appContext)
                dialog!!.setMessage(appContext!!.getString(R.string.loading))
                appContext!!.runOnUiThread { dialog!!.show() }
            }
            nwHelper!!.checkDevice(
                checkDeviceSuccessListener(),
                checkDeviceErrorListener()
            )
        }

    }

    private fun checkDeviceSuccessListener(): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Log.i(
                    TAG,
                    "response.toString() = $response"
                )
                logger!!.info(TAG, response.toString())
                // load_sdk is reported on every reply, but sentEventToServer sends it only once.
                trackEvent(appContext!!, VTC_COMPLETE_LOAD_SDK)
                closeDialog()
                try {
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    // Three outcomes. Success stores the session and continues. The locked-account
                    // code clears preferences and shows the locked dialog. Any other code clears
                    // preferences and opens the login screen with the configured login methods.
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent(
                            "api_check_device",
                            "success",
                            "success"
                        )
                        // The !! throws NullPointerException when deserialize returns null; the
                        // catch below reports it and nothing is broadcast.
                        val user = SplaySession.deserialize(response)!!

                        // The session is stored first, and past web purchases are then fetched
                        // with its access token; that chain continues in onGetPurchaseSuccessBody.
                        preferenceHelper!!.setSession(user)
                        //get past purchases
                        nwHelper!!.getWebPurchase(
                            TAG,
                            preferenceHelper!!.accessToken,
                            onGetPurchaseSuccess(),
                            onGetPurchaseError()
                        )

                        // accountType 0 is broadcast as a logged-in user straight away. Any other
                        // type first sees the guest reminder dialog, whose SessionDialogClick
                        // receives this session.
                        if (user.accountType == 0) {
                            val loadSuccess = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            // The email is blanked on the session object before it is parcelled
                            // into the broadcast.
                            user.email = ""
                            bundle.putParcelable(
                                "com.valraren.gamesdk.user",
                                user
                            )
                            loadSuccess.putExtras(bundle)
                            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loadSuccess)
                            Utils.showWelcomeMessage(appContext!!, user.userName)
                        } else {
                            AnalyticsHelper.sendEvent(
                                "guest_account_dialog",
                                "click",
                                "show"
                            )
                            DialogManager.showGuestLoginRemindDialog(
                                appContext!!,
                                SessionDialogClick(user)
                            )
                        }
                    } else if (errorCode == Constants.ERROR_CODE_LOCKED_ACCOUNT) {
                        AnalyticsHelper.sendEvent(
                            "api_check_device",
                            "error",
                            "error: -48"
                        )
                        preferenceHelper!!.clear()
                        DialogManager.showLockedAccountDialog(appContext!!, response.optString("message"), LockedAccountDialogClick(this@SplayGameSDK))
                    } else {
                        AnalyticsHelper.sendEvent(
                            "api_check_device",
                            "error",
                            "error: $errorCode"
                        )
                        preferenceHelper!!.clear()
                        val intent = Intent(appContext, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putStringArrayList(
                            "com.valraren.gamesdk.login.methods",
                            configuration!!.loginMethods!!
                        )
                        intent.putExtras(bundle)
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    or Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        // The login screen's result comes back as RC_REQUEST_LOGIN, which the host
                        // passes to handleActivityResult.
                        appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
                    }
                } catch (e: Exception) {
                    if (!TextUtils.isEmpty(e.message)) {
                        val data = Utils.standardizeLog("" + e.message)
                        AnalyticsHelper.sendEvent(
                            "api_check_device",
                            "error",
                            data!!
                        )
                    }
                    e.printStackTrace()
                }

            }
        }
    }

    private fun checkDeviceErrorListener(): Response.ErrorListener {
        // A network failure is treated as having no saved session: preferences are cleared,
        // load_sdk is reported (only once overall), and the login screen opens with loginMethods
        // read from configuration with !!.
        return Response.ErrorListener {
            closeDialog()
            if (it.cause != null) {
                if (!TextUtils.isEmpty(it.cause!!.message)) {
                    val data = Utils.standardizeLog(it.cause!!.message)
                    AnalyticsHelper.sendEvent(
                        "api_check_device",
                        "connection_error",
                        data!!
                    )
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_check_device",
                        "connection_error",
                        "connection_error"
                    )
                }
            } else {
                AnalyticsHelper.sendEvent(
                    "api_check_device",
                    "connection_error",
                    "connection_error"
                )
            }
            preferenceHelper!!.clear()
            trackEvent(appContext, VTC_COMPLETE_LOAD_SDK)
            val intent = Intent(appContext, AuthenActivity::class.java)
            val bundle = Bundle()
            bundle.putStringArrayList("com.valraren.gamesdk.login.methods", configuration!!.loginMethods!!)
            intent.putExtras(bundle)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            appContext!!.startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
        }
    }

    /**
     * Broadcasts login success only when the profile has a mobile number and at least one of
     * email, facebook_email or google_email; otherwise the update-info dialog opens. Example:
     * mobile "0901" with only google_email set passes, while mobile "" opens the dialog. A
     * session-expired error code is not reported; other codes report the message.
     */
    fun onGetUserInfoSuccess(user: SplaySession): Response.Listener<JSONObject> {
        return object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                logger!!.info(TAG, response.toString())
                closeDialog()
                try {
                    val status = response.optBoolean("status")
                    val errorCode = response.optInt("error_code")
                    if (status && errorCode == 0) {
                        AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                        // A reply without a data object makes the next line throw, and the catch
                        // reports it without any broadcast.
                        val data = response.optJSONObject("data")
                        val mobile = data.optString("mobile")
                        val email = data.optString("email")
                        val fb_email = data.optString("facebook_email")
                        val gg_email = data.optString("google_email")

                        if (!TextUtils.isEmpty(mobile) && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(fb_email)
                                    || !TextUtils.isEmpty(gg_email))
                        ) {
                            val loadSuccess = Intent("com.splay.login.success")
                            val bundle = Bundle()
                            user.email = ""
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            loadSuccess.putExtras(bundle)
                            LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loadSuccess)
                            Utils.showWelcomeMessage(appContext!!, user.userName)
                        } else {
                            showDialog(user)
                        }
                    } else if (errorCode != Constants.ERROR_CODE_SESSION_EXPIRED) {
                        val msg = response.optString("message")
                        val data = Utils.standardizeLog(msg)
                        AnalyticsHelper.sendEvent(
                            "api_user_info",
                            "error",
                            data!!
                        )
                    }
                } catch (e: Exception) {
                    if (!TextUtils.isEmpty(e.message)) {
                        val data = Utils.standardizeLog(e.message)
                        AnalyticsHelper.sendEvent(
                            "api_user_info",
                            "error",
                            data!!
                        )
                    }
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * A network failure does not block login: the session is broadcast as successful and the
     * welcome message is shown. Here the email is not blanked before parcelling, as it is on the
     * success path.
     */
    fun onGetUserInfoError(user: SplaySession): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                closeDialog()

                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val data = Utils.standardizeLog(error.cause!!.message)
                        AnalyticsHelper.sendEvent(
                            "api_user_info",
                            "connection_error",
                            data!!
                        )
                    } else {
                        AnalyticsHelper.sendEvent(
                            "api_user_info",
                            "connection_error",
                            "connection_error"
                        )
                    }
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_user_info",
                        "connection_error",
                        "connection_error"
                    )
                }

                val loadSuccess = Intent("com.splay.login.success")
                val bundle = Bundle()
                bundle.putParcelable("com.valraren.gamesdk.user", user)
                loadSuccess.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(loadSuccess)
                Utils.showWelcomeMessage(appContext!!, user.userName)
            }
        }
    }

    /**
     * The logout reply counts as success only when "_code" is "1". Success shows a toast in
     * Vietnamese or the default language depending on LocaleManager, clears preferences, opens the
     * login screen if isShowLogin is true, then broadcasts "com.splay.logout.success". Any other
     * code only shows the server message, keeps preferences and broadcasts nothing. A reply
     * without "_code" throws, and "com.splay.logout.error" is broadcast.
     */
    private fun logoutSuccess(isShowLogin: Boolean, context: Context): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(
                TAG,
                "logoutSuccess = $isShowLogin"
            )
            Log.i(
                TAG,
                "logoutSuccess - response.toString()= $response"
            )
            closeDialog()
            try {
                val status = response.getString("_code")
                if ("1" == status) {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "success",
                        "success"
                    )
                    Log.e(
                        "Locale",
                        "" + LocaleManager.getLanguage(context)
                    )
                    if (TextUtils.equals(LocaleManager.getLanguage(context), "vi")) {
                        Toast.makeText(
                            context,
                            R.string.logout_success_vi, Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            context, R.string.logout_success,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    preferenceHelper!!.clear()
                    if (isShowLogin) {
                        val intent = Intent(context, AuthenActivity::class.java)
                        val bundle = Bundle()
                        bundle.putStringArrayList(
                            "com.valraren.gamesdk.login.methods",
                            configuration!!.loginMethods!!
                        )
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                        // context is the appContext that logout passed in, so the cast to Activity
                        // below holds.
                        intent.putExtras(bundle)
                        (context as Activity).startActivityForResult(
                            intent,
                            Constants.RC_REQUEST_LOGIN
                        )
                    }
                    val logoutSucces = Intent("com.splay.logout.success")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(logoutSucces)
                } else {
                    AnalyticsHelper.sendEvent(
                        "api_log_out",
                        "error",
                        "error: $status"
                    )
                    Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent(
                    "api_log_out",
                    "json_exception",
                    "json_exception"
                )
                val errorIntent = Intent("com.splay.logout.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Server_Error: " + e.message)
                errorIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(context).sendBroadcast(errorIntent)
                Log.e(
                    TAG,
                    "logoutSuccess - Exception = " + e.message
                )
            }
        }
    }

    /**
     * Even on network failure, preferences are cleared, matching the local Facebook and Google
     * sign-out already done; then "com.splay.logout.error" is broadcast with "Network_Error".
     */
    private fun logoutError(): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError) {
                closeDialog()
                if (error.cause != null) {
                    if (!TextUtils.isEmpty(error.cause!!.message)) {
                        val data = Utils.standardizeLog(error.cause!!.message)
                        AnalyticsHelper.sendEvent("api_log_out", "connection_error", data!!)
                    } else {
                        AnalyticsHelper.sendEvent("api_log_out", "connection_error", "connection_error")
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_log_out", "connection_error", "connection_error")
                }
                preferenceHelper!!.clear()
                val errorIntent = Intent("com.splay.logout.error")
                val bundle = Bundle()
                bundle.putString("com.splay.gamesdk.error", "Network_Error")
                errorIntent.putExtras(bundle)
                LocalBroadcastManager.getInstance(appContext!!).sendBroadcast(errorIntent)
            }
        }
    }

    /**
     * At most one floating button exists; setUseSDKButton releases the current one before
     * replacing it.
     */
    private var floatButton: FloatButton? = null

    fun setUseSDKButton(isUseFloatButton: Boolean) {
        // The old button's cleanResources runs first, and passing false then leaves the field
        // null. A click on a new button goes through showIngameButtonActivity and its service id
        // checks.
        floatButton?.cleanResources()
        floatButton = if (isUseFloatButton) FloatButton(appContext!!) else null
        floatButton?.setOnChatheadClickListener(object : FloatButton.ChatHeadListener {
            override fun onClick(button: FloatButton?) = showIngameButtonActivity()
        })
    }

    /**
     * show popup yêu cầu user cập nhật thông tin
     */
    fun showDialog(user: SplaySession) {
        // Records that the dialog was shown, then opens the update-info dialog with a listener
        // that keeps this session.
        AnalyticsHelper.sendEvent(
            "update_account_dialog",
            "click",
            "show"
        )
        DialogManager.showUpdateInfoDialog(appContext, UserDialogClickListener(user))
    }
    //############Hàm xử lý update lịch sử giao dịch của người dùng (webpurchase)

    //get history past purchases
    fun onGetPurchaseSuccess(): Response.Listener<JSONObject> {
        // These four adapters forward to the *Body methods below. The chain runs: checkDevice
        // success calls getWebPurchase; onGetPurchaseSuccessBody logs each purchase and calls
        // savePurchase; the save reply lands in onSavePurchaseSuccessBody or
        // onSavePurchaseErrorBody.
        return Response.Listener { body -> onGetPurchaseSuccessBody(body) }
    }

    fun onGetPurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error -> onGetPurchaseErrorBody(error) }
    }

    //save purchase for synchronous
    fun onSavePurchaseSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { body -> onSavePurchaseSuccessBody(body) }
    }

    fun onSavePurchaseError(): Response.ErrorListener {
        return Response.ErrorListener { error -> onSavePurchaseErrorBody(error) }
    }

    //####Hàm xử lý update avatar


    fun getAvatarLink(): String? {
       // Returns "" when either helper is missing; otherwise returns what nwHelper gives for the
       // stored userId.
       var avatarLink: String? = ""
        if (preferenceHelper != null && nwHelper != null )
            avatarLink =  nwHelper!!.getAvatarLink(preferenceHelper!!.userId)
        return avatarLink
    }

    fun uploadImage(base64Image: String?, callback: OnUploadImageListener) {
        // The upload uses the stored access token, and the callback is answered through
        // onUploadImageSuccessBody or onUploadImageErrorBody. When a helper is missing, only a
        // toast is shown and the callback is never called.
        if (preferenceHelper != null && nwHelper != null) {
            nwHelper!!.uploadImage(
                preferenceHelper!!.accessToken,
                base64Image,
                onUploadImageSuccess(callback),
                onUploadImageError(callback)
            )
        } else{
            Toast.makeText(appContext,
                appContext!!.getString(R.string.invalid_session),
                Toast.LENGTH_SHORT).show()
        }
    }

    private fun onUploadImageSuccess(callback: OnUploadImageListener): Response.Listener<JSONObject> {
        return Response.Listener { body -> onUploadImageSuccessBody(callback,body) }
    }

    private fun onUploadImageError(callback: OnUploadImageListener): Response.ErrorListener {
        return Response.ErrorListener { error -> onUploadImageErrorBody(callback,error) }
    }

    /**
     * Builds a non-cancelable loading dialog with a transparent window background, without showing
     * it. Any exception is ignored, which can leave dialog null or only partly configured.
     */
    private fun openDialog() {
        try {
            dialog = ProgressDialog(appContext)
            dialog!!.setMessage(appContext!!.getString(R.string.loading))
            dialog!!.setCancelable(false)
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } catch (ignored: Exception) {

        }

    }

    fun closeDialog() {
        try {
            // Does nothing unless a dialog exists, is showing and the Activity is not finishing,
            // and it ignores exceptions, so callers can invoke it without checks.
            if (!appContext!!.isFinishing && dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        } catch (ignored: Exception) {

        }

    }
    //send event to firebase

    fun sendEventScreen(screenName: String) {
        // Sent only on the useGTM path, with the screen name as the bundle detail; otherwise
        // nothing happens.
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            Log.i(TAG, "sendEventScreen")
            defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                VTC_EVENT_SCREEN,
                Utils.getBundelAppsFlyer(appContext!!, VTC_EVENT_SCREEN, screenName)
            )
        }
    }

    fun ping_info(sourceIP: String, destinationIP: String, time: Int, data: String) {
        Log.i(TAG, "ping_info")
        if (defaultInstance!!.preferenceHelper!!.useGTM) {
            // Sent only on the useGTM path and only when time is 100 or more. Example: time 99
            // sends nothing; time 100 with arguments a, b, 100, d sends the detail
            // "sourceIP:a-destinationIP:b-time:100-data:d".
            if (time >= 100)
                defaultInstance!!.mFirebaseAnalytics!!.logEvent(
                    VTC_PING,
                    Utils.getBundelAppsFlyer(
                        appContext!!,
                        VTC_PING,
                        "sourceIP:$sourceIP-destinationIP:$destinationIP-time:$time-data:$data"
                    )
                )
        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response -> onCheckInfoSuccessBody(response) }
    }

    /**
     * Second step of deleteUser. On success it stores mobile and email, then opens the password
     * confirmation screen when the account has a password and the info screen otherwise. A null
     * hasPassword throws at the !!, and the catch reports a generic error without any UI. Any
     * failure status shows the account-not-exist toast.
     */
    private fun onCheckInfoSuccessBody(response: JSONObject) {
        logger!!.info(TAG, response.toString())
        Log.i(
            TAG,
            "onCheckInfoSuccess"
        )
        try {
            val success = response.optBoolean("status")
            val errorCode = response.optInt("error_code")

            if (success && errorCode == 0) {
                AnalyticsHelper.sendEvent(
                    "api_user_info",
                    "success",
                    "success"
                )
                val user = SplayUserInfo.deserialize(response)!!
                preferenceHelper!!.mobile = user.mobile
                preferenceHelper!!.email = user.email
                if (user.hasPassword!!) {
                    Log.i(
                        TAG,
                        "hasPassword = " + user.hasPassword!!
                    )
                    val intent = Intent(appContext, AuthenActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString(
                        "fragment_name",
                        "frag_delete_user_input_password"
                    )
                    intent.putExtras(bundle)
                    appContext!!.startActivity(intent)
                } else {
                    Log.i(
                        TAG,
                        "hasPassword = " + user.hasPassword!!
                    )
                    val intent = Intent(appContext, AuthenActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString(
                        "fragment_name",
                        "frag_delete_user_info"
                    )
                    intent.putExtras(bundle)
                    appContext!!.startActivity(intent)
                }
            } else {
                AnalyticsHelper.sendEvent(
                    "api_user_info",
                    "error",
                    "Không tồn tại user"
                )
                Toast.makeText(appContext, appContext!!.getString(R.string.account_not_exist), Toast.LENGTH_SHORT)
                    .show()
            }

        } catch (e: Exception) {
            AnalyticsHelper.sendEvent("api_user_info", "error", "error")
            e.printStackTrace()
        }
    }

    private fun onSavePurchaseSuccessBody(response: JSONObject) {
        logger!!.debug(TAG, response.toString())
        Log.i(
            TAG,
            "response - onSavePurchaseSuccess = $response"
        )
        try {
            // optInt returns 0 when "code" is missing, so such a reply counts as success. Any
            // negative code is reported as an error; for example, -1 is sent as "error: -1".
            val errorCode = response.optInt("code")
            if (errorCode >= 0) {
                Log.i(
                    TAG,
                    "sent success"
                )
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "success",
                    "success"
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "error",
                    "error: $errorCode"
                )
            }
        } catch (e: Exception) {
            if (!TextUtils.isEmpty(e.message)) {
                val data = Utils.standardizeLog(e.message)
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "error",
                    data!!
                )
            }
            e.printStackTrace()
        }
    }

    private fun onSavePurchaseErrorBody(error: VolleyError) {
        Log.i(
            TAG,
            "response - onSavePurchaseError "
        )
        if (error.cause != null) {
            if (!TextUtils.isEmpty(error.cause!!.message)) {
                val data = Utils.standardizeLog(error.cause!!.message)
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "connection_error",
                    data!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_save_w_purchases",
                    "connection_error",
                    "connection_error"
                )
            }
        } else {
            AnalyticsHelper.sendEvent(
                "api_save_w_purchases",
                "connection_error",
                "connection_error"
            )
        }
    }
    private fun onGetPurchaseSuccessBody(body: JSONObject) {
        logger!!.debug(TAG, body.toString())
        Log.i(
            TAG,
            "response.toString() = $body"
        )
        try {
            // Any code of 0 or more, including a missing code, counts as success. Example: three
            // purchases produce three logPurchaseEvent calls and one savePurchase that carries
            // only the third purchase's transaction_id; an empty list sends nothing.
            val errorCode = body.optInt("code")
            Log.i(
                TAG,
                "errorCode - onGetPurchaseSuccess = $errorCode"
            )
            if (errorCode >= 0) {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "success",
                    "success"
                )
                // The !! throws when getList returns null; the catch reports the message and no
                // save is sent.
                val listPurchase = PurchaseModel.getList(body)!!

                if (listPurchase.size > 0) {
                    //Send every purchase to analytics
                    for (item in listPurchase) {
                        AnalyticsHelper.logPurchaseEvent(
                            item.eventName, item.transaction_id,
                            item.payment_type, item.amount, item.currency
                        )
                    }

                    //Send last purchase to server
                    Log.i(
                        TAG,
                        "last-transaction_id = " + listPurchase[listPurchase.size - 1].transaction_id
                    )
                    nwHelper!!.savePurchase(
                        TAG,
                        preferenceHelper!!.accessToken,
                        listPurchase[listPurchase.size - 1].transaction_id,
                        onSavePurchaseSuccess(),
                        onSavePurchaseError()
                    )
                }
            } else {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "error",
                    "error: $errorCode"
                )
            }
        } catch (e: java.lang.Exception) {
            if (!TextUtils.isEmpty(e.message)) {
                val data = Utils.standardizeLog(e.message)
                AnalyticsHelper.sendEvent("api_get_w_purchases", "error", data!!)
            }
            e.printStackTrace()
        }
    }

    private fun onGetPurchaseErrorBody(error: VolleyError) {
        if (error.cause != null) {
            if (!TextUtils.isEmpty(error.cause!!.message)) {
                val data = Utils.standardizeLog(error.cause!!.message)
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "connection_error",
                    data!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_get_w_purchases",
                    "connection_error",
                    "connection_error"
                )
            }
        } else {
            AnalyticsHelper.sendEvent(
                "api_get_w_purchases",
                "connection_error",
                "connection_error"
            )
        }
    }

    /**
     * Closes the dialog and treats every reply as success without checking a status field. The
     * "message" value is handed to the callback as the image URL, or "" when absent. A null
     * response throws at the !!.
     */
    private fun onUploadImageSuccessBody(callback: OnUploadImageListener,response: JSONObject?) {
        logger!!.info(TAG, response.toString())
        closeDialog()

        AnalyticsHelper.sendEvent(
            "api_upload_image",
            "success",
            "success"
        )
        val imageUrl = response!!.optString("message")
        callback.onSuccess(imageUrl)
    }

    /**
     * After the failure is reported, the callback gets onError with no details of the cause.
     */
    private fun onUploadImageErrorBody(callback: OnUploadImageListener,error: VolleyError?) {
        closeDialog()
        if (error!!.cause != null) {
            if (!TextUtils.isEmpty(error.cause!!.message)) {
                val data = Utils.standardizeLog(error.cause!!.message)
                AnalyticsHelper.sendEvent(
                    "api_upload_image",
                    "connection_error",
                    data!!
                )
            } else {
                AnalyticsHelper.sendEvent(
                    "api_upload_image",
                    "connection_error",
                    "connection_error"
                )
            }
        } else {
            AnalyticsHelper.sendEvent(
                "api_upload_image",
                "connection_error",
                "connection_error"
            )
        }
        callback.onError()
    }
}
