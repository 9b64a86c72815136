/*
 * Fetches the device advertising id on a background thread and stores it through the SDK
 * preference helper, then asks Firebase Installations for the installation id and stores that as
 * well. The Firebase request starts only after an advertising id was read, so a failed lookup
 * leaves both stored values untouched. SplayGameSDK.appContext, defaultInstance and its
 * preferenceHelper must be set before the task runs.
 */
package com.valraren.gamesdk.core

import android.os.AsyncTask
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import java.io.IOException

internal class AdvertIdTask : AsyncTask<Void, Void, String>() {
    override fun doInBackground(vararg params: Void?): String {
        // Stays null when Play Services is missing, needs repair or the lookup hits an I/O error;
        // each of these cases is only printed.
        var adInfo: AdvertisingIdClient.Info? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplayGameSDK.appContext!!)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var advertId = ""
        // A null adInfo or id makes the !! throw, and the catch below turns that into an empty
        // result with nothing stored.
        try {
            advertId = adInfo!!.id!!
            Log.i(SplayGameSDK.TAG, "advertId = $advertId")
            SplayGameSDK.defaultInstance!!.preferenceHelper!!.googleAdvertising = advertId
            FirebaseInstallations.getInstance().id.addOnCompleteListener { task ->
                onInstallationIdComplete(task)
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return advertId
    }

    override fun onPostExecute(adsId: String) {
    }

    companion object {
        // Stores the Firebase installation id, or an empty string when it could not be fetched
        private fun onInstallationIdComplete(task: Task<String>) {
            if (task.isSuccessful) {
                Log.i("Installations", "Installation ID: ${task.result}")
                SplayGameSDK.defaultInstance!!.preferenceHelper!!.instanceId = task.result.toString()
            } else {
                Log.e("Installations", "Unable to get Installation ID")
                SplayGameSDK.defaultInstance!!.preferenceHelper!!.instanceId = ""
            }
        }
    }
}
