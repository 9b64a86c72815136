/*
 * Serves as an abstract base for SDK screens, setting up shared helpers, a loading dialog, a
 * Volley error listener and a language switch. The lifecycle gives the order. onAttach sets
 * mContext and drops any old dialog. onCreate builds analytics, the logger, preferences and the
 * network helper, then calls initVariables. onViewCreated finds the title view, and
 * onActivityCreated marks the instance as retained and calls initActions. showLoading builds one
 * ProgressDialog lazily and reuses it until hideLoading clears it, and onDetach cancels the
 * requests tagged with the class's simple name.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import java.util.ArrayList

/**
 * Subclasses fill in initVariables for field setup and initActions for view work or API calls.
 */
abstract class BaseFragment : Fragment() {

    /**
     * View của fragment
     */
    protected var mParent: View? = null

    /*** Thông tin được lưu trữ trong những phiên làm việc trước*/
     internal var preferenceHelper: SplayPrefHelper? = null

    /**
     * Created in onCreate from mContext.
     */
    protected var logger: SplayLogHelper? = null

    /**
     * Sử dụng cho việc gọi request api
     */
    internal lateinit var nwHelper: SplayNetworkHelper

    /**
     * Loading dialog sử dụng cho các request api
     */
    protected var dialog: ProgressDialog? = null
    /**
     * Inflated together with the dialog and set as its content each time showLoading displays it.
     */
    protected var loadingView: View? = null

    /*** Log tag*/
    internal val TAG = javaClass.simpleName

    /**
     * Found under R.id.title in onViewCreated; it stays null when the layout has no such view, and
     * setTitle then does nothing.
     */
    protected var tvTitle: TextView? = null
    // Last click time
    protected var mLastClickTime: Long = 0

    protected var savedLoginMethods: ArrayList<String>? = null

    /**
     * Synchronized access to savedLoginMethods; the getter and setter pass the same list reference
     * through.
     */
    var loginMethod: ArrayList<String>?
        @Synchronized get() = savedLoginMethods
        @Synchronized set(value) {
           savedLoginMethods = value
       }

    /**
     * Points to the hosting activity; showLoading, hideLoading and updateViews cast it to
     * Activity.
     */
    internal lateinit var mContext: Context

    /**
     * Method khởi tạo giá trị biến
     */
    abstract fun initVariables()

    /**
     * Method khởi tạo giá trị cho view hoặc gọi api
     */
    abstract fun initActions()

    /**
     * Set tiêu đề của view
     */
    protected fun setTitle(title: String?) {
        if (tvTitle != null) {
            // Html.fromHtml parses the title as markup, so tags in it are rendered instead of
            // shown literally.
            tvTitle!!.text = Html.fromHtml(title)
            tvTitle!!.paintFlags = tvTitle!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relies on mContext from onAttach, which the framework calls before onCreate.
        AnalyticsHelper.prepareAnalytics(mContext)
        logger = SplayLogHelper(mContext)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        // Runs after the helpers exist, so subclasses can use them in initVariables.
        initVariables()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looks up the title before the subclass gets the view, so setTitle works in initActions.
        tvTitle = view.findViewById(R.id.title);
        super.onViewCreated(view, savedInstanceState)
        mContext = requireActivity()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance survives configuration changes with its fields intact, and onAttach
        // then runs again with the new activity.
        retainInstance = true;
        // Runs once the activity exists, after initVariables and the view lookups.
        initActions()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = requireActivity()
        // A kept instance must not reuse a dialog built on the activity it was attached to before
        dialog = null
    }

    override fun onDetach() {
        // Drops only the pending requests tagged with TAG, i.e. this subclass's simple name.
        nwHelper.cancelRequests(TAG)
        super.onDetach()
    }

    /**
     * Hiển thị loading api request
     */
    fun showLoading(message: String?, cancelable: Boolean) {
        try {
            // Built once; later calls reuse the dialog and only refresh its message.
            if (dialog == null) {
                dialog = ProgressDialog(mContext)
                val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                loadingView = inflater.inflate(R.layout.progress_dialog_with_bg, null)
                dialog!!.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            }
            // A false value makes the dialog non-cancelable; true leaves the current setting as it
            // is.
            if (!cancelable) {
                dialog!!.setCancelable(false)
            }
            // Skips showing on a finishing activity, whose window can no longer take a dialog.
            if (!(mContext as Activity).isFinishing) {
                dialog!!.show()
                val messageView = loadingView!!.findViewById<TextView>(R.id.progress_dialog_msg)
                // A null or empty message falls back to the loading string.
                if (TextUtils.isEmpty(message)) {
                    messageView.text = mContext.getString(R.string.loading)
                } else {
                    messageView.text = message
                }
                dialog!!.setContentView(loadingView!!)
            }
        } catch (e: Exception) {
            // Any failure while building or showing the dialog is logged and swallowed, so the
            // caller's request still proceeds.
            Log.e(TAG, "showLoading - Exception =" + e.message)
        }
    }

    /**
     * Ẩn loading api request
     */
    fun hideLoading() {
        // When mContext is not an Activity, nothing is dismissed and the dialog is kept.
        if (mContext is Activity) {
            if (!(mContext as Activity).isFinishing) {
                if (dialog != null) {
                    if (dialog!!.isShowing) {
                        dialog!!.dismiss()
                    }
                }
            }
            // Cleared even for a finishing activity, so the next showLoading builds a fresh
            // dialog.
            dialog = null
        }
    }

    override fun onDestroy() {
        // Dismisses a dialog still showing when the fragment is destroyed.
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        super.onDestroy()
    }

    /**
     * Thông báo kết nối api lỗi
     */
    protected fun onError(apiTag: String?, message: String?): Response.ErrorListener {
        // Sends an event with category apiTag (a null apiTag becomes "null" in the template) and
        // action "connection_error". The label is the standardized error message only when the
        // error has both a cause and a non-empty message; otherwise it is "connection_error".
        return Response.ErrorListener { error: VolleyError? ->
            Log.i(TAG, "onError")
            hideLoading()
            if (!TextUtils.isEmpty(message)) {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
            }
            if (error != null && error.cause != null) {
                if (!TextUtils.isEmpty(error.message)) {
                    AnalyticsHelper.sendEvent("$apiTag", "connection_error", "${Utils.standardizeLog(error.message)}")
                } else {
                    AnalyticsHelper.sendEvent("$apiTag", "connection_error", "connection_error")
                }
            } else {
                AnalyticsHelper.sendEvent("$apiTag", "connection_error", "connection_error")
            }
        }
    }

    fun updateViews(languageCode: String?, loginMethods: ArrayList<String>?) {
        Log.e("updateViews", "updateViews")
        // A null languageCode is passed on as the string "null".
        LocaleManager.setNewLocale(mContext, languageCode.toString())
        Log.i(TAG,"Start activity")
        // Restarts the login screen with the given methods, then finishes the current activity so
        // the new locale is applied on a fresh screen.
        val login = Intent(mContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethods)
        login.putExtras(bundle)
        // The new screen takes over the game's request 10024, so the game gets no result now.
        login.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        (mContext as Activity).startActivity(login)
        (mContext as Activity).finish()
    }

}
