/*
 * Runs a login form and, when the server accepts the credentials, moves on to
 * RemoveUserStep1Fragment. onCreateView inflates the layout and wires both buttons, and
 * initActions fills in the stored user name. A tap on Next sends the login through nwHelper, and
 * the server reply goes to the listener built by onLoginSuccess. That listener saves the session
 * and swaps in the next fragment, or shows the server's message in a dialog.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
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
import androidx.fragment.app.Fragment
import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R
import org.json.JSONObject

class RemoveUserFragment
    : BaseFragment(), View.OnClickListener {
    private var editUserName: TextInputEditText? = null
    private var editPassword: TextInputEditText? = null
    private var inputLayoutUsername: TextInputLayout? = null
    private var form: Form? = null
    override fun initVariables() {}
    public override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // mParent must be assigned first, because every findViewById below reads from it.
        mParent = inflater.inflate(R.layout.fragment_remove_user, container, false)
        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        editUserName = mParent!!.findViewById<TextInputEditText>(R.id.edt_username)
        editPassword = mParent!!.findViewById<TextInputEditText>(R.id.edt_password)
        inputLayoutUsername =
            mParent!!.findViewById<TextInputLayout>(R.id.username_float_label)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        return mParent
    }

    override fun initActions() {
        // Prefixing with "" makes a null user name appear as the text "null" rather than failing.
        editUserName!!.setText("" + preferenceHelper!!.userName)
        setTitle(getString(R.string.lbl_title_remove_user))
    }

    public override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_close -> {
                // Closing finishes the whole hosting activity with RESULT_OK, not just this
                // fragment.
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            }

            R.id.btn_next -> {
                // Ignore clicks arriving less than a second after the last recorded click
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                // The spinner appears before the connectivity check, so the offline branch has to
                // hide it again.
                showLoading("", true)
                if (Utils.isNetworkAvailable(activity)) {
                    // Only the user name is trimmed of leading and trailing spaces and control
                    // characters; the password is sent exactly as typed.
                    nwHelper.login(
                        TAG, editUserName!!.text.toString().trim { it <= ' ' },
                        editPassword!!.text.toString(),
                        onLoginSuccess("splay_account"),
                        onError("api_splay_login", getString(R.string.maintain_error_message))
                    )
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    // The spinner is hidden first, so every outcome clears it, including the exception path.
    // optBoolean and optInt return false and 0 for missing keys, so a reply with no status counts
    // as a failure. A reply such as status true with error_code 3 also counts as a failure and
    // goes to the dialog branch.
    private fun onLoginSuccess(type: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            Log.i(TAG, "response = $response")
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")
                if (status && errorCode == 0) {
                    val session = SplaySession.deserialize(response)
                    // If deserialize returns null, the !! throws here and the catch block below
                    // handles it, so no navigation happens.
                    preferenceHelper!!.setSession(session!!)
                    val removeUserStep1Fragment: Fragment = RemoveUserStep1Fragment()
                    val ft = requireFragmentManager().beginTransaction()
                    ft.replace(R.id.container, removeUserStep1Fragment, "forgot_pw_local")
                    // Adding to the back stack means Back returns to this login form rather than
                    // leaving the screen.
                    ft.addToBackStack(null)
                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", session.userName)
                    bundle.putString("com.valraren.gamesdk.user_id", session.userId)
                    // The arguments are attached before commit, so the next fragment can read the
                    // user name and id once it is created.
                    removeUserStep1Fragment.setArguments(bundle)
                    ft.commit()
                } else {
                    val message = response.optString("message")
                    AnalyticsHelper.sendEvent(
                        "api_splay_login",
                        "error",
                        Utils.standardizeLog(message)!!
                    )
                    DialogManager.showPositiveDialog(mContext, mContext.getResources().getString(R.string.title_login_err), message, object : DialogInterface.OnClickListener {
                        public override fun onClick(dialog: DialogInterface, which: Int) {
                            dialog.dismiss()
                        }
                    })
                }
            } catch (e: Exception) {
                // The analytics event is sent only when the exception carries a message, but the
                // stack trace is always printed; the user gets no dialog on this path.
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent(
                        "api_splay_login",
                        "error",
                        Utils.standardizeLog(e.message)!!
                    )
                }
                e.printStackTrace()
            }
        }
    }
}
