/*
 * A Firebase messaging service that, each time a new push token is issued, logs it and passes it
 * to AppsFlyer as the uninstall-tracking token.
 */
package com.valraren.gamesdk.utils

import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService

class MyNewFirebaseManager : FirebaseMessagingService() {
    public override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "onNewToken = $token")
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token)
    }

    companion object {
        private val TAG = MyNewFirebaseManager::class.java.simpleName
    }
}
