/*
 * Shows suggested usernames after a requested username turns out to be taken, and lets the user
 * pick one and finish signing up. onCreateView wires the views and then processArguments fills the
 * radio group from a JSON list in the arguments; checking a radio button copies its text into the
 * username field. The register button runs the Form built in initActions and then either registers
 * a new account or binds the current guest user, depending on isUpdateFastLogin. Both success
 * paths store the session and move on to RegisterSuccessFragment. The guest button instead logs in
 * as guest, broadcasts the session and finishes the host activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.NotEqualValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.validator.validatorimport.SimplePasswordValidator
import com.valraren.gamesdk.widgets.ActionTextInputEditText
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.gamesdk.widgets.EditTextActionListener
import com.valraren.splay.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */

class DuplicateUsernameFragment : BaseFragment(), View.OnClickListener {
    var floatInputLayoutUsername: TextInputLayout? = null
    var editUsername: ActionTextInputEditText? = null
    var radioGroup: RadioGroup? = null

    private var btnQuickLogin: Button? = null
    private var btnClose: ImageButton? = null

    private var form: Form? = null
    /**
     * Starts as the username from the arguments and is overwritten with the field's text on each
     * validated register tap. The refresh action sends whichever value it holds at that moment.
     */
    var username = ""
    /**
     * Comes only from the arguments and is never edited here. It is sent with every register and
     * bind call and forwarded to RegisterSuccessFragment.
     */
    var password = ""

    private var args: Bundle? = null

    /**
     * True sends a validated register tap to bindAccount for the current guest user id; false
     * sends it to registerByUsername.
     */
    private var isUpdateFastLogin = false

    /**
     * processArguments runs last because it adds radio buttons to radioGroup, which must already
     * be looked up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_duplicate_username, container, false)
        editUsername = mParent!!.findViewById(R.id.edt_username)
        floatInputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)
        radioGroup = mParent!!.findViewById(R.id.radio_group_username)
        val btnRegister = mParent!!.findViewById<Button>(R.id.btn_register)
        btnQuickLogin = mParent!!.findViewById(R.id.btn_guest_login)
        btnClose = mParent!!.findViewById(R.id.btn_close)

        btnRegister.setOnClickListener(this)
        btnQuickLogin!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        editUsername!!.setActionIconId(R.drawable.ic_refresh_blue)
        editUsername!!.setListener(object : EditTextActionListener {
            override fun onActionClick(v: View?) {
                if (Utils.isNetworkAvailable(activity)) {
                    Log.i(TAG, "onActionClick")
                    // Re-submits the stored username and password and routes the reply to
                    // onGetSuggestionSuccess, which replaces the radio buttons when the name is
                    // still reported as taken. No loading indicator is shown here, but the
                    // callback hides it anyway.
                    nwHelper.registerByUsername(TAG, username, password, onGetSuggestionSuccess(), onError("api_register_account", mContext.getString(R.string.maintain_error_message)))
                    Log.i(TAG, "onActionClick - username = $username")
                } else {
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                }
            }
        })
        radioGroup!!.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Buttons added in code carry no layout id; RadioGroup assigns a generated id to
                // such children when they are added, which is why the checked id can be found
                // again under mParent.
                val checkedButton: RadioButton = mParent!!.findViewById(checkedId)
                editUsername!!.setText(checkedButton.text)
            }
        })
        processArguments()
        return mParent
    }

    /**
     * Each key is read only if present, so a missing key leaves the field's default ("" or false).
     * A key that is present but holds null fails at the non-null assertion.
     */
    private fun processArguments() {
        if (this.getArguments() != null) {
            args = this.getArguments()
            if (args!!.containsKey(Constants.SPLAY_USER_PW)) {
                password = args!!.getString(Constants.SPLAY_USER_PW)!!
            }
            if (args!!.containsKey(Constants.SPLAY_USER_NAME_LIST)) {
                val usernameList = args!!.getString(Constants.SPLAY_USER_NAME_LIST)!!
                try {
                    // The list is a JSON array of objects, e.g.
                    // [{"UserName":"abc1"},{"UserName":"abc2"}] gives two radio buttons labelled
                    // abc1 and abc2. An object without UserName yields a button with empty text
                    // because optString returns "".
                    val array = JSONArray(usernameList)
                    if (array.length() > 0) {
                        for (i in 0 until array.length()) {
                            val item: JSONObject = array.getJSONObject(i)
                            val button = RadioButton(mContext)
                            button.text = item.optString("UserName")
                            radioGroup!!.addView(button)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            if (args!!.containsKey(Constants.SPLAY_USER_NAME)) {
                username = args!!.getString(Constants.SPLAY_USER_NAME)!!
            }
            if (args!!.containsKey(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)) {
                isUpdateFastLogin = args!!.getBoolean(Constants.SPLAY_VIEW_GUEST_LOGIN_PROFILE)
            }
        }
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(activity, "duplicate_username")
        AnalyticsHelper.logCustomEvent(mContext, "vtc_complete_suggest_name")
    }

    /**
     * The validators are added in this order, and each one reports its own message string.
     */
    override fun initActions() {
        form = Form()
        val usernameValid = AppCompatValidate(floatInputLayoutUsername!!)
        usernameValid.addValidator(NotEmptyValidator(mContext))
        val userNameRegex = RegExpValidator(mContext, R.string.validator_user_name_string_length)
        // Allows only 4 to 30 ASCII letters or digits, e.g. "abc" (3 characters) or "ab_c1" fails
        // and "abc1" passes.
        userNameRegex.setPattern("^[A-Za-z0-9]{4,30}$")
        usernameValid.addValidator(userNameRegex)
        val userNameOnlyNumberRegex = RegExpValidator(mContext, R.string.validator_user_name_only_number)
        // The negative lookahead rejects a value made only of digits, e.g. "123456" fails while
        // "abc123" passes.
        userNameOnlyNumberRegex.setPattern("(?!^\\d+$)^.+$")
        usernameValid.addValidator(userNameOnlyNumberRegex)
        // Receives the password string held when this runs. Later reassignment of the password
        // field does not change what this validator compares against.
        val notEqualValidator = NotEqualValidator(mContext, password, R.string.validator_username_different_from_pass)
        usernameValid.addValidator(notEqualValidator)
        val simpleUsername = SimplePasswordValidator(mContext, R.string.validator_simple_user)
        usernameValid.addValidator(simpleUsername)
        form!!.addValidates(usernameValid)
        setTitle(getString(R.string.title_signup))
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_register) {
            // mLastClickTime is shared by the register and guest buttons, so any second tap within
            // 1000 ms of the last accepted tap is dropped. For example, a tap 400 ms after the
            // previous one does nothing.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            // When validation fails, no loading indicator is shown and no request is sent.
            if (form!!.validate()) {
                showLoading("", true)
                username = editUsername!!.text.toString()
                if (!isUpdateFastLogin) {
                    if (Utils.isNetworkAvailable(activity)) {
                        // The trim drops leading and trailing characters at or below a space, e.g.
                        // " abc1 " becomes "abc1". The stored username field keeps the untrimmed
                        // text.
                        nwHelper.registerByUsername(TAG, username.trim { it <= ' ' }, password, onRegisterSuccess(), onError("api_register_account", mContext.getString(R.string.maintain_error_message)))
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (Utils.isNetworkAvailable(activity)) {
                        // Links the guest account identified by preferenceHelper.userId to the
                        // typed username and the stored password. Replies are handled by
                        // onBindAccountSuccess.
                        nwHelper.bindAccount(TAG, preferenceHelper!!.userId, username, password, "", onBindAccountSuccess(), onError("api_register_guest_login", mContext.getString(R.string.maintain_error_message)))
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } else if (id == R.id.btn_guest_login) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            showLoading("", true)
            if (Utils.isNetworkAvailable(activity)) {
                nwHelper.guestLogin(TAG, onLoginSuccess(), onLoginError())
            } else {
                hideLoading()
                Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
            }
        } else if (id == R.id.btn_close) {
            AnalyticsHelper.logCustomEvent(mContext, "vtc_suggest_cancel")
            // Closing still reports RESULT_OK to the caller before the activity finishes.
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
    }

    /**
     * Success requires status true and error_code 0. A missing status or error_code throws
     * JSONException, which is only logged to analytics, with the loading indicator already hidden.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                // optInt gives 0 when first_login is absent, so registration analytics are skipped
                // rather than failing.
                val firstLogin = response.optInt("first_login")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                    val session = SplaySession.deserialize(response)
                    // The session is stored before navigating, so RegisterSuccessFragment and
                    // later screens see the new login.
                    preferenceHelper!!.setSession(session!!)
                    if (firstLogin == 1) {
                        AnalyticsHelper.logCompletedRegistrationEvent("splay_account", firstLogin)
                        AnalyticsHelper.setUserProperties("splay_account", session.userId)
                    }
                    showRegisterSuccess(session)
                } else {
                    val message = response.optString("message")
                    // The standardized text is used only for the analytics label. The dialog shows
                    // the raw server message.
                    val stdMessage = Utils.standardizeLog(message)
                    AnalyticsHelper.sendEvent("api_register_account", "error", stdMessage!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            } catch (e: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }

    /**
     * Only used by the refresh action on the username field.
     */
    fun onGetSuggestionSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, response.toString())
            hideLoading()
            try {
                val errorCode = response.getInt("error_code")
                // -30: the username is taken and "data" holds suggested alternatives
                if (errorCode == Constants.ERROR_CODE_DUPLICATED_ACCOUNT) {
                    // Asserts that data exists whenever the duplicate code arrives. A missing data
                    // array throws a NullPointerException, which the JSONException handlers below
                    // do not catch.
                    val array = response.optJSONArray("data")!!
                    AnalyticsHelper.sendEvent("api_register_account", "success", "success")
                    try {
                        // An empty array keeps the current buttons. Only a non-empty array clears
                        // and rebuilds the group, so the old choices are replaced in one step.
                        if (array.length() > 0) {
                            radioGroup!!.removeAllViews()
                            for (i in 0 until array.length()) {
                                val item: JSONObject = array.getJSONObject(i)
                                val button = RadioButton(mContext)
                                button.text = item.optString("UserName")
                                Log.i(TAG, "item = ${item.optString("UserName")}")
                                radioGroup!!.addView(button)
                            }
                        }
                    } catch (e: JSONException) {
                        AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                        e.printStackTrace()
                    }
                } else {
                    val message = response.optString("message")
                    Log.i(TAG, "message = $message")
                    val stdMessage = Utils.standardizeLog(message)
                    AnalyticsHelper.sendEvent("api_register_account", "error", stdMessage!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            } catch (e: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }

    /**
     * Replaces the view in R.id.container and adds the change to the back stack, so Back returns
     * to this screen. The username passed on is the field as last set by a register tap, not the
     * trimmed value sent to the server.
     */
    fun showRegisterSuccess(user: SplaySession?) {
        val registerSuccessFragment: Fragment = RegisterSuccessFragment()
        val transaction: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
        val bundle = Bundle()
        bundle.putString(Constants.SPLAY_USER_NAME, username)
        bundle.putString(Constants.SPLAY_USER_PW, password)
        // Uses the same parcel key as the login broadcast in onLoginSuccess.
        bundle.putParcelable("com.valraren.gamesdk.user", user)
        registerSuccessFragment.arguments = bundle
        transaction.replace(R.id.container, registerSuccessFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun onLoginSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                // Unlike onRegisterSuccess, first_login is read with getInt, so a reply without it
                // goes to the JSONException handler and no session is stored.
                val firstLogin = response.getInt("first_login")
                // Runs before status is checked, so any reply that parses this far also logs out
                // of the Facebook SDK, including error replies.
                LoginManager.getInstance().logOut()
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                    val session = SplaySession.deserialize(response)!!
                    // This check is always true after the non-null assertion on the line above. A
                    // null from deserialize throws there instead.
                    if (session != null) {
                        preferenceHelper!!.setSession(session)
                        if (firstLogin == 1) {
                            AnalyticsHelper.logCompletedRegistrationEvent("guest_account", firstLogin)
                            AnalyticsHelper.setUserProperties("guest_account", session.userId)
                        }

                        //Send broadcast login Success
                        val broadcast = Intent("com.splay.login.success")
                        val b = Bundle()
                        b.putParcelable("com.valraren.gamesdk.user", session)
                        broadcast.putExtras(b)
                        // Other components learn about the new session only through this local
                        // broadcast. The parcel key matches the one used by showRegisterSuccess.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcast)
                        Utils.showWelcomeMessage(mContext, session.userName)
                        // mContext is assumed to be the host Activity. Finishing is skipped when
                        // that activity is already finishing, so the result is not set twice.
                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            requireActivity().setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else {
                    val message = response.optString("message")
                    val stdMessage = Utils.standardizeLog(message)
                    AnalyticsHelper.sendEvent("api_register_guest_login", "error", stdMessage!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            } catch (e: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles transport-level failures only. Server replies with error codes go through
     * onLoginSuccess.
     */
    private fun onLoginError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            // The analytics label is the standardized cause message when one exists, otherwise the
            // fixed "connection_error".
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                val stdMessage = Utils.standardizeLog(error.cause!!.message)
                AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error", stdMessage!!)
            } else {
                AnalyticsHelper.sendEvent("api_register_guest_login", "connection_error", "connection_error")
            }
            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same success rule as onRegisterSuccess (status true and error_code 0), but no first-login
     * analytics are sent. The new session replaces the stored guest session before moving to
     * RegisterSuccessFragment.
     */
    private fun onBindAccountSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_guest_login", "success", "success")
                    val session = SplaySession.deserialize(response)
                    preferenceHelper!!.setSession(session!!)
                    showRegisterSuccess(session)
                } else {
                    val message = response.optString("message")
                    val stdMessage = Utils.standardizeLog(message)
                    AnalyticsHelper.sendEvent("api_register_guest_login", "error", stdMessage!!)
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.title_register_err), message,
                            DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })
                }
            } catch (e: JSONException) {
                AnalyticsHelper.sendEvent("api_register_account", "error", "json_exception")
                e.printStackTrace()
            }
        }
    }
}
