/*
 * Receives the profile from the Facebook Graph "me" request that LoginFragment starts after a
 * Facebook login. It passes the profile fields to the fragment's nwHelper.loginFacebook, with the
 * fragment's onLoginFBSuccess and onLoginError listeners handling the server's answer.
 */
package com.valraren.gamesdk.fragmentsimport

import android.widget.Toast
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R
import org.json.JSONObject

internal class FacebookMeRequestCallback(private val fragment: LoginFragment) :
    GraphRequest.GraphJSONObjectCallback {
    override fun onCompleted(user: JSONObject?, response: GraphResponse?) {
        try {
            // A null user also ends in the network-error toast, for example when the Graph request
            // failed. Missing profile fields reach loginFacebook as empty strings, because
            // optString returns "" for absent keys.
            if (Utils.isNetworkAvailable(fragment.activity) && null != user) {
                fragment.nwHelper.loginFacebook(
                    fragment.TAG,
                    user.optString("id"), user.optString("email"),
                    user.optString("name"), user.optString("name"), user.optString("gender"),
                    user.optString("token_for_business"),
                    fragment.onLoginFBSuccess(),
                    fragment.onLoginError("api_facebook_login")
                )
            } else {
                Toast.makeText(
                    fragment.mContext,
                    fragment.getString(R.string.network_error_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
