/*
 * Runs a phone-number registration screen: the user enters a phone number, a password twice and
 * ticks a terms checkbox whose text holds two tappable links. onCreateView binds the views and
 * click listeners, and initActions then builds a Form of validators over those same views, so it
 * must run after the views exist. A tap on register validates the form, copies the inputs into
 * username and password, and sends them through nwHelper. The response listener reads those two
 * fields back to open ConfirmMobileFragment, or it shows the server's error message in a dialog.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.hbb20.CountryCodePicker
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.validator.AppCompatValidate
import com.valraren.gamesdk.validator.Form
import com.valraren.gamesdk.validator.Validate
import com.valraren.gamesdk.validator.validateimport.AppCompatConfirmValidate
import com.valraren.gamesdk.validator.validateimport.CheckBoxValidate
import com.valraren.gamesdk.validator.validatorimport.NotEmptyValidator
import com.valraren.gamesdk.validator.validatorimport.PasswordContainWhiteSpaceValidator
import com.valraren.gamesdk.validator.validatorimport.PhoneValidator
import com.valraren.gamesdk.validator.validatorimport.RegExpValidator
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

/**
 * The fragment is the click listener for its own two buttons and also for the host activity's
 * close button.
 */
class RegisterMobileFragment : BaseFragment(), View.OnClickListener {

    var editUsername: TextInputEditText? = null
    var editPassword: TextInputEditText? = null
    private var textInputLayoutPasswordConfirm: TextInputLayout? = null
    private var textInputLayoutPassword: TextInputLayout? = null
    private var checkBoxToS: CheckBox? = null
    private var btnRegister: Button? = null
    private var btnClose: ImageButton? = null
    private var btnRegisterAccount: ImageButton? = null
    var countryCodePicker: CountryCodePicker? = null
    private var form: Form? = null
    /**
     * Both fields stay empty until a valid register tap sets them, and the response listener reads
     * them afterwards, so a later edit to the inputs does not change what is forwarded.
     */
    var username: String = ""
    var password: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The inherited mParent holds the root view, and every lookup below dereferences it with
        // !!, so a layout without one of these ids fails here.
        mParent = inflater.inflate(R.layout.fragment_register_mobile, container, false)

        editUsername = mParent!!.findViewById(R.id.edt_username)
        editPassword = mParent!!.findViewById(R.id.edt_password)
        textInputLayoutPassword = mParent!!.findViewById(R.id.password_float_label)
        textInputLayoutPasswordConfirm = mParent!!.findViewById(R.id.password_confirm_float_label)
        countryCodePicker = mParent!!.findViewById(R.id.ccp)

        checkBoxToS = mParent!!.findViewById(R.id.chbox_tos)

        // The link opens WebFragment with argument link=tos in R.id.container and adds it to the
        // back stack, so Back returns to this form.
        val tosClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // This cancels the click already queued on the checkbox, so tapping the link text
                // does not also toggle the checkbox; the method exists only from KitKat on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }

                val bundle = Bundle()
                bundle.putString("link", "tos")
                val page = WebFragment()
                val manager = activity!!.supportFragmentManager
                val transaction = manager.beginTransaction()
                page.arguments = bundle
                transaction.replace(R.id.container, page)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            // The span keeps the default link colour from super and forces an underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        // This span matches the terms span except that it passes link=privacy.
        val privacyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    widget.cancelPendingInputEvents()
                }
                val bundle = Bundle()
                bundle.putString("link", "privacy")
                val page = WebFragment()
                val manager = activity!!.supportFragmentManager
                val transaction = manager.beginTransaction()
                page.arguments = bundle
                transaction.replace(R.id.container, page)
                transaction.addToBackStack(null)
                transaction.commit()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }

        // Each span covers its whole string, and SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from
        // growing over text placed next to it.
        val tos = SpannableString(getString(R.string.tos_2))
        tos.setSpan(tosClickableSpan, 0, tos.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacy = SpannableString(getString(R.string.lbl_pivacy_policy))
        privacy.setSpan(privacyClickableSpan, 0, privacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val tosStr = TextUtils.expandTemplate(
            getString(R.string.tos_and_privacy),
            tos,
            privacy
        )
        checkBoxToS!!.text = tosStr
        // ClickableSpan taps are only delivered when a LinkMovementMethod is set on the view.
        checkBoxToS!!.movementMethod = LinkMovementMethod.getInstance()

        btnRegister = mParent!!.findViewById(R.id.btn_register)

        btnRegisterAccount = mParent!!.findViewById(R.id.btn_mobile_register)

        // The close button belongs to the host activity's layout and not to this fragment's
        // layout, so this listener replaces any listener set on it earlier.
        btnClose = activity!!.findViewById(R.id.btn_close)

        btnRegister!!.setOnClickListener(this)
        btnRegisterAccount!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "mobile_register")
    }

    /**
     * The Form gets its entries in this order: not-empty username, password rules, phone format,
     * confirmation match, then the checkbox.
     */
    override fun initActions() {
        form = Form()
        val usernameValid = Validate(editUsername!!)
        usernameValid.addValidator(NotEmptyValidator(mContext))

        // The phone field gets a second Validate, so the empty check and the phone-format check
        // are registered separately on the same input.
        val phoneValid = Validate(editUsername!!)
        phoneValid.addValidator(PhoneValidator(mContext))

        val passwordValid = AppCompatValidate(textInputLayoutPassword!!)
        passwordValid.addValidator(NotEmptyValidator(mContext))

        // The pattern needs at least one letter and one digit, allows only letters, digits and the
        // listed symbols, and needs 6 to 32 characters; "abc123" passes, "abcdef" fails for lack
        // of a digit, and "ab1" is too short.
        val regex = RegExpValidator(mContext, R.string.validator_password_length)
        regex.setPattern("^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$")
        passwordValid.addValidator(regex)

        val noSpacePassword = PasswordContainWhiteSpaceValidator(mContext)
        passwordValid.addValidator(noSpacePassword)

        // This entry compares the text of the password layout with the confirmation layout.
        val confirmValidate =
            AppCompatConfirmValidate(textInputLayoutPassword!!, textInputLayoutPasswordConfirm!!)

        val checkboxValid = CheckBoxValidate(checkBoxToS!!)

        form!!.addValidates(usernameValid)
        form!!.addValidates(passwordValid)
        form!!.addValidates(phoneValid)
        form!!.addValidates(confirmValidate)
        form!!.addValidates(checkboxValid)
    }

    override fun onClick(v: View) {
        // The check ignores any tap within 1000 ms of the last accepted one, and the inherited
        // mLastClickTime is shared by all three buttons.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()
        when (v.id) {
            // The loading indicator appears before the network check, so the offline branch must
            // hide it again.
            R.id.btn_register -> if (form!!.validate()) {
                showLoading("", true)
                username = editUsername!!.text.toString()
                password = editPassword!!.text.toString()
                if (Utils.isNetworkAvailable(activity)) {
                    // Only leading and trailing characters up to space, including control
                    // characters, are trimmed from the phone number, while the password is sent
                    // exactly as typed; failures go to onError with the analytics name and a
                    // fallback message.
                    nwHelper.registerByMobile(
                        TAG,
                        username.trim { it <= ' ' },
                        password,
                        onRegisterSuccess(),
                        onError("api_register_mobile", getString(R.string.unknown_error))
                    )
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // This transition replaces R.id.container_1, whereas every other transition in this
            // file uses R.id.container.
            R.id.btn_mobile_register -> {
                val fragmentTransaction = fragmentManager!!.beginTransaction()
                val fragment = RegisterAccountFragment()
                fragmentTransaction.replace(R.id.container_1, fragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
            // The activity finishes with RESULT_OK even though this path cancels, and the local
            // broadcast tells in-process receivers of the cancel action about it.
            R.id.btn_close -> {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
                val intent = Intent("com.splay.login.cancel")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }
        }
    }

    /**
     * The returned listener hides the loading indicator first, whatever the outcome.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()

            try {
                // optBoolean and optInt give false and 0 for missing keys, so a response without
                // status always fails the first check, while status true with no error_code counts
                // as success.
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_mobile", "success", "success")

                    val page = ConfirmMobileFragment()


                    val manager = activity!!.supportFragmentManager
                    val transaction = manager.beginTransaction()
                    val bundle = Bundle()
                    // The trimmed phone number, the password and the picker's selected country
                    // code travel to ConfirmMobileFragment as arguments.
                    bundle.putString("com.valraren.gamesdk.user_name", username.trim { it <= ' ' })
                    bundle.putString("com.valraren.gamesdk.user_pw", password)
                    bundle.putString(
                        "com.valraren.gamesdk.user_phone.cpp",
                        countryCodePicker!!.selectedCountryCode
                    )
                    page.arguments = bundle
                    transaction.replace(R.id.container, page)
                    transaction.addToBackStack(null)
                    transaction.commit()
                } else if (errorCode == Constants.ERROR_CODE_MOBILE_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_register_mobile", "error", "error: -701")
                    //chuyển qua nhập mã xác thục

                    val confirmMobile = ConfirmMobileFragment()
                    val transaction = activity!!.supportFragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("com.valraren.gamesdk.user_name", username.trim { it <= ' ' })
                    bundle.putString("com.valraren.gamesdk.user_pw", editPassword!!.text.toString())
                    bundle.putString("com.valraren.gamesdk.user_phone.cpp", countryCodePicker!!.selectedCountryCode)
                    confirmMobile.arguments = bundle

                    transaction.replace(R.id.container, confirmMobile)
                    transaction.addToBackStack(null)
                    transaction.commit()


                } else {
                    // optString gives an empty string when message is missing, and the dialog then
                    // shows no body text.
                    var message = response.optString("message")

                    AnalyticsHelper.sendEvent("api_register_mobile", "error", Utils.standardizeLog(message).toString())

                    DialogManager.showPositiveDialog(
                        mContext,
                        mContext.resources.getString(R.string.title_register_err),
                        message,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }
            } catch (e: Exception) {
                // Any exception thrown while handling the response, such as the
                // NullPointerException from activity!! after the fragment detaches, is reported to
                // analytics only when it has a message, and the user sees no feedback.
                if (!TextUtils.isEmpty(e.message))
                    AnalyticsHelper.sendEvent("api_register_mobile", "error", Utils.standardizeLog(e.message).toString())
                e.printStackTrace()
            }
        }
    }
}
