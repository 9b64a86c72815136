/*
 * Keeps the SDK's login session and a long list of settings and identifiers in one
 * SharedPreferences store, built from SplaySecuredPrefs, behind typed properties. Callers get the
 * single shared object through getInstance, which runs init once. Every other accessor except the
 * googleAdvertising getter needs init to have run first. Each getter reads one key with a fixed
 * default. Each setter puts one value into the shared editor and commits at once, while setSession
 * and clear write several keys in one commit, and all accessors lock on the same instance.
 */
package com.valraren.gamesdk.helper

import android.content.Context
import android.content.SharedPreferences
import com.valraren.gamesdk.core.SplaySecuredPrefs
import com.valraren.gamesdk.models.SplaySession

class SplayPrefHelper {
    /**
     * Assigned once by init and read by every getter; it is the only store this class touches.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    /**
     * Sets each field only while it is still unset, so a second call keeps the first store and its
     * context is ignored. The editor comes from preferences, so preferences must be assigned
     * first. Returning this lets getInstance construct and initialise in one expression.
     */
    fun init(context: Context?): SplayPrefHelper {
        if (!this::preferences.isInitialized) {
            preferences = SplaySecuredPrefs(context)
        }
        if (!this::editor.isInitialized) {
            editor = preferences.edit()
        }
        return this
    }

    @Synchronized
    fun setSession(session: SplaySession) {
        editor.putString("com.valraren.gamesdk.pref.accesstoken", session.accessToken)
        editor.putString("com.valraren.gamesdk.pref.refreshtoken", session.refreshToken)
        editor.putString("com.valraren.gamesdk.pref.expire", session.expireDate)
        editor.putString("com.valraren.gamesdk.pref.userid", session.userId)
        editor.putString("com.valraren.gamesdk.pref.username", session.userName)
        editor.putInt("com.valraren.gamesdk.pref.accountype", session.accountType)
        // login becomes true only here and false only in clear.
        editor.putBoolean("com.valraren.gamesdk.pref.login", true)
        editor.commit()
    }

    @Synchronized
    fun clear() {
        editor.putString("com.valraren.gamesdk.pref.accesstoken", "")
        editor.putString("com.valraren.gamesdk.pref.refreshtoken", "")
        editor.putString("com.valraren.gamesdk.pref.expire", "")
        editor.putString("com.valraren.gamesdk.pref.userid", "")
        editor.putString("com.valraren.gamesdk.pref.username", "")
        editor.putString("com.valraren.gamesdk.pref.email", "")
        editor.putString("com.valraren.gamesdk.pref.mobile", "")
        editor.putInt("com.valraren.gamesdk.pref.accountype", -1)
        editor.putBoolean("com.valraren.gamesdk.pref.login", false)
        editor.commit()
    }

    /**
     * Stored data is found only under these exact key strings, so renaming any key, including the
     * spelling "accountype", leaves its stored value unreadable.
     */
    var agencyId: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.agencyId", "")
    }

    @Synchronized
    set(agencyId) {
        editor.putString("com.valraren.gamesdk.agencyId", agencyId)
        editor.commit()
    }

    var email: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.email", "")
    }

    @Synchronized
    set(email) {
        editor.putString("com.valraren.gamesdk.pref.email", email)
        editor.commit()
    }

    /**
     * Read-only here; the value is written only by setSession and cleared by clear. toString turns
     * the nullable getString result into a non-null String.
     */
    val userId: String
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.userid", "").toString()
    }

    var userName: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.username", "")
    }

    @Synchronized
    set(name) {
        editor.putString("com.valraren.gamesdk.pref.username", name)
        editor.commit()
    }

    var login_method: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.login_method", "")
    }

    @Synchronized
    set(login_method) {
        editor.putString("com.valraren.gamesdk.pref.login_method", login_method)
        editor.commit()
    }

    var onesignal_key: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.onesignal_key", "")
    }

    @Synchronized
    set(onesignal_key) {
        editor.putString("com.valraren.gamesdk.pref.onesignal_key", onesignal_key)
        editor.commit()
    }

    var mobile: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.mobile", "")
    }

    @Synchronized
    set(mobile) {
        editor.putString("com.valraren.gamesdk.pref.mobile", mobile)
        editor.commit()
    }

    /**
     * The key has no .pref segment and clear does not reset it, so the stored id lasts across
     * logouts.
     */
    var deviceId: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.did", "")
    }

    @Synchronized
    set(did) {
        editor.putString("com.valraren.gamesdk.did", did)
        editor.commit()
    }

    /**
     * Defaults to false, so logging stays off until a caller turns it on.
     */
    var isEnableLogging: Boolean
    @Synchronized
    get() {
        return preferences.getBoolean("com.valraren.gamesdk.pref.enablelog", false)
    }

    @Synchronized
    set(isEnableLogging) {
        editor.putBoolean("com.valraren.gamesdk.pref.enablelog", isEnableLogging)
        editor.commit()
    }

    var apiKey: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.apikey", "")
    }

    @Synchronized
    set(apiKey) {
        editor.putString("com.valraren.gamesdk.pref.apikey", apiKey)
        editor.commit()
    }

    var serverID: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.serverID", "")
    }

    @Synchronized
    set(serverID) {
        editor.putString("com.valraren.gamesdk.pref.serverID", serverID)
        editor.commit()
    }

    var roleID: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.roleID", "")
    }

    @Synchronized
    set(roleID) {
        editor.putString("com.valraren.gamesdk.pref.roleID", roleID)
        editor.commit()
    }

    var roleName: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.roleName", "")
    }

    @Synchronized
    set(roleName) {
        editor.putString("com.valraren.gamesdk.pref.roleName", roleName)
        editor.commit()
    }

    var privacy_url_vi: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.privacy_url_vi", "")
    }

    @Synchronized
    set(privacy_url_vi) {
        editor.putString("com.valraren.gamesdk.pref.privacy_url_vi", privacy_url_vi)
        editor.commit()
    }

    var privacy_url_en: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.privacy_url_en", "")
    }

    @Synchronized
    set(privacy_url_en) {
        editor.putString("com.valraren.gamesdk.pref.privacy_url_en", privacy_url_en)
        editor.commit()
    }

    var tos_url_vi: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.tos_url_vi", "")
    }

    @Synchronized
    set(tos_url_vi) {
        editor.putString("com.valraren.gamesdk.pref.tos_url_vi", tos_url_vi)
        editor.commit()
    }

    var tos_url_en: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.tos_url_en", "")
    }

    @Synchronized
    set(tos_url_en) {
        editor.putString("com.valraren.gamesdk.pref.tos_url_en", tos_url_en)
        editor.commit()
    }

    /**
     * Held under its own sb_apikey key, separate from apiKey, so both values can be stored at the
     * same time.
     */
    var sandboxApiKey: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.sb_apikey", "")
    }

    @Synchronized
    set(sandboxApiKey) {
        editor.putString("com.valraren.gamesdk.pref.sb_apikey", sandboxApiKey)
        editor.commit()
    }

    /**
     * Filled only by setSession; before any session, and after clear, it reads as an empty string.
     */
    val accessToken: String
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.pref.accesstoken", "").toString()
    }

    /**
     * -1 is both the default and what clear writes. For example, right after clear this returns
     * -1, the same as on a fresh install.
     */
    val accountType: Int
    @Synchronized
    get() {
        return preferences.getInt("com.valraren.gamesdk.pref.accountype", -1)
    }

    /**
     * Takes a nullable value and commits at once, like the property setters; the key uses a
     * payment prefix instead of pref.
     */
    @Synchronized
    fun setPartnerInfo(info: String?) {
        editor.putString("com.valraren.gamesdk.payment.info", info)
        editor.commit()
    }

    /**
     * Stored under its own auto.login key, which clear does not reset.
     */
    @Synchronized
    fun setAutoLogin(isAutoLogin: Boolean) {
        editor.putBoolean("com.valraren.gamesdk.pref.auto.login", isAutoLogin)
        editor.commit()
    }

    var referrer: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.referrer", "")
    }

    @Synchronized
    set(referrer) {
        editor.putString("com.valraren.gamesdk.referrer", referrer)
        editor.commit()
    }

    var announcement: String?
    @Synchronized
    get() {
        return preferences.getString("com.valraren.gamesdk.announcement", "")
    }

    @Synchronized
    set(announcement) {
        editor.putString("com.valraren.gamesdk.announcement", announcement)
        editor.commit()
    }

    /**
     * Unlike every other getter, this one checks for a missing init and returns an empty string
     * instead of throwing UninitializedPropertyAccessException. Its setter has no such check and
     * still needs init.
     */
    var googleAdvertising: String?
    @Synchronized
    get() {
        return if (this::preferences.isInitialized) {
            preferences.getString("helper_google_advertising", "")
        } else {
            ""
        }
    }

    @Synchronized
    set(googleAdvertising) {
        editor.putString("helper_google_advertising", googleAdvertising)
        editor.commit()
    }

    /**
     * From here on most keys are bare names without the package prefix.
     */
    var firstOpen: String?
    @Synchronized
    get() {
        return preferences.getString("first_open", "")
    }

    @Synchronized
    set(firstOpen) {
        editor.putString("first_open", firstOpen)
        editor.commit()
    }

    var firstLogin: String?
    @Synchronized
    get() {
        return preferences.getString("firstLogin", "")
    }

    @Synchronized
    set(firstLogin) {
        editor.putString("firstLogin", firstLogin)
        editor.commit()
    }

    var appsFlyerId: String?
    @Synchronized
    get() {
        return preferences.getString("appsFlyerId", "")
    }

    @Synchronized
    set(appsFlyerId) {
        editor.putString("appsFlyerId", appsFlyerId)
        editor.commit()
    }

    var appFlyerKey: String?
    @Synchronized
    get() {
        return preferences.getString("appFlyerKey", "")
    }

    @Synchronized
    set(appFlyerKey) {
        editor.putString("appFlyerKey", appFlyerKey)
        editor.commit()
    }

    var packageName: String?
    @Synchronized
    get() {
        return preferences.getString("packageName", "")
    }

    @Synchronized
    set(packageName) {
        editor.putString("packageName", packageName)
        editor.commit()
    }

    var clientIp: String?
    @Synchronized
    get() {
        return preferences.getString("clientIp", "")
    }

    @Synchronized
    set(clientIp) {
        editor.putString("clientIp", clientIp)
        editor.commit()
    }

    var facebookApplicationId: String?
    @Synchronized
    get() {
        return preferences.getString("facebookApplicationId", "")
    }

    @Synchronized
    set(facebookApplicationId) {
        editor.putString("facebookApplicationId", facebookApplicationId)
        editor.commit()
    }

    var ingameButton: Boolean
    @Synchronized
    get() {
        return preferences.getBoolean("ingameButton", false)
    }

    @Synchronized
    set(ingameButton) {
        editor.putBoolean("ingameButton", ingameButton)
        editor.commit()
    }

    var useGTM: Boolean
    @Synchronized
    get() {
        return preferences.getBoolean("useGTM", false)
    }

    @Synchronized
    set(useGTM) {
        editor.putBoolean("useGTM", useGTM)
        editor.commit()
    }

    var googleAds: String?
    @Synchronized
    get() {
        return preferences.getString("googleAds", "")
    }

    @Synchronized
    set(googleAds) {
        editor.putString("googleAds", googleAds)
        editor.commit()
    }

    /**
     * 0L is the default, so 0 means no time has been stored yet.
     */
    var timeVisit: Long
    @Synchronized
    get() {
        return preferences.getLong("timeVisit", 0L)
    }

    @Synchronized
    set(timeVisit) {
        editor.putLong("timeVisit", timeVisit)
        editor.commit()
    }

    /**
     * Uses the prefixed key, unlike the Long values around it; it reads 0 when never set.
     */
    var serviceId: Long
    @Synchronized
    get() {
        return preferences.getLong("com.valraren.gamesdk.pref.serviceId", 0L)
    }

    @Synchronized
    set(serviceId) {
        editor.putLong("com.valraren.gamesdk.pref.serviceId", serviceId)
        editor.commit()
    }

    var instanceId: String?
    @Synchronized
    get() {
        return preferences.getString("instanceId", "")
    }

    @Synchronized
    set(instanceId) {
        editor.putString("instanceId", instanceId)
        editor.commit()
    }

    var timeOpenApp: Long
    @Synchronized
    get() {
        return preferences.getLong("timeOpenApp", 0L)
    }

    @Synchronized
    set(timeOpenApp) {
        editor.putLong("timeOpenApp", timeOpenApp)
        editor.commit()
    }

    /**
     * Holds the one shared instance that callers reach through getInstance.
     */
    companion object {
        @Volatile
        private var defaultInstance: SplayPrefHelper? = null
        fun getInstance(context: Context?): SplayPrefHelper? {
            if (defaultInstance == null) {
                synchronized(SplayPrefHelper::class.java) {
                    if (defaultInstance == null) {
                        defaultInstance = SplayPrefHelper().init(context)
                    }
                }
            }
            return defaultInstance
        }
    }
}
