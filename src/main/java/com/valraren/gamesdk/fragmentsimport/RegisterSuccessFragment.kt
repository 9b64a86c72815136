/*
 * Shows the new account's name and waits for one tap that completes the login. finishLogin stores
 * the session from the arguments, broadcasts it locally, greets the player and finishes the host
 * activity with RESULT_OK. initVariables records the screen view, and initActions sets the title.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.valraren.gamesdk.common.SplayAction
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

/**
 * Last step of registering, of the duplicate-name screen and of binding a guest account: tells
 * the player the account is ready, and its button finishes the login like every other login path.
 */
class RegisterSuccessFragment : BaseFragment() {
    private var session: SplaySession? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_register_success, container, false)
        session = arguments?.getParcelable(Constants.SPLAY_USER_SESSION)
        // An empty name argument falls back to the session's userName; with neither, the name
        // field shows nothing.
        var username = arguments?.getString(Constants.SPLAY_USER_NAME)
        if (TextUtils.isEmpty(username)) {
            username = session?.userName
        }
        mParent!!.findViewById<TextView>(R.id.tv_username).text = username
        mParent!!.findViewById<Button>(R.id.btn_finish).setOnClickListener {
            // One tap only, so the login is not broadcast twice.
            it.isEnabled = false
            finishLogin()
        }
        return mParent
    }

    override fun initVariables() {
        // mContext must be an Activity here, or the cast throws.
        AnalyticsHelper.sendScreenView(mContext as Activity, Constants.SCREEN_REGISTER_SUCCESS)
    }

    override fun initActions() {
        setTitle(getString(R.string.register_success_title))
    }

    /**
     * Saves the session, sends "com.splay.login.success" with it, shows the welcome message and
     * closes the screen with RESULT_OK. Without a session the screen only closes.
     */
    private fun finishLogin() {
        // requireActivity throws if the fragment has already left its activity.
        val activity = requireActivity()
        session?.let {
            // Stored before the broadcast is sent, so the saved session is already in place when
            // receivers run.
            preferenceHelper!!.setSession(it)
            val broadcast = Intent(SplayAction.LOGIN_SUCCESS_ACTION)
            broadcast.putExtra(Constants.SPLAY_USER_SESSION, it)
            LocalBroadcastManager.getInstance(activity).sendBroadcast(broadcast)
            Utils.showWelcomeMessage(activity, it.userName)
        }
        // RESULT_OK is set even without a session, so the caller gets success although no
        // broadcast was sent.
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
