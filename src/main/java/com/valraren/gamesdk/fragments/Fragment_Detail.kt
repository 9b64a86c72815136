/*
 * Shows one news item in detail. onCreate reads the "id" argument and requests that item through
 * SplayNetworkHelper, and the success listener fills the HTML body, title and date views that
 * onCreateView inflated. Those views are lateinit, so the response has to arrive after
 * onCreateView has run. In portrait, onCreateView also binds a row of contact shortcuts (website,
 * fan page, group, messenger, hotline), hides any whose stored value is missing, and wires each
 * one to an ACTION_VIEW or ACTION_CALL intent. The hotline goes through a CALL_PHONE permission
 * check and request before calling, and the back and close buttons dismiss dialog fragments found
 * by tag.
 */
package com.valraren.gamesdk.fragments

import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.valraren.gamesdk.core.SplayHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.models.DetailTinTuc
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

import org.json.JSONObject
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter
import org.sufficientlysecure.htmltextview.HtmlTextView

class Fragment_Detail : Fragment() {

    private val TAG = javaClass.simpleName

    private var mParent: View? = null
    private var preferenceHelper: SplayPrefHelper? = null
    /**
     * Set in onAttach and used where the view may be gone, such as the permission result and its
     * toast.
     */
    private lateinit var mContext: Context
    private lateinit var nwHelper: SplayNetworkHelper
    /**
     * Assigned in requestData and used to send the detail request.
     */
    private lateinit var mNetworkHelper: SplayNetworkHelper
    private lateinit var mTextview: HtmlTextView
    private lateinit var txtTitle: TextView
    private lateinit var txtDate: TextView
    private lateinit var iBback: ImageButton
    private lateinit var ibClose: ImageButton

    /**
     * Filled only when the detail response arrives, so reading it before then throws for an
     * uninitialized lateinit.
     */
    private lateinit var listDetail: ArrayList<DetailTinTuc>
    /**
     * Taken from the "id" argument in onCreate, and stays 0 when the argument is absent.
     */
    private var id_detail: Int = 0
    private var count: Int = 0
    /**
     * Links requestPermission to the matching branch in onRequestPermissionsResult.
     */
    private val PERMISSION_REQUEST_CODE = 200


    /**
     * Nullable because they are looked up only in portrait; in other orientations they stay null
     * and the ?.setOnClickListener calls below do nothing.
     */
    private var btn_cskh: ImageButton? = null
    private var btn_chat: ImageButton? = null
    private var btn_group: ImageButton? = null
    private var btn_ib_fb: ImageButton? = null
    private var btn_trangchu: ImageButton? = null

    //portrait
    private var txtTrangchu: TextView? = null
    private var txtFanpage: TextView? = null
    private var txtGroup: TextView? = null
    private var txtMessage: TextView? = null
    private var txtCSKH: TextView? = null
    private var txtHotline: TextView? = null

    /**
     * Whole shortcut rows; in portrait a missing link hides its row here rather than the button
     * and label one by one.
     */
    private var llTrangchu: LinearLayout? = null
    private var llFanpage: LinearLayout? = null
    private var llGroup: LinearLayout? = null
    private var llChat: LinearLayout? = null
    private var llMobile: LinearLayout? = null


    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        // The !! throws if the framework passes a null activity, so every later use of mContext
        // assumes attachment happened.
        mContext = activity!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent= inflater.inflate(R.layout.fragment_detail_ingame, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!

        mTextview = mParent!!.findViewById(R.id.txtDetail) as HtmlTextView
        iBback = mParent!!.findViewById(R.id.iBback) as ImageButton
        ibClose = mParent!!.findViewById(R.id.ibClose) as ImageButton
        txtTitle = mParent!!.findViewById(R.id.txtTitle) as TextView
        txtDate = mParent!!.findViewById(R.id.txtDate) as TextView

        // The shortcut bar is bound and filtered only for portrait; the back, close and detail
        // views are bound in every orientation.
        val orientation = Utils.getScreenOrientation(activity)
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            btn_trangchu = mParent!!.findViewById<View>(R.id.btn_trangchu) as ImageButton?
            btn_ib_fb = mParent!!.findViewById<View>(R.id.btn_ib_fb) as ImageButton?
            btn_group = mParent!!.findViewById<View>(R.id.btn_group) as ImageButton?
            btn_chat = mParent!!.findViewById<View>(R.id.btn_chat) as ImageButton?
            btn_cskh = mParent!!.findViewById<View>(R.id.btn_cskh) as ImageButton?

            txtTrangchu = mParent!!.findViewById<View>(R.id.txtTrangchu) as TextView?
            txtFanpage = mParent!!.findViewById<View>(R.id.txtFanpage) as TextView?
            txtGroup = mParent!!.findViewById<View>(R.id.txtGroup) as TextView?
            txtMessage = mParent!!.findViewById<View>(R.id.txtMessage) as TextView?
            txtCSKH = mParent!!.findViewById<View>(R.id.txtCSKH) as TextView?
            txtHotline = mParent!!.findViewById<View>(R.id.txtHotline) as TextView?

            llTrangchu = mParent!!.findViewById<View>(R.id.llTrangchu) as LinearLayout?
            llFanpage = mParent!!.findViewById<View>(R.id.llFanpage) as LinearLayout?
            llGroup = mParent!!.findViewById<View>(R.id.llGroup) as LinearLayout?
            llChat = mParent!!.findViewById<View>(R.id.llChat) as LinearLayout?
            llMobile = mParent!!.findViewById<View>(R.id.llMobile) as LinearLayout?

            checkShowButtonTrangchu()
            // The visibility checks run after all lookups so that the row containers they hide are
            // already bound.
            checkShowButtonFanppage()
            checkShowButtonGroup()
            checkShowButtonMessage()
            checkShowButtonCallHotline()
        }

        btn_trangchu?.setOnClickListener(View.OnClickListener {
            try {
                //get url from share preferene
                val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
                //set up implicit intent
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // With no app able to open the URL, startActivity throws, and the catch only logs
                // it, so the tap does nothing.
                startActivity(intent)

            } catch (e: Exception) {
                Log.e(TAG, "Exception = " + e.message)
            }
        })

        // Tries the address built by Utils.getFacebookPageURL first; if starting that intent
        // throws, it falls back to opening the stored fanpageUrl as-is.
        btn_ib_fb?.setOnClickListener(View.OnClickListener {
            val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
            try {
                val facebookIntent = Intent(Intent.ACTION_VIEW)
                val facebookUrl = Utils.getFacebookPageURL(url)
                facebookIntent.setData(Uri.parse(facebookUrl))
                startActivity(facebookIntent)

            } catch (e: Exception) {
                Log.e(TAG, "btn_ib_fb click - e = " + e.message)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_ib_fb click - e1 = " + e1.message)
                }

            }
        })

        btn_group?.setOnClickListener(View.OnClickListener {

            val url = SharedPrefHelper.readString(activity, "groupUrl", "")
            try {
                Utils.startFBbyLink(url, activity)
            } catch (e: Exception) {
                Log.e(TAG, "btn_group click - Exception = " + e.message)
            }
        })

        btn_chat?.setOnClickListener(View.OnClickListener {
            val url = SharedPrefHelper.readString(activity, "messagerUrl", "")
            Log.i(TAG, "url messager = $url")
            val position = url.lastIndexOf("/")
            val id_message = url.substring(position + 1)
            Log.i(TAG, "id_message = $id_message")
            try {
                val messagingIntent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + id_message))
                startActivity(messagingIntent)

            } catch (e: Exception) {
                Log.e(TAG, "btn_chat - Exception = " + e.message)
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e1: Exception) {
                    Log.e(TAG, "btn_chat click - e1 = " + e1.message)
                }

            }
        })

        btn_cskh?.setOnClickListener(View.OnClickListener {
            // Without CALL_PHONE the tap only requests it; the call is then placed from
            // onRequestPermissionsResult once it is granted.
            if (checkPermission()) {
                try {
                    val phone = SharedPrefHelper.readString(activity, "mobile", "")
                    callPhone(phone)
                } catch (e: Exception) {
                    Log.e(TAG, "btn_cskh - Exception = " + e.message)
                }
            } else {
                requestPermission()
            }
        })

        iBback.setOnClickListener {
            // Back closes only the detail dialog. The cast throws if the fragment under that tag
            // is not a DialogFragment.
            val prev = activity!!.getFragmentManager().findFragmentByTag(Constants.TAG_DETAIL_DIALOG)
            if (prev != null) {
                val df = prev as DialogFragment
                df.dismiss()
            }
        }

        ibClose.setOnClickListener {
            // Close dismisses both the detail dialog and the dialog registered under TAG_DIALOG,
            // so the user leaves both layers at once.
            val prev = activity!!.getFragmentManager().findFragmentByTag(Constants.TAG_DETAIL_DIALOG)
            if (prev != null) {
                val df = prev as DialogFragment
                df.dismiss()
            }

            val prev1 = activity!!.getFragmentManager().findFragmentByTag(Constants.TAG_DIALOG)
            if (prev1 != null) {
                val df = prev1 as DialogFragment
                df.dismiss()
            }
        }
        return mParent
    }

    /**
     * Treats an empty value or the literal text "null" as missing. When called from onCreateView
     * the orientation is portrait, so the whole row is hidden; otherwise the button and its label
     * are hidden separately. The four methods below follow the same pattern.
     */
    private fun checkShowButtonTrangchu() {
        val url = SharedPrefHelper.readString(activity, "websiteUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            val orientation = Utils.getScreenOrientation(activity)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (null != llTrangchu) {
                    llTrangchu!!.visibility = View.GONE
                }

            } else {
                if (null != btn_trangchu) {
                    btn_trangchu!!.visibility = View.GONE
                }
                if (null != txtTrangchu) {
                    txtTrangchu!!.visibility = View.GONE
                }

            }
        }
    }

    private fun checkShowButtonFanppage() {
        val url = SharedPrefHelper.readString(activity, "fanpageUrl", "")
        Log.i(TAG, "checkShowButtonFanppage - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            val orientation = Utils.getScreenOrientation(activity)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (null != llFanpage) {
                    llFanpage!!.visibility = View.GONE
                }

            } else {
                if (null != btn_ib_fb) {
                    btn_ib_fb!!.visibility = View.GONE
                }
                if (null != txtFanpage) {
                    txtFanpage!!.visibility = View.GONE
                }

            }
        }
    }

    private fun checkShowButtonGroup() {
        val url = SharedPrefHelper.readString(activity, "groupUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            val orientation = Utils.getScreenOrientation(activity)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (null != llGroup) {
                    llGroup!!.visibility = View.GONE
                }
            } else {
                if (null != btn_group) {
                    btn_group!!.visibility = View.GONE
                }
                if (null != txtGroup) {
                    txtGroup!!.visibility = View.GONE
                }
            }
        }
    }

    private fun checkShowButtonMessage() {
        val url = SharedPrefHelper.readString(activity, "messagerUrl", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            val orientation = Utils.getScreenOrientation(activity)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (null != llChat) {
                    llChat!!.visibility = View.GONE
                }

            } else {
                if (null != btn_chat) {
                    btn_chat!!.visibility = View.GONE
                }
                if (null != txtMessage) {
                    txtMessage!!.visibility = View.GONE
                }

            }
        }
    }

    /**
     * Checks the stored phone number rather than a URL, and outside portrait it hides two labels
     * along with the button.
     */
    private fun checkShowButtonCallHotline() {
        val url = SharedPrefHelper.readString(activity, "mobile", "")
        Log.i(TAG, "checkShowButtonGroup - url = " + url)
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            val orientation = Utils.getScreenOrientation(activity)
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (null != llMobile) {
                    llMobile!!.visibility = View.GONE
                }

            } else {
                if (null != btn_cskh) {
                    btn_cskh!!.visibility = View.GONE
                }
                if (null != txtHotline) {
                    txtHotline!!.visibility = View.GONE
                }
                if (null != txtCSKH) {
                    txtCSKH!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Fetches the detail item by id; the success listener renders it and the failure listener only
     * logs.
     */
    private fun requestData(id: Int) {
        mNetworkHelper = SplayNetworkHelper.getInstance()!!
        mNetworkHelper.requestDetailTinTuc(id, onSuccessDetailTinTuc(), onFailedTinTuc())
    }

    /**
     * ContextCompat does the permission lookup; the !! throws if the fragment is detached.
     */
    private fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(activity!!, android.Manifest.permission.CALL_PHONE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        requestPermissions(arrayOf(android.Manifest.permission.CALL_PHONE), PERMISSION_REQUEST_CODE)
    }

    /**
     * On a grant the call starts right away. Here "mobile" defaults to "1900 0000" rather than the
     * empty default used in the click handler. On a denial a toast appears, and on API 23 and
     * above, if the permission is still missing, a dialog offers to request it again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE ->

                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        val phone = SharedPrefHelper.readString(mContext, "mobile", "1900 0000")
                        callPhone(phone)
                    } catch (e: Exception) {
                        Log.e(TAG, "Exception = " + e.message)
                    }
                } else {
                    Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            showMessageOKCancel("You need to allow access permissions") { dialog, which ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermission()
                                }
                            }
                            // Ends handling after the dialog is shown; the OK button re-runs
                            // requestPermission and Cancel only closes it.
                            return
                        }
                    }
                }
        }
    }

    /**
     * The negative button has no listener, so Cancel just dismisses the dialog.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity!!)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show()
    }

    /**
     * ACTION_CALL dials at once and needs CALL_PHONE; both callers reach this only after the
     * permission check passes or a grant arrives.
     */
    private fun callPhone(phone: String) {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone))
        startActivity(intent)
    }

    /**
     * Only the first parsed entry is used for content, title and date. An empty list (no such
     * item) leaves the page empty.
     */
    private fun onSuccessDetailTinTuc(): Response.Listener<JSONObject> {
        // The link handler is installed before the empty-list check, so links are handled even
        // when no entry was parsed.
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessTinTuc = $response")
            listDetail = SplayHelper.parseJsonObjectDetailTinTuc(response)
            Log.i(TAG, "listDetail = $listDetail")
            mTextview.setOnClickATagListener { widget, spannedText, href ->
                var spannedText = spannedText
                Log.i(TAG, "href = $href")
                Log.i(TAG, "spannedText = $spannedText")
                try {
                    if (!spannedText.contains("http") && !href!!.contains("http")) {
                        spannedText = spannedText.replace(spannedText, "http://$spannedText", false)
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(spannedText))
                        startActivity(intent)

                    } else if (spannedText.contains("http")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(spannedText))
                        startActivity(intent)
                    } else {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(href))
                        startActivity(intent)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "onSuccessDetailTinTuc - Exception" + e.message)
                }
                // Returns true for every link, including ones whose intent failed to start.
                true
            }

            if (listDetail.isEmpty()) return@Listener
            // Strips every "emoji.php" occurrence from the HTML before rendering.
            val textContent = listDetail[0].content.replace("emoji.php", "")

            // Loads remote images from the HTML into the text view, with compression turned on.
            val getter = HtmlHttpImageGetter(mTextview)
            getter.enableCompressImage(true)
            mTextview.setHtml(textContent, getter)
            txtTitle.text = listDetail[0].title

            // Events show their end date through getTimeSuKien. Other items show publishDateInt
            // multiplied by 1000 and passed to getDateForDetail.
            if (listDetail[0].isEvent) {
                Log.i(TAG, "listDetail.get(0).publishDateInt = " + listDetail[0].mEventEndDateInt)
                txtDate.text = Utils.getTimeSuKien(listDetail[0].mEventEndDateInt)
            } else {
                txtDate.text = Utils.getDateForDetail(listDetail[0].publishDateInt * 1000)
            }
        }
    }

    private fun onSuccessTinTuc(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            Log.i(TAG, "onSuccessTinTuc = $response")
            val listTinTuc = SplayHelper.parseJsonObjectTinTuc(response)

            if (listTinTuc != null && listTinTuc.size > 0) {
                for (tintuc in listTinTuc) {
                    if (tintuc.mId == id_detail) {
                        count++
                    }
                }
            }

            if (count == 0) {
                txtDate.text = Utils.getTimeSuKien(listDetail[0].publishDateInt)
            }

        }
    }

    private fun onFailedTinTuc(): Response.ErrorListener {
        // Failures are only logged, so the page keeps its empty views.
        return Response.ErrorListener { error ->
            Log.e(TAG, "onFailedTinTuc = $error")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        // The request is sent only when arguments exist; without them nothing loads and id_detail
        // stays 0.
        if (bundle != null) {
            id_detail = bundle.getInt("id", 0)
            requestData(id_detail)
        }

    }
}
