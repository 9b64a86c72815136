/*
 * Builds and shows modal AlertDialogs for an Activity. Some are a plain titled message with one OK
 * button, and the rest inflate a custom layout with one or two buttons. Every method makes its
 * dialog non-cancelable, casts the context to Activity inside a try, and shows the dialog only
 * when that Activity is not finishing; an exception there is logged and swallowed. In the custom
 * dialogs, each button click dismisses the dialog and then passes the clicked view to one shared
 * CustomDialogOnClick, so the caller tells the buttons apart by view id. The remove-user dialog
 * also runs a five-second countdown that fires the same callback.
 */
package com.valraren.gamesdk.widgets

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

object DialogManager {

    private val TAG = DialogManager::class.java.simpleName

    /**
     * Shows a title and message with a single OK button. A null listener is replaced by one that
     * only dismisses, so this non-cancelable dialog can still be closed.
     */
    fun showPositiveDialog(context: Context, title: String?, message: CharSequence?, listener: DialogInterface.OnClickListener?) {
        var mListener = listener
        if (mListener == null) {
            mListener = DialogInterface.OnClickListener { dialog, i -> dialog.dismiss() }
        }
        val builder = AlertDialog.Builder(context)
                .setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, mListener)
        builder.setCancelable(false)
        // A failed cast or show is only logged, and the caller gets no signal that nothing
        // appeared.
        try {
            if (!(context as android.app.Activity).isFinishing) {
                builder.show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }

    }

    /**
     * Shows the message in the remove-user layout with one OK button. Pressing OK, or letting the
     * countdown end, dismisses the dialog and calls the listener. If the listener is null, neither
     * path dismisses the dialog, and back press and outside touch are both disabled, so it stays
     * on screen.
     */
    fun showPositiveDialogRemoveUser(context: Context, title: String?, message: CharSequence?, listener: CustomDialogOnClick?) {

        val builder = android.app.AlertDialog.Builder(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_remove_user, null)

        builder.setView(v)
        builder.setCancelable(false)

        try {
            // A finishing Activity is skipped silently, because showing a window on it can fail.
            if (!((context as android.app.Activity).isFinishing)) {

                val mDialog = builder.show()

                // The window exists once show() returns. Its default background is made
                // transparent so only the inflated layout is drawn.
                val window = mDialog!!.window!!
                window.setBackgroundDrawableResource(android.R.color.transparent)
                mDialog.setCanceledOnTouchOutside(false)

                val btnOk = v.findViewById<Button>(R.id.btn_ok)
                val lblContent = v.findViewById<TextView>(R.id.lbl_content)
                // Kotlin's toString on a null message yields the text "null" rather than throwing.
                lblContent.text = message.toString()

                btnOk.setOnClickListener(View.OnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        // The listener gets the OK button itself as its view.
                        listener.onClick(it)
                    }
                })
                // Counts down on the OK button, then closes the dialog as if it was clicked
                val timer = object : CountDownTimer(5000, 1000) {

                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division truncates, so 4980 ms left shows "4" and 999 ms shows
                        // "0".
                        val number = millisUntilFinished / 1000
                        btnOk.text = context.getString(R.string.lbl_title_dialog_out_timer, "" + number)
                    }

                    override fun onFinish() {
                        if (listener != null) {
                            if (mDialog != null) {
                                mDialog.dismiss()
                            }
                            // Here the callback gets the layout root v, not btn_ok, so a listener
                            // that checks the button id will not match the timeout.
                            listener.onClick(v)
                        }
                    }
                }
                timer.start()
                // OK dismisses the dialog, so its countdown must not fire the listener again
                mDialog.setOnDismissListener { timer.cancel() }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }

    }


    /**
     * Shows the update-info layout with two buttons, btn_ok and btn_guest_login. Each one
     * dismisses the dialog and forwards its own view. The context must be non-null, because the !!
     * below runs outside the try and would throw to the caller.
     */
    fun showUpdateInfoDialog(context: Context?, listener: CustomDialogOnClick?) {
        val builder = android.app.AlertDialog.Builder(context)

        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_update_info, null)

        builder.setView(v)
        builder.setCancelable(false)
        try {
            if (!((context as android.app.Activity).isFinishing)) {

                val mDialog = builder.show()

                val window = mDialog!!.window!!
                window.setBackgroundDrawableResource(android.R.color.transparent)
                mDialog.setCanceledOnTouchOutside(false)

                val btnOk = v.findViewById<Button>(R.id.btn_ok)
                val btnContinue = v.findViewById<Button>(R.id.btn_guest_login)
                btnOk.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
                // This button goes through the same dismiss-then-callback path, so only the view
                // id tells it apart from OK.
                btnContinue.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
    }

    /**
     * Shows the locked-account layout with cancel and call buttons, which both go to one listener.
     * Unlike the remove-user dialog, touching outside is not explicitly disabled here.
     */
    fun showLockedAccountDialog(context: Context?, message: String?, listener: CustomDialogOnClick?) {
        val builder = android.app.AlertDialog.Builder(context)

        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_locked_account, null)

        builder.setView(v)
        builder.setCancelable(false)
        try {
            if (!((context as android.app.Activity).isFinishing)) {

                val mDialog = builder.show()

                val window = mDialog!!.window!!
                window.setBackgroundDrawableResource(android.R.color.transparent)
                // isEmpty is true for both null and "". In that case the layout's own text for
                // lbl_content stays.
                if (!TextUtils.isEmpty(message)) {
                    val content = v.findViewById<TextView>(R.id.lbl_content)
                    content.text = message
                }
                val btnCancel = v.findViewById<Button>(R.id.btn_cancel)
                val btnCall = v.findViewById<Button>(R.id.btn_call)
                btnCancel.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
                // The call button does not act itself; the caller must check for btn_call and
                // react.
                btnCall.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }
    }

    /**
     * Uses the activity_image_button layout and wires it exactly like the locked-account dialog,
     * including the same lbl_content, btn_cancel and btn_call ids.
     */
    fun showIngameButtonDialog(context: Context?, message: String?, listener: CustomDialogOnClick?) {
        val builder = android.app.AlertDialog.Builder(context)

        val mNetworkHelper = SplayNetworkHelper.getInstance()!!
        SplayPrefHelper.getInstance(context)

        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.activity_image_button, null)

        builder.setView(v)
        builder.setCancelable(false)
        try {
            if (!((context as android.app.Activity).isFinishing)) {

                val mDialog = builder.show()

                val window = mDialog!!.window!!
                window.setBackgroundDrawableResource(android.R.color.transparent)

                if (!TextUtils.isEmpty(message)) {
                    val content = v.findViewById<TextView>(R.id.lbl_content)
                    content.text = message
                }
                val btnCancel = v.findViewById<Button>(R.id.btn_cancel)
                val btnCall = v.findViewById<Button>(R.id.btn_call)
                btnCancel.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
                btnCall.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }
    }


    /**
     * Reuses the update-info layout and overwrites its content text and OK label with the
     * bind-account strings. Unlike its siblings, it leaves the window background unchanged.
     */
    fun showGuestLoginRemindDialog(context: Context?, listener: CustomDialogOnClick?) {
        val builder = android.app.AlertDialog.Builder(context)

        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_update_info, null)

        builder.setView(v)
        builder.setCancelable(false)
        try {
            if (!((context as android.app.Activity).isFinishing)) {

                val mDialog = builder.show()

                val content = v.findViewById<TextView>(R.id.lbl_content)
                // The text is set after show(). It still appears because v is the same view
                // instance given to the builder.
                content.text = context.getString(R.string.fast_login_account)
                val btnOk = v.findViewById<Button>(R.id.btn_ok)
                btnOk.setText(R.string.btn_bind_account)
                val btnContinue = v.findViewById<Button>(R.id.btn_guest_login)
                btnOk.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
                btnContinue.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception" + e.message)
        }
    }


    /**
     * Reuses the update-info layout for a warning before payment. Which strings it shows depends
     * on the app language from LocaleManager.
     */
    fun showGuestLoginPaymentDialog(context: Context, listener: CustomDialogOnClick?) {
        val builder = android.app.AlertDialog.Builder(context)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(R.layout.dialog_update_info, null)

        builder.setView(v)
        builder.setCancelable(false)
        try {
            if (!((context as android.app.Activity).isFinishing)) {

                val mDialog = builder.show()
                val window = mDialog!!.window!!
                window.setBackgroundDrawableResource(android.R.color.transparent)

                val content = v.findViewById<TextView>(R.id.lbl_content)

                val btnOk = v.findViewById<Button>(R.id.btn_ok)
                val btnContinue = v.findViewById<Button>(R.id.btn_guest_login)

                // Only an exact match with LANGUAGE_VIETNAMESE picks the _vi strings. Any other
                // language value takes the else branch.
                if (TextUtils.equals(LocaleManager.getLanguage(context), LocaleManager.LANGUAGE_VIETNAMESE)) {
                    btnOk.text = context.getText(R.string.btn_bind_account_vi)
                    btnContinue.text = context.getText(R.string.cancel_vi)
                    content.text = context.getString(R.string.lbl_fast_login_warning_vi)
                } else {
                    content.text = context.getString(R.string.lbl_fast_login_warning)
                    btnOk.text = context.getText(R.string.btn_bind_account)
                    btnContinue.text = context.getText(R.string.cancel)
                }
                btnOk.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
                // Despite its id, btn_guest_login is labelled cancel here. Callers must map it by
                // id, not by label.
                btnContinue.setOnClickListener {
                    if (listener != null) {
                        if (mDialog != null) {
                            mDialog.dismiss()
                        }
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception = " + e.message)
        }
    }

    /**
     * One callback serves every button in these dialogs. It receives the clicked view, or the
     * layout root when the remove-user countdown ends.
     */
    interface CustomDialogOnClick {
        fun onClick(v: View)
    }
}
