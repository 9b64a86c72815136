package com.valraren.gamesdk.utils

import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService

class MyNewFirebaseManager : FirebaseMessagingService() {
    /**
     * Called when FCM issues or rotates this device's token.
     */
    public override fun onNewToken(s: String) {
        super.onNewToken(s)
        Log.i(TAG, "onNewToken = $s")
        // Forwards every new token, so AppsFlyer uninstall tracking follows rotations.
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, s)
    }

    companion object {
        private val TAG = MyNewFirebaseManager::class.java.simpleName
    }
}
