/*
 * A singleton client that turns account, login, registration, password-reset, billing, content,
 * ranking and event-logging calls into Volley requests and adds them to one shared RequestQueue.
 * init must run first: it reads the app's manifest meta-data to choose the sandbox or live API key
 * and domain, and it loads the two agency ids that most request bodies carry. Each public method
 * formats an endpoint from apiDomain and apiKey, asks a private builder for the form parameters,
 * sets a retry policy and queues the request. Results reach the caller only through the success
 * and error listeners it passes in. getRemoteConfiguration first probes which domain answers on a
 * background AsyncTask, then overwrites apiDomain, so every call made after its callback uses the
 * domain that answered.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.valraren.gamesdk.core.SplayJsonRequest
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import java.io.IOException
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Instances come from getInstance, which does not call init, so init(context, apiKey,
 * sandboxApiKey) has to run before any request method. Until then apiKey, apiDomain and context
 * are null, and requestQueue may be null too, so the `requestQueue!!` calls throw.
 */
class SplayNetworkHelper {

    /**
     * Preference store shared with the rest of the SDK; it supplies the tracking id, the saved
     * agency id, the client IP, the user id and name, and the package name used in request bodies.
     */
    private var splayPreferenceHelper: SplayPrefHelper? = null
    /**
     * Key chosen in init from either the live or the sandbox argument. It is formatted into
     * endpoint query strings and, for uploads and saved purchases, also into the request body.
     */
    private var apiKey: String? = null
    /**
     * Base URL that most endpoints are built on. init sets it from the sandbox flag, and the
     * getRemoteConfiguration callback later replaces it with whichever domain answered the
     * reachability probe.
     */
    private var apiDomain: String? = null
    /**
     * Needed by Utils helpers, the connectivity check, toasts and string resources; many builders
     * pass it on without a null check.
     */
    private var context: Context? = null
    /**
     * Read from the manifest boolean "sandbox"; Bundle.getBoolean returns false when the key is
     * absent, so the live key and domain are the default.
     */
    private var isSandboxMode: Boolean = false

    /**
     * Sent as agency_id. The value comes from preferences first and from Utils.getAgencyId only
     * when the saved value is empty.
     */
    private var splayAgencyId: String? = null
    /**
     * Sent as local_agency_id. It is always taken from Utils.getAgencyId and ignores preferences,
     * so it can differ from splayAgencyId once a value has been saved.
     */
    private var clientAgencyId: String? = null
    /**
     * First-attempt timeout, in milliseconds, for most requests; uploadImage and savePurchase use
     * 30 * 1000 instead.
     */
    private val MY_SOCKET_TIMEOUT_MS = 10000

    /**
     * Wires this instance to the context and shared queue, then picks key and domain. It returns
     * this so a caller can chain getInstance()!!.init(...). Calling it again rereads everything,
     * which also refreshes the agency ids.
     */
    fun init(context: Context?, apiKey: String?, sandboxApiKey: String?): SplayNetworkHelper {
        this.context = context
        splayPreferenceHelper = SplayPrefHelper.getInstance(context)
        VolleyHelper.getInstance(context)
        // requestQueue lives in the companion, so this assignment replaces the queue for every
        // instance. It is read only after VolleyHelper.getInstance(context) has run on the line
        // above.
        requestQueue = VolleyHelper.requestQueue

        try {
            // GET_META_DATA is needed for ai.metaData to be filled in. A null context throws a
            // NullPointerException on the `!!`, which the second catch below absorbs.
            val ai = context!!.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

            val bundle = ai.metaData
            if (null != bundle) {
                // When the manifest has no meta-data bundle, this whole block is skipped. apiKey,
                // apiDomain and both agency ids then keep their previous values, which are null on
                // a fresh instance.
                isSandboxMode = bundle.getBoolean("sandbox")
                // Read again on every init, so an id the install referrer saved in preferences
                // since then is carried; a saved value wins over Utils.getAgencyId.
                splayAgencyId = splayPreferenceHelper!!.agencyId
                if (TextUtils.isEmpty(splayAgencyId)) {
                    splayAgencyId = Utils.getAgencyId(context)
                }
                // clientAgencyId is filled even when splayAgencyId came from preferences, so a
                // request can carry two different ids.
                clientAgencyId = Utils.getAgencyId(context)

                // Only this branch decides which of the two key arguments is used. For example,
                // with sandbox=true in the manifest, sandboxApiKey is sent and the sandbox domain
                // becomes apiDomain.
                if (isSandboxMode) {
                    this.apiKey = sandboxApiKey
                    this.apiDomain = "https://sandbox.api-main.example"
                } else {
                    this.apiKey = apiKey
                    this.apiDomain = "https://api-main.example"
                }

            }

        } catch (e: PackageManager.NameNotFoundException) {
            // Both failures are only logged. init still returns this, with key and domain left
            // unset, so later endpoints are formatted with "null" in their place.
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }

        // Returned even after a caught failure, so a non-null result does not mean configuration
        // succeeded.
        return this
    }

    /**
     * Runs getApiDomain on AsyncTask's worker thread, because isReachable opens blocking HTTP
     * connections. It then delivers the answer on the main thread. As an inner class it keeps a
     * reference to the enclosing helper while it runs.
     */
    private inner class apiDomainTask(private val listener: ApiDomainInterface, private val defaultDomain: String?) : AsyncTask<Void, Void, String>() {

        override fun doInBackground(vararg params: Void): String? {
            return getApiDomain(this.defaultDomain)
        }

        /**
         * Runs on the main thread after doInBackground. An empty result means no domain answered:
         * the listener is not called, so no configuration request is sent and neither of the
         * caller's Volley listeners ever fires.
         */
        override fun onPostExecute(result: String?) {
            Log.i(TAG, "result = $result")
            if (!TextUtils.isEmpty(result)) {
                Log.i(TAG, "request callback ")
                this.listener.callback(result)
            }
        }

    }

    // Falls back to the secondary domain when the default one is unreachable; empty if neither responds
    private fun getApiDomain(defaultApiDomain: String?): String {
        var defaultApiDomain = defaultApiDomain
        Log.i(TAG, "getApiDomain")

        // The fallback is probed only after the default fails, so one call makes at most two
        // probes. With the 3 s connect and read limits in isReachable, that can take up to about
        // 12 s.
        if (!isReachable(context, defaultApiDomain)) {
            defaultApiDomain = "https://api-fallback.example"
            if (!isReachable(context, defaultApiDomain)) {

                // The empty string is the signal that apiDomainTask.onPostExecute checks before
                // invoking its callback.
                return ""
            }
        }
        Log.i(TAG, "defaultApiDomain = $defaultApiDomain")
        return defaultApiDomain!!
    }

    /**
     * True only when there is an active connected network and a GET of the URL returns exactly
     * HTTP 200. Any other status, such as a 301 or a 404, counts as unreachable.
     */
    private fun isReachable(context: Context?, defaultApiDomain: String?): Boolean {
        val connMgr = context!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connMgr.activeNetworkInfo
        var isReachable = false
        // The HTTP probe is skipped entirely when the device reports no connected network, which
        // avoids waiting on timeouts while offline.
        if (netInfo != null && netInfo.isConnected) {
            try {
                val url = URL(defaultApiDomain)
                val urlc = url.openConnection() as HttpURLConnection
                urlc.setRequestProperty("User-Agent", "Android Application")
                // Short limits keep the probe from holding the AsyncTask worker thread for long;
                // each limit is 3000 ms.
                urlc.connectTimeout = 3 * 1000

                urlc.readTimeout = 3 * 1000
                urlc.connect()
                // Reading responseCode makes the request and waits for the status line. The result
                // is stored before disconnect so it survives a later exception.
                isReachable = urlc.responseCode == HttpURLConnection.HTTP_OK
                urlc.disconnect()
            } catch (e: IOException) {
                Log.e(TAG, "IOException " + e.message)
            } catch (ex: NullPointerException) {
                Log.e(TAG, "NullPointerException " + ex.message)
            } catch (ex: IllegalStateException) {
                Log.e(TAG, "IllegalStateException " + ex.message)
            } catch (ex: Exception) {
                Log.e(TAG, "Exception " + ex.message)
            }

        }

        return isReachable
    }

    /**
     * Asynchronous in two stages: the domain probe on a worker thread, then the queued Volley
     * request. The caller's listeners are therefore invoked only if some domain answered.
     */
    fun getRemoteConfiguration(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.i(TAG, "getRemoteConfiguration")
        val apidomaintask = apiDomainTask(object : ApiDomainInterface {
            override fun callback(defaultApiDomain: String?) {
                // Writing the field here is what moves later calls, such as login or checkDevice,
                // onto the probed domain. Calls already queued keep the domain they were built
                // with.
                this@SplayNetworkHelper.apiDomain = defaultApiDomain
                val endpoint = String.format("%1\$s/appconfig/default.aspx?api_key=%2\$s", this@SplayNetworkHelper.apiDomain, this@SplayNetworkHelper.apiKey)
                Log.i(TAG, "endpoint = $endpoint")
                val request = SplayJsonRequest(Request.Method.POST, endpoint, this@SplayNetworkHelper.remoteConfigurationParams, success, error)
                // Volley's DefaultRetryPolicy takes the initial timeout, the number of retries and
                // the backoff multiplier. With 10000, 1 and 1f, there is one retry whose timeout
                // grows by 10000 × 1, so the second attempt waits 20000 ms.
                request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
                request.setShouldCache(false)
                requestQueue!!.add(request)
            }
        }, apiDomain)
        // execute() must be called on the main thread for AsyncTask, which makes this method
        // main-thread only.
        apidomaintask.execute()
    }

    /**
     * Sends the same body as the remote configuration request, with the access token and agency id
     * in the query string. The log line strips the query so the token is not logged.
     */
    fun getInAppProduct(accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        Log.i(TAG, "getInAppProduct")
        val endpoint = String.format("%1\$s/billingapi/server/get_inapp_product.aspx?api_key=%2\$s&access_token=%3\$s&agency_id=%4\$s", this.apiDomain, this.apiKey, accessToken, this.splayAgencyId)
        Log.i(TAG, "endpoint- getInAppProduct = " + endpoint.substringBefore('?'))
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.remoteConfigurationParams, success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setShouldCache(false)
        // Unlike most methods, a null queue is skipped silently here. No request is made and no
        // listener is called.
        if (requestQueue != null) {
            requestQueue!!.add(request)
        }

    }

    /**
     * Rebuilt on every read, so it reflects the current tracking id and agency ids. The null-safe
     * access lets it work before preferences exist, sending a null tracking_id in that case.
     */
    private val remoteConfigurationParams: Map<String, String?>
        get() {
            val params = HashMap<String, String?>()
            params["client_version"] = Utils.getAppVersionName(context)

            // device_id is added only with a context; client_version is still requested even when
            // context is null.
            if (null != context) params["device_id"] = Utils.getDeviceId(context)
            params["device_os"] = "android"
            params["tracking_id"] = splayPreferenceHelper?.googleAdvertising

            // Both agency keys are omitted rather than sent empty. This skip-if-empty pattern
            // repeats in almost every builder below.
            if (!TextUtils.isEmpty(this.splayAgencyId)) {
                Log.i(TAG, "splayAgencyId = " + this.splayAgencyId)
                params["agency_id"] = this.splayAgencyId
            }
            if (!TextUtils.isEmpty(this.clientAgencyId)) {
                params["local_agency_id"] = this.clientAgencyId
            }

            return params
        }

    /**
     * Registers or looks up the current device. The body is only device and agency data, with no
     * user credentials.
     */
    fun checkDevice(success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/check_device?api_key=%2\$s", this.apiDomain, this.apiKey)
        Log.i(TAG, "checkDevice = $endpoint")
        val request = SplayJsonRequest(Request.Method.POST, endpoint, checkDeviceParams, success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private val checkDeviceParams: Map<String, String?>
        get() {
            val params = HashMap<String, String?>()
            params["device_id"] = Utils.getDeviceId(context)
            // Unlike the remote configuration builder, this uses `!!`, so calling before init has
            // loaded preferences throws.
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
            if (!TextUtils.isEmpty(this.splayAgencyId)) {
                params["agency_id"] = this.splayAgencyId
            }
            if (!TextUtils.isEmpty(this.clientAgencyId)) {
                params["local_agency_id"] = this.clientAgencyId
            }

            return params
        }

    /**
     * The tag lets cancelRequests(tag) drop this login while it is still pending.
     */
    fun login(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/login?api_key=%2\$s", this.apiDomain, this.apiKey)
        Log.i(TAG, "endpoint - login$endpoint")
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getLoginParams(username, password), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Shared by username login and guest login. Empty credentials are left out, so a guest request
     * has no username or password keys at all.
     */
    private fun getLoginParams(username: String?, password: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        // TextUtils.isEmpty treats null and "" alike, so either one omits the key.
        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }

        if (!TextUtils.isEmpty(password)) {
            params["password"] = password
        }

        // Device fields are added after the credentials and are not optional; device_id,
        // device_os, device_os_version, carrier and client_version are always present.
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        // tracking_id is skipped only when preferences were never loaded. The null check here
        // avoids the `!!` failure seen in other builders.
        if (null != splayPreferenceHelper) {
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        }
        return params
    }

    /**
     * Passing "" for both credentials makes getLoginParams send device identity only. The try
     * block turns a null queue or other failure into a log line, and neither listener is called.
     */
    fun guestLogin(tag: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        try {
            val endpoint = String.format("%1\$s/accountapiv4/server/fast_login.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
            Log.i(TAG, "endpoint - guestLogin$endpoint")
            val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getLoginParams("", ""), success, error)
            request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
            request.setTag(tag)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } catch (e: Exception) {
            Log.e(TAG, "guestLogin - Exception = " + e.message)
        }

    }

    /**
     * Every profile field is forwarded to getLoginFBParams. tokenBusiness is sent under the key
     * facebookToken.
     */
    fun loginFacebook(tag: String?, facebookId: String, email: String, facebookUserName: String, facebookName: String, facebookGender: String, tokenBusiness: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/oauth_facebook.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getLoginFBParams(facebookId, email, facebookUserName,
                facebookName, facebookGender, tokenBusiness), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Each profile field is optional and dropped when empty. The one exception is facebookName,
     * which always gets a key.
     */
    private fun getLoginFBParams(facebookId: String?, email: String?, facebookUserName: String?, facebookName: String?, facebookGender: String?, tokenBusiness: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(facebookId)) {
            params["facebookId"] = facebookId
        }

        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }

        if (!TextUtils.isEmpty(facebookUserName)) {
            params["facebookUserName"] = facebookUserName
        }

        // The fallback can still be empty. With facebookName "" and facebookUserName "", the key
        // facebookName is sent with an empty value.
        if (!TextUtils.isEmpty(facebookName)) {
            params["facebookName"] = facebookName
        } else {
            params["facebookName"] = facebookUserName
        }

        if (!TextUtils.isEmpty(facebookGender)) {
            params["facebookGender"] = facebookGender
        }

        // The parameter name and the wire key differ: tokenBusiness is posted as facebookToken.
        if (!TextUtils.isEmpty(tokenBusiness)) {
            params["facebookToken"] = tokenBusiness
        }

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Checks the network before building anything. It also retries fetching the shared queue, and
     * when it cannot send it shows a toast instead of calling the error listener.
     */
    fun loginGoogle(tag: String?, googleId: String, email: String, userName: String, gender: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        try {
            // Toasts below need a Looper thread, so this path is meant to be called from the main
            // thread.
            if (Utils.isNetworkAvailable(context)) {
                val endpoint = String.format("%1\$s/accountapiv4/server/create_info_google?api_key=%2\$s", this.apiDomain, this.apiKey)
                Log.i(TAG, "loginGoogle - endpoint = $endpoint")
                val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getLoginGGParams(googleId, email,
                        userName, gender), success, error)
                request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
                request.setTag(tag)
                request.setShouldCache(false)
                // Picks up a queue that VolleyHelper may have created after init ran, instead of
                // failing on a stale null.
                if (requestQueue == null) {
                    requestQueue = VolleyHelper.requestQueue
                }

                // A queue that is still null leads to the maintenance message rather than an
                // exception.
                if (requestQueue != null) {
                    requestQueue!!.add(request)
                } else {
                    Toast.makeText(context, context!!.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
                }
            } else {
                // Offline is reported only by toast; the caller's listeners stay silent.
                Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loginGoogle - Exception = " + e.message)
        }

    }

    /**
     * The email is sent as googleEmail and the user name as googleName. The gender argument
     * accepted by loginGoogle is not used here.
     */
    private fun getLoginGGParams(googleId: String?, email: String?, userName: String?, gender: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(googleId)) {
            params["googleId"] = googleId
        }
        if (!TextUtils.isEmpty(email)) {
            params["googleEmail"] = email
        }
        if (!TextUtils.isEmpty(userName)) {
            params["googleName"] = userName
        }
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * The try block only logs failures such as a null queue; the listeners are not called in that
     * case.
     */
    fun registerByUsername(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        try {
            val endpoint = String.format("%1\$s/accountapiv4/server/register?api_key=%2\$s", this.apiDomain, this.apiKey)
            Log.i(TAG, "endpoint = $endpoint")
            val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getRegisterParams(username, password), success, error)
            request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
            request.setShouldCache(false)
            request.setTag(tag)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } catch (e: Exception) {
            Log.e(TAG, "registerByUsername - Exception = " + e.message)
        }

    }

    /**
     * Unlike the login builder, username and password are put in unconditionally, so null or empty
     * values are still sent as keys. carrier and client_version are not included.
     */
    private fun getRegisterParams(username: String?, password: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        Log.i(TAG, "device_id = " + Utils.getDeviceId(context))
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
            Log.i(TAG, "splayAgencyId = " + this.splayAgencyId)
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
            Log.i(TAG, "clientAgencyId = " + this.clientAgencyId)
        }

        if (null != splayPreferenceHelper) {
            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        }

        return params
    }

    /**
     * The username argument is treated as a mobile number: getRegisterMobileParams sends it as
     * mobile.
     */
    fun registerByMobile(tag: String?, username: String, password: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        try {
            if (Utils.isNetworkAvailable(context)) {
                val endpoint = String.format("%1\$s/accountapiv4/server/register_mobile.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
                val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getRegisterMobileParams(username, password), success, error)
                request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
                request.setTag(tag)
                request.setShouldCache(false)
                requestQueue!!.add(request)
            } else {
                Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "registerByMobile - Exception = " + e.message)
        }

    }

    /**
     * Both mobile and password are sent even when null. tracking_id uses `!!` and needs
     * preferences to be loaded.
     */
    private fun getRegisterMobileParams(mobile: String?, password: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["mobile"] = mobile
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Second step of mobile registration. It carries the OTP and country code together with the
     * same mobile and password that were sent to register_mobile.
     */
    fun activeMobileRegister(tag: String?, username: String, password: String, countryCode: String?, otp: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/register_mobile_active.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getActiveMobileRegisterParams(username, password, countryCode, otp), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * otp and country_code are added without empty checks, so null values are still present as
     * keys.
     */
    private fun getActiveMobileRegisterParams(mobile: String?, password: String?, countryCode: String?, otp: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["mobile"] = mobile
        params["password"] = password
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["otp"] = otp
        params["country_code"] = countryCode

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Untagged, so cancelRequests cannot cancel a pending logout.
     */
    fun logout(userId: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/logout?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getLogoutParams(userId), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Public, unlike the other builders. user_id is sent even when null.
     */
    fun getLogoutParams(userId: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["user_id"] = userId
        params["device_id"] = Utils.getDeviceId(context)

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * The access token is in the query, and the log line keeps only the part before '?'.
     * setShouldCache is not called here, so Volley's default caching setting applies.
     */
    fun getUserInfo(tag: String?, accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/get_user_info.aspx?access_token=%2\$s&api_key=%3\$s", this.apiDomain, accessToken, this.apiKey)
        Log.i(TAG, "endpoint = " + endpoint.substringBefore('?'))
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.userInfoParams, success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        requestQueue!!.add(request)
    }

    /**
     * Only agency ids and tracking_id are posted. The user is identified by the access token in
     * the URL.
     */
    private val userInfoParams: Map<String, String?>
        get() {
            val params = HashMap<String, String?>()

            if (!TextUtils.isEmpty(this.splayAgencyId)) {
                params["agency_id"] = this.splayAgencyId
            }
            if (!TextUtils.isEmpty(this.clientAgencyId)) {
                params["local_agency_id"] = this.clientAgencyId
            }

            params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

            return params
        }

    /**
     * Sends the profile update to update_profile.aspx. Parameter order matters: userId, username,
     * pass and email map to user_id, username, password and email.
     */
    fun bindAccount(tag: String?, userId: String, username: String, pass: String, email: String, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/update_profile.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        Log.i(TAG, "endpoint = $endpoint")
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getUpdateQuickLoginParams(userId, username, pass, email), responseListener, errorListener)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * All four account fields are optional. Device fields are always added, but client_version is
     * not.
     */
    private fun getUpdateQuickLoginParams(userid: String?, username: String?, password: String?, email: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(userid)) {
            params["user_id"] = userid
        }

        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }
        if (!TextUtils.isEmpty(password)) {
            params["password"] = password
        }
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)


        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * The purchase arguments are renamed on the wire: price becomes amount, orderId becomes
     * transaction_id, purchaseData becomes description and dataSignature becomes
     * verification_info. partnerInfo is passed as-is.
     */
    fun logInAppPurchase(tag: String?, userToken: String?, partnerInfo: String, price: String,
                         orderId: String, purchaseData: String, dataSignature: String, responseListener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?) {
        if (Utils.isNetworkAvailable(context)) {
            val endpoint = String.format("%1\$s/billingapiv4/server/from_inapp.aspx?access_token=%2\$s&api_key=%3\$s", this.apiDomain, userToken, this.apiKey)
            val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getlogInAppPurchaseParams(price, partnerInfo, orderId, purchaseData, dataSignature), responseListener, errorListener)
            request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
            request.setTag(tag)
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } else {
            Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * The argument order here is (amount, partnerInfo, transactionId, description,
     * verificationInfo), which matches the call in logInAppPurchase. Reordering either side would
     * post the wrong values under each key.
     */
    private fun getlogInAppPurchaseParams(amount: String?, partnerInfo: String?, transactionId: String?, description: String?, verificationInfo: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["amount"] = amount
        params["transaction_id"] = transactionId
        params["description"] = description
        params["device_os"] = "android"
        params["verification_info"] = verificationInfo
        params["device_id"] = Utils.getDeviceId(context)
        params["partner_info"] = partnerInfo
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Builds a path from the numeric user id, using integer division. For example, "123456789"
     * gives .../123/123456/123456789/123456789.png.200.200.cache, because 123456789 / 1000000 =
     * 123 and 123456789 / 1000 = 123456.
     */
    fun getAvatarLink(userId: String?): String {
        var avatarLink = ""
        try {
            // BigInteger accepts ids of any length. A null or non-numeric id throws here, before
            // avatarLink is assigned, so the method returns "".
            val id = BigInteger(userId)
            avatarLink = "http://avatar.example/avatar/account/"
            // divide truncates toward zero, so an id below 1000 gives 0 for both folder segments.
            // For example, 42 yields .../0/0/42/42.png.200.200.cache.
            avatarLink = (avatarLink + id.divide(BigInteger("1000000")).toString() + '/' + id.divide(BigInteger("1000"))
                    + '/' + id + '/')
            avatarLink = avatarLink + id + ".png.200.200.cache"
        } catch (e: Exception) {
        }

        return avatarLink
    }

    /**
     * Looks up an account by name; the username is sent only when non-empty.
     */
    fun checkUserInfo(tag: String?, username: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/get_user_info_by_name.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        Log.i(TAG, "endpoint = $endpoint")
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getCheckInfoParams(username), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getCheckInfoParams(username: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(username)) {
            params["username"] = username
        }

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Step 1 of forgot-by-mobile. Steps 2 and 3 post to the same endpoint, and the server tells
     * them apart by the step field.
     */
    fun checkLastDigitsMobile(tag: String?, username: String, lastDigit: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getCheckLastDigitsMobileParams(username, lastDigit), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * lastDigit is posted as hidemobile; the three forgot-by-mobile builders all use that key.
     */
    private fun getCheckLastDigitsMobileParams(username: String?, lastDigit: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        params["username"] = username
        params["step"] = "1"
        params["hidemobile"] = lastDigit

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising
        return params
    }

    /**
     * Unlike the mobile flow, this is a single request carrying only the username and the common
     * fields.
     */
    fun resetPassByEmail(tag: String?, username: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_email.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getResetPassByEmailParams(username), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    private fun getResetPassByEmailParams(username: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Step 2 sends the OTP together with the same username and hidemobile that were sent in step
     * 1.
     */
    fun checkOTPInResetPass(tag: String?, username: String, otp: String, lastDigits: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint,
                this.getCheckOTPInResetPassParams(username, otp, lastDigits), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * This overload and the four-argument one below differ by arity. The three-argument form
     * produces step "2" without new_password.
     */
    private fun getCheckOTPInResetPassParams(username: String?, otp: String?, lastDigits: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Step 3 reuses the step-2 data and adds the new password, calling the four-argument overload.
     */
    fun resetPassByMobile(tag: String?, username: String, otp: String, lastDigits: String, newPassword: String,
                          success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/forgot_by_mobile.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint,
                this.getCheckOTPInResetPassParams(username, otp, lastDigits, newPassword), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * The same keys as step 2 plus new_password, with step set to "3".
     */
    private fun getCheckOTPInResetPassParams(username: String?, otp: String?, lastDigits: String?, newPassword: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["username"] = username
        params["step"] = "3"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        params["new_password"] = newPassword
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Access token is in the query; no setShouldCache call, so Volley's default caching setting
     * applies.
     */
    fun updatePassport(tag: String?, accessToken: String?, passport: String, oldPassport: String, email: String, mobile: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/change_passport.aspx?access_token=%2\$s&api_key=%3\$s", this.apiDomain, accessToken, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint,
                this.getUpdatePassportParams(passport, oldPassport, email, mobile), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        requestQueue!!.add(request)
    }

    /**
     * The four account fields are optional. The device fields, including client_version, are
     * always sent.
     */
    private fun getUpdatePassportParams(passport: String?, oldPassport: String?, email: String?, mobile: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        if (!TextUtils.isEmpty(passport)) {
            params["passport"] = passport
        }

        if (!TextUtils.isEmpty(oldPassport)) {
            params["old_passport"] = oldPassport
        }
        if (!TextUtils.isEmpty(email)) {
            params["email"] = email
        }
        if (!TextUtils.isEmpty(mobile)) {
            params["mobile"] = mobile
        }

        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        params["device_os_version"] = Constants.OS_VERSION
        params["carrier"] = Utils.getCarrier(context)
        params["client_version"] = Utils.getAppVersionName(context)

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Checks connectivity first; offline shows a toast and calls neither listener.
     */
    fun uploadImage(accessToken: String?, image: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        if (Utils.isNetworkAvailable(context)) {
            val endpoint = String.format("%1\$s/accountapiv4/server/upload_image.aspx?api_key=%2\$s&access_token=%3\$s", this.apiDomain, this.apiKey, accessToken)
            val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getUploadImageParams(image, accessToken), success, error)
            // The initial timeout is 30000 ms instead of 10000. With one retry and multiplier 1f,
            // the second attempt waits 60000 ms.
            request.setRetryPolicy(DefaultRetryPolicy(30 * 1000, 1, 1f))
            request.setShouldCache(false)
            requestQueue!!.add(request)
        } else {
            Toast.makeText(context, context!!.getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The body repeats api_key and access_token from the query and carries the image as a Base64
     * string under ibase64. No device or agency fields are added.
     */
    private fun getUploadImageParams(stringBase64: String?, token: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["api_key"] = this.apiKey
        params["access_token"] = token
        params["ibase64"] = stringBase64

        return params
    }

    /**
     * Requests web purchase info
     */
    fun getWebPurchase(tag: String?, accessToken: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Ignores apiDomain and always uses this fixed host, so the sandbox flag does not affect
        // it.
        val endpoint = String.format("https://services.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s", this.apiKey, accessToken)
        Log.i(TAG, "endpoint - getWebPurchase " + endpoint.substringBefore('?'))
        // Sent as GET with an empty parameter map, so the query string carries everything.
        val request = SplayJsonRequest(Request.Method.GET, endpoint, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }


    /**
     * Save purchase
     */
    fun savePurchase(tag: String?, accessToken: String?, transactionId: String?, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // Same path as getWebPurchase but sent as POST, with the last transaction id added to the
        // query.
        val endpoint = String.format("https://services.example/ads/v1/lpm?api_key=%1\$s&access_token=%2\$s&lastTransactionId=%3\$s", this.apiKey, accessToken, transactionId)
        Log.i(TAG, "endpoint - savePurchase " + endpoint.substringBefore('?'))
        // The transaction id and token travel both in the query string and in the form body.
        val request = SplayJsonRequest(Request.Method.POST, endpoint, getSavePurchaseParams(accessToken, transactionId), success, error)
        // Uses the same 30 s first-attempt timeout as uploadImage.
        request.setRetryPolicy(DefaultRetryPolicy(30 * 1000, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }


    /**
     * api_key and access_token are repeated in the body, and transaction_id mirrors the
     * lastTransactionId query value.
     */
    private fun getSavePurchaseParams(accessToken: String?, transactionId: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["api_key"] = this.apiKey
        params["transaction_id"] = transactionId
        params["access_token"] = accessToken
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"

        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }

        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Posts one named event to a fixed logging host. isFirstLogin controls whether the account id
     * and name are attached; param becomes the event payload.
     */
    fun sendDataToVTCServer(eventName: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?, isFirstLogin: Boolean, param: Map<String, Any?>?) {
        Log.i(TAG, "sendDataToVTCServer")
        val endpoint = "https://services.example/ads/v1/log"
        // This calls the SplayJsonRequest overload that takes apiKey as an extra argument, and
        // passes a map whose values are not all strings.
        val request = SplayJsonRequest(Request.Method.POST, endpoint, this.getdataToVTCServerParams(endpoint, eventName, isFirstLogin, param), this.apiKey, success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Values are Any? because eventValue is a JSONObject and wifi is a Boolean. The url argument
     * is echoed back as orignalUrl.
     */
    private fun getdataToVTCServerParams(url: String, eventName: String, isFirstLogin: Boolean, param: Map<String, Any?>?): Map<String, Any?> {
        val params = HashMap<String, Any?>()

        params["clientIp"] = splayPreferenceHelper!!.clientIp
        params["platform"] = "android"
        if (param != null) {
            // JSONObject(Map) wraps the caller's map; eventValue is omitted entirely when param is
            // null.
            params["eventValue"] = JSONObject(param)
        }
        // The Build fields and the http.agent system property describe the device and the default
        // user agent.
        params["wifi"] = Utils.isWifiConnected(context)
        params["operatorName"] = Utils.getOperatorName(context)
        params["carrier"] = Utils.getCarrier(context)
        params["orignalUrl"] = url
        params["deviceType"] = Build.MODEL
        params["osVersion"] = Build.VERSION.RELEASE
        params["userAgent"] = System.getProperty("http.agent")
        params["httpReferrer"] = ""

        params["advertisingId"] = splayPreferenceHelper!!.googleAdvertising

        // For a first login the account fields are left out; otherwise they are read from
        // preferences.
        if (!isFirstLogin) {
            params["accountId"] = splayPreferenceHelper!!.userId
            params["accountName"] = splayPreferenceHelper!!.userName
        }

        // Only agency_id is sent here; local_agency_id is not part of this payload.
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        params["deepLink"] = ""
        params["eventName"] = eventName
        params["appflyersId"] = splayPreferenceHelper!!.appsFlyerId
        params["packageName"] = splayPreferenceHelper!!.packageName

        return params
    }

    /**
     * Fetches app info for the service id from a fixed host with a GET and an empty body.
     * Untagged, so it cannot be cancelled by tag.
     */
    fun requestConfigApp(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val url = String.format("https://services.example/spa/button/appinfo?serviceId=%1\$s", serviceId)
        Log.i(TAG, "requestConfigApp = $url")
        val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        requestQueue!!.add(request)
    }

    /**
     * The user id comes from preferences, so this request reflects whoever is currently saved
     * there.
     */
    fun requestDataBanner(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        try {
            // toInt keeps only the low 32 bits of serviceId. A failure here, such as preferences
            // not being loaded, is caught and logged, and no request is made.
            val url = String.format("https://ads-content.example/api/dynamic-advertising/contents?service_id=%1\$s&scoin_id=%2\$s", serviceId.toInt(), splayPreferenceHelper!!.userId)
            Log.i(TAG, "requestDatareviewTinTuc = $url")
            val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
            request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
            requestQueue!!.add(request)
        } catch (e: Exception) {
            Log.e(TAG, "requestDataBanner#Exception" + e.message)
        }
    }


    /**
     * Fetches the first page of news for a service. The fixed query requests page 1, size 15 and
     * contentType -1.
     */
    fun requestDataTinTuc(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val url = String.format("https://services.example/spa/content/news?serviceId=%1\$s&contentType=-1&pageindex=1&pagesize=15", serviceId)
        Log.i(TAG, "requestDataTinTuc = $url")
        val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        requestQueue!!.add(request)
    }

    /**
     * Builds exactly the same URL as requestDataTinTuc.
     */
    fun requestDataSukien(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val url = String.format("https://services.example/spa/content/news?serviceId=%1\$s&contentType=-1&pageindex=1&pagesize=15", serviceId)
        Log.i(TAG, "requestDataTinTuc = $url")
        val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        requestQueue!!.add(request)
    }

    fun requestDataBXHLucChien(type: Int, serverID: Int, serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // The positional specifiers reorder the arguments. For example, type=1, serverID=5 and
        // serviceId=100 give ?serviceId=100&serverId=5&type=1.
        val url = String.format("https://services.example/spa/ranking/role?serviceId=%3\$s&serverId=%2\$s&type=%1\$s", type, serverID, serviceId)
        Log.i("devtag", "requestDataTinTuc = $url")
        val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        requestQueue!!.add(request)
    }

    fun requestDataBXHBangHoi(serverID: Int, serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        // %2$s is serviceId and %1$s is serverID. For example, serverID=5 and serviceId=100 give
        // ?serviceId=100&serverId=5.
        val url = String.format("https://services.example/spa/ranking/group?serviceId=%2\$s&serverId=%1\$s", serverID, serviceId)
        Log.i(TAG, "requestDataTinTuc = $url")
        val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        requestQueue!!.add(request)
    }

    /**
     * Lists the servers that have rankings for a service id; a GET with an empty body.
     */
    fun requestDataBXHServer(serviceId: Long, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val url = String.format("https://services.example/spa/ranking/servers?serviceId=%1\$s", serviceId)
        Log.i(TAG, "requestDataBXHServer = $url")
        val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        requestQueue!!.add(request)
    }

    /**
     * Fetches one news item by its id; the id goes straight into the query.
     */
    fun requestDetailTinTuc(id: Int, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val url = String.format("https://services.example/spa/content/newsdetail?id=%1\$s", id)
        Log.i(TAG, "requestDataTinTuc = $url")
        val request = SplayJsonRequest(Request.Method.GET, url, HashMap(), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        requestQueue!!.add(request)
    }

    /**
     * The access token goes in the body, not the URL, and the api key is in the query.
     */
    fun deleteUserByEmail(tag: String?, access_token: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/delete_by_email.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, getDeleteUserByEmailParams(access_token), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Only agency_id is added conditionally; local_agency_id and tracking_id are not sent.
     */
    private fun getDeleteUserByEmailParams(access_token: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        params["access_token"] = access_token
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        return params
    }

    /**
     * Posts step "2" with the OTP and hidemobile to delete_by_mobile.aspx, in the same step shape
     * as the forgot-by-mobile flow.
     */
    fun deleteUserByMobile(tag: String?, access_token: String, otp: String, lastDigits: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/delete_by_mobile.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, getDeleteUserByMobileParams(access_token, otp, lastDigits), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Unlike the email and plain delete builders, this one also sends local_agency_id and
     * tracking_id, but no device_id.
     */
    private fun getDeleteUserByMobileParams(access_token: String?, otp: String?, lastDigits: String?): Map<String, String?> {
        val params = HashMap<String, String?>()

        params["access_token"] = access_token
        params["step"] = "2"
        params["otp"] = otp
        params["hidemobile"] = lastDigits
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }

        if (!TextUtils.isEmpty(this.clientAgencyId)) {
            params["local_agency_id"] = this.clientAgencyId
        }
        params["tracking_id"] = splayPreferenceHelper!!.googleAdvertising

        return params
    }

    /**
     * Same body shape as deleteUserByEmail, posted to delete.aspx.
     */
    fun deleteUser(tag: String?, access_token: String, success: Response.Listener<JSONObject>, error: Response.ErrorListener?) {
        val endpoint = String.format("%1\$s/accountapiv4/server/delete.aspx?api_key=%2\$s", this.apiDomain, this.apiKey)
        val request = SplayJsonRequest(Request.Method.POST, endpoint, getDeleteUserParams(access_token), success, error)
        request.setRetryPolicy(DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1f))
        request.setTag(tag)
        request.setShouldCache(false)
        requestQueue!!.add(request)
    }

    /**
     * Builds the same keys as getDeleteUserByEmailParams.
     */
    private fun getDeleteUserParams(access_token: String?): Map<String, String?> {
        val params = HashMap<String, String?>()
        if (!TextUtils.isEmpty(this.splayAgencyId)) {
            params["agency_id"] = this.splayAgencyId
        }
        params["access_token"] = access_token
        params["device_id"] = Utils.getDeviceId(context)
        params["device_os"] = "android"
        return params
    }

    /**
     * Callback used by apiDomainTask; it is invoked only with a non-empty domain.
     */
    private interface ApiDomainInterface {
        fun callback(defaultApiDomain: String?)
    }

    /**
     * Cancels only requests whose tag equals the given tag. Calls that never set a tag cannot be
     * cancelled here: checkDevice, logout, getInAppProduct, uploadImage, remote configuration,
     * logging, and the content and ranking requests. Volley rejects a null tag with
     * IllegalArgumentException.
     */
    fun cancelRequests(tag: Any?) {
        // When init has never set up a queue, nothing is cancelled and no exception is raised.
        if (requestQueue != null) {
            requestQueue!!.cancelAll(tag)
        }
    }

    /**
     * Holds the process-wide singleton and the queue that every instance shares.
     */
    companion object {
        private val TAG = SplayNetworkHelper::class.java.simpleName
        private var defaultInstance: SplayNetworkHelper? = null
        const val maxAttempt = 10

        /**
         * Written by init and by loginGoogle. The protected setter keeps other classes from
         * replacing it while still letting them read it.
         */
        var requestQueue: RequestQueue? = null
            protected set

        /**
         * Double-checked creation: the lock is taken only while no instance exists. The returned
         * instance is not initialised; init still has to be called on it.
         */
        fun getInstance(): SplayNetworkHelper? {
            if (defaultInstance == null) {
                synchronized(SplayNetworkHelper::class.java) {
                    if (defaultInstance == null) {
                        defaultInstance = SplayNetworkHelper()
                    }
                }
            }
            return defaultInstance
        }
    }
}
