package com.valraren.gamesdk.helper

import android.content.Context
import android.content.SharedPreferences
import com.valraren.gamesdk.core.SplaySecuredPrefs
import com.valraren.gamesdk.models.SplaySession

/**
 * Process-wide wrapper over SplaySecuredPrefs, reached through getInstance. One editor is kept for
 * the object's life, and every setter commits right away, so a value is on disk when the setter
 * returns. Keys are the stored names; renaming one leaves values saved under the old name
 * unreadable.
 */
class SplayPrefHelper {
    private lateinit var preferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    /**
     * Safe to call more than once: each field is set only the first time. The editor must come
     * after preferences because it is taken from it. A helper built directly, without init, throws
     * UninitializedPropertyAccessException from any method except getGoogleAdvertising.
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

    /**
     * All the session fields and the login flag go into a single commit, so they are saved
     * together. Email and mobile are not written here and keep whatever value they had before.
     */
    @Synchronized
    fun setSession(session: SplaySession) {
        editor.putString("com.valraren.gamesdk.pref.accesstoken", session.accessToken)
        editor.putString("com.valraren.gamesdk.pref.refreshtoken", session.refreshToken)
        editor.putString("com.valraren.gamesdk.pref.expire", session.expireDate)
        editor.putString("com.valraren.gamesdk.pref.userid", session.userId)
        editor.putString("com.valraren.gamesdk.pref.username", session.userName)
        editor.putInt("com.valraren.gamesdk.pref.accountype", session.accountType)
        editor.putBoolean("com.valraren.gamesdk.pref.login", true)
        // commit is synchronous and its boolean result is ignored, so a failed write goes
        // unreported.
        editor.commit()
    }

    /**
     * Writes empty strings instead of removing the keys, so the string getters return "", the same
     * as for a key that was never set. The account type goes back to -1, matching the default in
     * getAccountType. Agency id, device id, API keys, role and server data are left as they are.
     */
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
     * Every accessor locks this instance. Because the one editor is shared, the lock keeps one
     * thread's puts from being committed in another thread's batch.
     */
    @Synchronized
    fun getAgencyId(): String? {
        val agencyId = preferences.getString("com.valraren.gamesdk.agencyId", "")
        return agencyId
    }

    @Synchronized
    fun setAgencyId(agencyId: String?) {
        editor.putString("com.valraren.gamesdk.agencyId", agencyId)
        editor.commit()
    }

    @Synchronized
    fun getEmail(): String? {
        val email = preferences.getString("com.valraren.gamesdk.pref.email", "")
        return email
    }

    @Synchronized
    fun setEmail(email: String?) {
        editor.putString("com.valraren.gamesdk.pref.email", email)
        editor.commit()
    }

    /**
     * toString turns the nullable result from getString into a non-null String. A missing key
     * gives "".
     */
    @Synchronized
    fun getUserId(): String {
        val userID = preferences.getString("com.valraren.gamesdk.pref.userid", "")
        return userID.toString()
    }

    @Synchronized
    fun getUserName(): String? {
        val userName = preferences.getString("com.valraren.gamesdk.pref.username", "")
        return userName
    }

    @Synchronized
    fun setUserName(name: String?) {
        editor.putString("com.valraren.gamesdk.pref.username", name)
        editor.commit()
    }

    @Synchronized
    fun getLogin_method(): String? {
        val login_method = preferences.getString("com.valraren.gamesdk.pref.login_method", "")
        return login_method
    }

    @Synchronized
    fun setLogin_method(login_method: String?) {
        editor.putString("com.valraren.gamesdk.pref.login_method", login_method)
        editor.commit()
    }

    @Synchronized
    fun getOnesignal_key(): String? {
        val onesignal_key = preferences.getString("com.valraren.gamesdk.pref.onesignal_key", "")
        return onesignal_key
    }

    @Synchronized
    fun setOnesignal_key(onesignal_key: String?) {
        editor.putString("com.valraren.gamesdk.pref.onesignal_key", onesignal_key)
        editor.commit()
    }

    @Synchronized
    fun getMobile(): String? {
        val mobile = preferences.getString("com.valraren.gamesdk.pref.mobile", "")
        return mobile
    }

    @Synchronized
    fun setMobile(mobile: String?) {
        editor.putString("com.valraren.gamesdk.pref.mobile", mobile)
        editor.commit()
    }

    @Synchronized
    fun getDeviceId(): String? {
        val did = preferences.getString("com.valraren.gamesdk.did", "")
        return did
    }

    @Synchronized
    fun setDeviceId(did: String?) {
        editor.putString("com.valraren.gamesdk.did", did)
        editor.commit()
    }

    @Synchronized
    fun isEnableLogging(): Boolean {
        val isenable = preferences.getBoolean("com.valraren.gamesdk.pref.enablelog", false)
        return isenable
    }

    @Synchronized
    fun setEnableLogging(isEnableLogging: Boolean) {
        editor.putBoolean("com.valraren.gamesdk.pref.enablelog", isEnableLogging)
        editor.commit()
    }

    @Synchronized
    fun getApiKey(): String? {
        val apiKey = preferences.getString("com.valraren.gamesdk.pref.apikey", "")
        return apiKey
    }

    @Synchronized
    fun setApiKey(apiKey: String?) {
        editor.putString("com.valraren.gamesdk.pref.apikey", apiKey)
        editor.commit()
    }

    @Synchronized
    fun getServerID(): String? {
        val serverID = preferences.getString("com.valraren.gamesdk.pref.serverID", "")
        return serverID
    }

    @Synchronized
    fun setServerID(serverID: String?) {
        editor.putString("com.valraren.gamesdk.pref.serverID", serverID)
        editor.commit()
    }

    @Synchronized
    fun getRoleID(): String? {
        val roleID = preferences.getString("com.valraren.gamesdk.pref.roleID", "")
        return roleID
    }

    @Synchronized
    fun setRoleID(roleID: String?) {
        editor.putString("com.valraren.gamesdk.pref.roleID", roleID)
        editor.commit()
    }

    @Synchronized
    fun getRoleName(): String? {
        val roleName = preferences.getString("com.valraren.gamesdk.pref.roleName", "")
        return roleName
    }

    @Synchronized
    fun setRoleName(roleName: String?) {
        editor.putString("com.valraren.gamesdk.pref.roleName", roleName)
        editor.commit()
    }

    @Synchronized
    fun getPrivacy_url_vi(): String? {
        val privacy_url_vi = preferences.getString("com.valraren.gamesdk.pref.privacy_url_vi", "")
        return privacy_url_vi
    }

    @Synchronized
    fun setPrivacy_url_vi(privacy_url_vi: String?) {
        editor.putString("com.valraren.gamesdk.pref.privacy_url_vi", privacy_url_vi)
        editor.commit()
    }

    @Synchronized
    fun getPrivacy_url_en(): String? {
        val privacy_url_en = preferences.getString("com.valraren.gamesdk.pref.privacy_url_en", "")
        return privacy_url_en
    }

    @Synchronized
    fun setPrivacy_url_en(privacy_url_en: String?) {
        editor.putString("com.valraren.gamesdk.pref.privacy_url_en", privacy_url_en)
        editor.commit()
    }

    @Synchronized
    fun getTos_url_vi(): String? {
        val tos_url_vi = preferences.getString("com.valraren.gamesdk.pref.tos_url_vi", "")
        return tos_url_vi
    }

    @Synchronized
    fun setTos_url_vi(tos_url_vi: String?) {
        editor.putString("com.valraren.gamesdk.pref.tos_url_vi", tos_url_vi)
        editor.commit()
    }

    @Synchronized
    fun getTos_url_en(): String? {
        val tos_url_en = preferences.getString("com.valraren.gamesdk.pref.tos_url_en", "")
        return tos_url_en
    }

    @Synchronized
    fun setTos_url_en(tos_url_en: String?) {
        editor.putString("com.valraren.gamesdk.pref.tos_url_en", tos_url_en)
        editor.commit()
    }

    @Synchronized
    fun getSandboxApiKey(): String? {
        val sandboxApiKey = preferences.getString("com.valraren.gamesdk.pref.sb_apikey", "")
        return sandboxApiKey
    }

    @Synchronized
    fun setSandboxApiKey(sandboxApiKey: String?) {
        editor.putString("com.valraren.gamesdk.pref.sb_apikey", sandboxApiKey)
        editor.commit()
    }

    /**
     * Same non-null conversion as getUserId. After clear this returns "".
     */
    @Synchronized
    fun getAccessToken(): String {
        val token = preferences.getString("com.valraren.gamesdk.pref.accesstoken", "")
        return token.toString()
    }

    /**
     * -1 is returned both when no session was ever saved and after clear.
     */
    @Synchronized
    fun getAccountType(): Int {
        return preferences.getInt("com.valraren.gamesdk.pref.accountype", -1)
    }

    @Synchronized
    fun setPartnerInfo(info: String?) {
        editor.putString("com.valraren.gamesdk.payment.info", info)
        editor.commit()
    }

    @Synchronized
    fun setAutoLogin(isAutoLogin: Boolean) {
        editor.putBoolean("com.valraren.gamesdk.pref.auto.login", isAutoLogin)
        editor.commit()
    }

    @Synchronized
    fun getReferrer(): String? {
        val referrer = preferences.getString("com.valraren.gamesdk.referrer", "")
        return referrer
    }

    @Synchronized
    fun setReferrer(referrer: String?) {
        editor.putString("com.valraren.gamesdk.referrer", referrer)
        editor.commit()
    }

    @Synchronized
    fun getAnnouncement(): String? {
        val login_method = preferences.getString("com.valraren.gamesdk.announcement", "")
        return login_method
    }

    @Synchronized
    fun setAnnouncement(announcement: String?) {
        editor.putString("com.valraren.gamesdk.announcement", announcement)
        editor.commit()
    }

    /**
     * This is the only getter that checks for initialization. It returns "" instead of throwing
     * when init has not run, but the matching setter has no such check.
     */
    @Synchronized
    fun getGoogleAdvertising(): String? {
        return if (this::preferences.isInitialized) {
            preferences.getString("helper_google_advertising", "")
        } else {
            ""
        }
    }

    @Synchronized
    fun setGoogleAdvertising(adsId: String?) {
        editor.putString("helper_google_advertising", adsId)
        editor.commit()
    }

    @Synchronized
    fun getFirstOpen(): String? {
        return preferences.getString("first_open", "")
    }

    @Synchronized
    fun setFirstOpen(adsId: String?) {
        editor.putString("first_open", adsId)
        editor.commit()
    }

    @Synchronized
    fun getFirstLogin(): String? {
        return preferences.getString("firstLogin", "")
    }

    @Synchronized
    fun setFirstLogin(firstLogin: String?) {
        editor.putString("firstLogin", firstLogin)
        editor.commit()
    }

    @Synchronized
    fun getAppsFlyerId(): String? {
        return preferences.getString("appsFlyerId", "")
    }

    @Synchronized
    fun setAppsFlyerId(appsFlyerId: String?) {
        editor.putString("appsFlyerId", appsFlyerId)
        editor.commit()
    }

    @Synchronized
    fun getAppFlyerKey(): String? {
        return preferences.getString("appFlyerKey", "")
    }

    @Synchronized
    fun setAppFlyerKey(appsFlyerId: String?) {
        editor.putString("appFlyerKey", appsFlyerId)
        editor.commit()
    }

    @Synchronized
    fun getPackageName(): String? {
        return preferences.getString("packageName", "")
    }

    @Synchronized
    fun setPackageName(packageName: String?) {
        editor.putString("packageName", packageName)
        editor.commit()
    }

    @Synchronized
    fun getClientIp(): String? {
        return preferences.getString("clientIp", "")
    }

    @Synchronized
    fun setClientIp(clientIp: String?) {
        editor.putString("clientIp", clientIp)
        editor.commit()
    }

    @Synchronized
    fun getFacebookApplicationId(): String? {
        return preferences.getString("facebookApplicationId", "")
    }

    @Synchronized
    fun setFacebookApplicationId(clientIp: String?) {
        editor.putString("facebookApplicationId", clientIp)
        editor.commit()
    }

    @Synchronized
    fun getIngameButton(): Boolean {
        return preferences.getBoolean("ingameButton", false)
    }

    @Synchronized
    fun setIngameButton(ingameButton: Boolean) {
        editor.putBoolean("ingameButton", ingameButton)
        editor.commit()
    }

    @Synchronized
    fun getUseGTM(): Boolean {
        return preferences.getBoolean("useGTM", false)
    }

    @Synchronized
    fun setUseGTM(useGTM: Boolean) {
        editor.putBoolean("useGTM", useGTM)
        editor.commit()
    }

    @Synchronized
    fun getGoogleAds(): String? {
        return preferences.getString("googleAds", "")
    }

    @Synchronized
    fun setGoogleAds(googleAds: String?) {
        editor?.putString("googleAds", googleAds)
        editor?.commit()
    }

    /**
     * Long values default to 0 when they were never written.
     */
    @Synchronized
    fun getTimeVisit(): Long {
        return preferences.getLong("timeVisit", 0L)
    }

    @Synchronized
    fun setTimeVisit(referrerUrl: Long) {
        editor.putLong("timeVisit", referrerUrl)
        editor.commit()
    }

    @Synchronized
    fun getServiceId(): Long {
        return preferences.getLong("com.valraren.gamesdk.pref.serviceId", 0L)
    }

    @Synchronized
    fun setServiceId(serviceId: Long) {
        editor.putLong("com.valraren.gamesdk.pref.serviceId", serviceId)
        editor.commit()
    }

    @Synchronized
    fun getInstanceId(): String? {
        return preferences.getString("instanceId", "")
    }

    @Synchronized
    fun setInstanceId(instanceId: String?) {
        editor.putString("instanceId", instanceId)
        editor.commit()
    }

    @Synchronized
    fun getTimeOpenApp(): Long {
        return preferences.getLong("timeOpenApp", 0L)
    }

    @Synchronized
    fun setTimeOpenApp(instanceId: Long) {
        editor.putLong("timeOpenApp", instanceId)
        editor.commit()
    }

    companion object {
        @Volatile
        private var defaultInstance: SplayPrefHelper? = null
        /**
         * The context is used only by the call that creates the instance; later calls ignore it.
         * The return type is nullable, but once the first call completes the result is never null.
         */
        fun getInstance(context: Context?): SplayPrefHelper? {
            if (defaultInstance == null) {
                // The lock is on the class object, not on the instance monitor used by the
                // @Synchronized methods, so creating the instance does not wait on reads or writes
                // in progress.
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
