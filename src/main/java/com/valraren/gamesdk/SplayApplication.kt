/*
 * Application base class that applies LocaleManager's locale to the base context at attach and
 * again on each configuration change. At creation it reads onesignal_app_id from the manifest
 * meta-data, saves it in SplayPrefHelper, and starts OneSignal only when that id is non-empty.
 */
package com.valraren.gamesdk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.onesignal.OneSignal
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager

open class SplayApplication : MultiDexApplication() {

    private val TAG: String = "SplayApplication";

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "SplayApplication")

        setUpOneSignalAppId();
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the locale so that a system configuration change does not override the app's
        // chosen language.
        LocaleManager.setLocale(this);
        Log.d(TAG, "onConfigurationChanged: " + newConfig.locale.language)
    }

    private fun setUpOneSignalAppId() {
        var onesignal_app_id: String = ""
        try {
            val ai: ApplicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val bundle: Bundle? = ai.metaData
            if (bundle != null) {
                // A missing key yields null, and the !! throws a NullPointerException that the
                // catch below logs, leaving the id empty.
                onesignal_app_id = bundle.getString("onesignal_app_id")!!
                val preferenceHelper = SplayPrefHelper.getInstance(applicationContext)
                preferenceHelper!!.onesignal_key = onesignal_app_id;
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
        Log.i(TAG, "onesignal_app_id = " + onesignal_app_id)
        // An empty id skips OneSignal setup entirely, so the permission prompt is never shown.
        if (!TextUtils.isEmpty(onesignal_app_id)) {
            OneSignal.initWithContext(this)
            OneSignal.setAppId(onesignal_app_id)
            OneSignal.promptForPushNotifications()
        } else {
            Log.e(TAG, "onesignal_app_id not exist")
        }
    }
}
