/*
 * Runs the first step of password recovery. The user types a username, the form checks that it is
 * not empty, and the fragment then asks the server for that account's details. onCreateView stores
 * the username field and its label layout, which initActions then needs to build the validating
 * Form. A tap on next must pass a one-second double-tap guard, validation and a network check
 * before the request is sent. On a good reply, the container shows either a screen for accounts
 * with no contact details or the next recovery step, which gets the parsed user.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.splay.R
import org.json.JSONObject

class ForgotPassFragment : BaseFragment(), View.OnClickListener {

    /**
     * Stays null until initActions runs, and onClick dereferences it, so initActions must run
     * before the next button can be handled.
     */
    private var form: Form? = null

    private var editUserName: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_forgot_pw, container, false)

        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)

        editUserName = mParent!!.findViewById(R.id.edt_username)
        inputLayoutUsername = mParent!!.findViewById(R.id.username_float_label)

        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "forgot_password")
    }

    override fun initActions() {
        form = Form()
        // The empty check is attached to the label layout, not to the edit text, so
        // inputLayoutUsername must already be set by onCreateView.
        val usernameValid = AppCompatValidate(inputLayoutUsername!!)
        usernameValid.addValidator(NotEmptyValidator(mContext))
        this.form!!.addValidates(usernameValid)

        setTitle(getString(R.string.lbl_title_forgot_pass))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Closing returns RESULT_OK to the caller and finishes the whole host activity,
                // not just this fragment.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }
            R.id.btn_next -> {
                // Example: an accepted tap at 5000 ms followed by one at 5600 ms gives 600 < 1000,
                // so the second is ignored. mLastClickTime moves only when a tap is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                if (form!!.validate()) {
                    // Loading is shown before the network check, so the offline branch must hide
                    // it again.
                    showLoading("", true)
                    if (Utils.isNetworkAvailable(activity)) {
                        // The raw text of the username field is sent. The success listener below
                        // decides where to navigate, and failures go to the error listener tagged
                        // api_user_info.
                        nwHelper.checkUserInfo(
                            TAG,
                            editUserName!!.text.toString(),
                            onCheckInfoSuccess(),
                            onError("api_user_info", mContext.getString(R.string.maintain_error_message)))
                    } else {
                        hideLoading()
                        Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
    }

    private fun onCheckInfoSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "response.toString() = $response")
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val code = response.optInt("error_code")
                // optBoolean returns false and optInt returns 0 for missing keys, so a reply
                // without status takes the account-not-found branch.
                if (status && code == 0) {
                    AnalyticsHelper.sendEvent("api_user_info", "success", "success")
                    val user = SplayUserInfo.deserialize(response)!!

                    if (user != null && !TextUtils.isEmpty(user.userName)) {
                        // An account with neither mobile nor email cannot continue recovery, so it
                        // is sent to the missing-info screen under the same forgot_pw_local tag.
                        if (TextUtils.isEmpty(user.mobile) && TextUtils.isEmpty(user.email)) {
                            val missingInfoAccountFragment = MissingInfoAccountFragment()
                            val transaction = requireFragmentManager().beginTransaction()
                            transaction.replace(R.id.container, missingInfoAccountFragment, "forgot_pw_local")
                            transaction.addToBackStack(null)
                            transaction.commit()

                            AnalyticsHelper.sendEvent("api_user_info", "error", "Tài khoản chưa liên kết thông tin")
                            return@Listener
                        }

                        // If a fragment with this tag is already present, for example from an
                        // earlier reply, the next step is not pushed again.
                        if (requireFragmentManager().findFragmentByTag("forgot_pw_local") == null) {
                            val transaction = requireFragmentManager().beginTransaction()
                            val forgotPW = ForgotPassS1Fragment()
                            transaction.replace(R.id.container, forgotPW, "forgot_pw_local")
                            transaction.addToBackStack(null)
                            val bundle = Bundle()
                            bundle.putParcelable("com.valraren.gamesdk.user", user)
                            forgotPW.arguments = bundle
                            transaction.commit()
                        }
                    }
                } else {
                    AnalyticsHelper.sendEvent("api_user_info", "error", "Không tồn tại user")
                    Toast.makeText(mContext, mContext.getString(R.string.account_not_exist), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_user_info", "error", "error")
                e.printStackTrace()
            }
        }
    }
}
