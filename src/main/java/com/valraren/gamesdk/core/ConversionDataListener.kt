/*
 * Receives AppsFlyer install-conversion and app-open attribution callbacks and only writes them to
 * the log, one line per key and value; failures are logged with their message.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.appsflyer.AppsFlyerConversionListener

class ConversionDataListener : AppsFlyerConversionListener{
    override fun onConversionDataSuccess(conversionData: Map<String, Any>?) {
        // map is used only for its side effect, and a null map logs nothing.
        conversionData?.map {
            Log.d(SplayGameSDK.TAG , "onInstallConversionDataLoaded: ${it.key} = ${it.value}")
        }
    }

    override fun onConversionDataFail(errorMessage: String?) {
        Log.d(SplayGameSDK.TAG, "onInstallConversionFailure:  $errorMessage")
    }

    override fun onAppOpenAttribution(conversionData: Map<String, String>?) {
        conversionData?.map {
            Log.d(SplayGameSDK.TAG,"onAppOpen_attribute: ${it.key} = ${it.value}")
        }
    }

    override fun onAttributionFailure(errorMessage: String?) {
        Log.e(SplayGameSDK.TAG, "error onAttributionFailure :  $errorMessage")
    }
}
