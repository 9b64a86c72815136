/*
 * Shows a panel with three tabs and a row of contact buttons. Each tab swaps a new child fragment
 * into contanner_main and restyles the tab labels and icons. Each contact button reads a link or
 * phone number from SharedPrefHelper and opens it in an app, the browser or the dialer. Buttons
 * and the ranking tab are hidden when their stored value is missing. onAttach must set mContext
 * before onCreateView runs, and onCreateView binds every lateinit view before any listener,
 * onResume or permission callback uses it.
 */
package com.valraren.gamesdk.fragments

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DialogFragment
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.SharedPrefHelper
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

class ButtonImageFragment : Fragment() {
    /**
     * Sent with the CALL_PHONE request and matched in onRequestPermissionsResult, so the call
     * resumes only for this request.
     */
    private val PERMISSION_REQUEST_CODE = 200
    private var preferenceHelper: SplayPrefHelper? = null
    private val TAG = this.javaClass.simpleName
    private var mParent: View? = null
    /**
     * Set in onAttach and read in onCreateView and the permission callback, so it must be assigned
     * before either runs.
     */
    private lateinit var mContext: Context
    private lateinit var nwHelper: SplayNetworkHelper
    private lateinit var txtBXH: TextView
    private lateinit var txtThongBao: TextView
    private lateinit var txtTinTuc: TextView
    private lateinit var txtTaiKhoan: TextView
    private lateinit var btnClose: ImageButton
    private lateinit var btn_cskh: ImageButton
    private lateinit var btn_chat: ImageButton
    private lateinit var btn_group: ImageButton
    private lateinit var btn_ib_fb: ImageButton
    private lateinit var btn_trangchu: ImageButton
    private lateinit var txtTrangchu: TextView
    private lateinit var txtFanpage: TextView
    private lateinit var txtGroup: TextView
    private lateinit var txtMessage: TextView
    private lateinit var txtCSKH: TextView
    private lateinit var txtHotline: TextView
    private lateinit var ivNotify: ImageView
    private lateinit var ivTinTuc: ImageView
    private lateinit var ivBXH: ImageView
    private lateinit var frameLayout: FrameLayout
    /**
     * The three indicator views are looked up only in portrait, so in landscape they stay null and
     * every use is null-checked.
     */
    private var view_bxh: View? = null
    private var view_tintuc: View? = null
    private var view_thongbao: View? = null

    /**
     * These wrapper rows exist only in portrait. The checkShowButton methods hide a whole row here
     * in portrait, or the separate button and label in landscape.
     */
    private var llTrangchu: LinearLayout? = null
    private var llFanpage: LinearLayout? = null
    private var llGroup: LinearLayout? = null
    private var llChat: LinearLayout? = null
    private var llMobile: LinearLayout? = null

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Throws if the activity is null. Otherwise it gives mContext a value before onCreateView
        // reads it through SplayPrefHelper.getInstance.
        mContext = activity!!
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Not attached to the container; the returned view becomes the fragment's root.
        mParent = inflater.inflate(R.layout.fragment_image_button, container, false)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        // The !! throws if getInstance returns null, so the view is never built without a network
        // helper.
        nwHelper = SplayNetworkHelper.getInstance()!!
        txtBXH = mParent!!.findViewById<View>(R.id.txtBXH) as TextView
        txtThongBao = mParent!!.findViewById<View>(R.id.txtThongBao) as TextView
        txtTinTuc = mParent!!.findViewById<View>(R.id.txtTinTuc) as TextView
        txtTaiKhoan = mParent!!.findViewById<View>(R.id.txtTaiKhoan) as TextView
        btnClose = mParent!!.findViewById<View>(R.id.btnClose) as ImageButton
        ivNotify = mParent!!.findViewById<View>(R.id.ivNotify) as ImageView
        ivTinTuc = mParent!!.findViewById<View>(R.id.ivTinTuc) as ImageView
        ivBXH = mParent!!.findViewById<View>(R.id.ivBXH) as ImageView
        frameLayout = mParent!!.findViewById<View>(R.id.contanner_main) as FrameLayout

        btn_trangchu = mParent!!.findViewById<View>(R.id.btn_trangchu) as ImageButton
        btn_ib_fb = mParent!!.findViewById<View>(R.id.btn_ib_fb) as ImageButton
        btn_group = mParent!!.findViewById<View>(R.id.btn_group) as ImageButton
        btn_chat = mParent!!.findViewById<View>(R.id.btn_chat) as ImageButton
        btn_cskh = mParent!!.findViewById<View>(R.id.btn_cskh) as ImageButton

        txtTrangchu = mParent!!.findViewById<View>(R.id.txtTrangchu) as TextView
        txtFanpage = mParent!!.findViewById<View>(R.id.txtFanpage) as TextView
        txtGroup = mParent!!.findViewById<View>(R.id.txtGroup) as TextView
        txtMessage = mParent!!.findViewById<View>(R.id.txtMessage) as TextView
        txtCSKH = mParent!!.findViewById<View>(R.id.txtCSKH) as TextView
        txtHotline = mParent!!.findViewById<View>(R.id.txtHotline) as TextView

        // Only the portrait layout is searched for the indicator views and wrapper rows. In
        // landscape those fields stay null, and later code branches on the same orientation test.
        if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
            view_bxh = mParent!!.findViewById<View>(R.id.view_bxh)
            view_thongbao = mParent!!.findViewById<View>(R.id.view_thongbao)
            view_tintuc = mParent!!.findViewById<View>(R.id.view_tintuc)


            // The nullable casts give null instead of throwing when an id is not in the inflated
            // layout.
            llTrangchu = mParent!!.findViewById<View>(R.id.llTrangchu) as LinearLayout?
            llFanpage = mParent!!.findViewById<View>(R.id.llFanpage) as LinearLayout?
            llGroup = mParent!!.findViewById<View>(R.id.llGroup) as LinearLayout?
            llChat = mParent!!.findViewById<View>(R.id.llChat) as LinearLayout?
            llMobile = mParent!!.findViewById<View>(R.id.llMobile) as LinearLayout?
        }


        // An empty or unparsable websiteUrl makes startActivity throw. The catch logs it and the
        // tap does nothing.
        btn_trangchu.setOnClickListener {
            try {
                val webUrl = SharedPrefHelper.readString(activity,
                    "websiteUrl", "")
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                startActivity(browserIntent)
            } catch (e: Exception) {
                Log.e(TAG, "btn_trangchu - Exception = " + e.message)
            }

        }
        // Tries the Facebook app deep link first. If no app handles it, the inner try opens the
        // same stored url as a plain link, and a second failure is only logged.
        btn_ib_fb.setOnClickListener {
            val url = SharedPrefHelper.readString(
                activity, "fanpageUrl", "")
            Log.i(TAG, "btn_ib_fb - url $url")
            try {

                val facebookIntent = Intent(Intent.ACTION_VIEW)
                val facebookUrl: String = getFacebookPageURL(url)
                facebookIntent.data = Uri.parse(facebookUrl)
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

        }

        // startFBbyLink picks the link format from the installed app's version and catches its own
        // failures.
        btn_group.setOnClickListener {

            val groupUrl = SharedPrefHelper.readString(
                activity, "groupUrl", "")
            Log.i(TAG, "btn_group - url $groupUrl")
            try {
                startFBbyLink(groupUrl)
            } catch (e: Exception) {
                Log.e(TAG, "Exception = " + e.message)
            }

        }
        btn_chat.setOnClickListener {
            val url = SharedPrefHelper.readString(
                activity, "messagerUrl", "")
            Log.i(TAG, "btn_chat - url $url")
            Log.i(TAG, "url messager = $url")
            // Takes the text after the last slash as the conversation id, so "a/b/123" gives pos 3
            // and "123". With no slash, pos is -1 and the whole url is used.
            val pos: Int = url.lastIndexOf("/")
            val id_message = url.substring(pos + 1)
            Log.i(TAG, "id_message = $id_message")

            try {
                val messagingIntent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/$id_message"))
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
        }
        // ACTION_CALL needs CALL_PHONE. Without it, the tap only asks for the permission, and the
        // call is made later from onRequestPermissionsResult.
        btn_cskh.setOnClickListener {
            if (checkPermission()) {
                try {
                    val mobile = SharedPrefHelper.readString(
                        activity, "mobile", "")
                    Log.i(TAG, "btn_cskh - url $mobile")

                    callPhone(mobile)
                } catch (e: Exception) {
                    Log.e(TAG, "btn_cskh - Exception = " + e.message)
                }
            } else {
                requestPermission()
            }

        }

        // Marks ThongBao as the tab selected on first display, which matches the child fragment
        // loaded on the next line.
        txtThongBao.requestFocus()


        // Puts a FragmentThongBao into contanner_main at once, so the panel is never empty at
        // start.
        replaceFragmentThongBao()
        // Unlike the other two tab listeners, this one skips the orientation test and relies on
        // the null checks. In landscape the indicators are null, so only colors and icons change.
        txtThongBao.setOnClickListener {


            replaceFragmentThongBao()

            Log.i(TAG, "view thong bao")
            txtThongBao.setTextColor(Color.WHITE)
            txtBXH.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            txtTinTuc.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            txtTaiKhoan.setTextColor(mContext.resources.getColor(R.color.txt_unfocus))
            ivNotify.background = mContext.resources
                .getDrawable(R.drawable.vector_8)
            ivTinTuc.background = mContext.resources
                .getDrawable(R.drawable.union_unselect)
            ivBXH.background = mContext.resources
                .getDrawable(R.drawable.vector_9)

            if (view_thongbao != null) {
                Log.i(TAG, "vao set view thong bao")
                view_thongbao!!.visibility = View.VISIBLE
            } else {
                Log.i(TAG, "khong vao set view thong bao")
            }

            if (view_tintuc != null) {
                view_tintuc!!.visibility = View.GONE
            }
            if (view_bxh != null) {
                view_bxh!!.visibility = View.GONE
            }

        }
        txtTinTuc.setOnClickListener {
            replaceFragmentTinTuc()
            txtThongBao.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtBXH.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtTinTuc.setTextColor(Color.WHITE)
            txtTaiKhoan.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            ivNotify.background = activity!!.resources
                .getDrawable(R.drawable.vector_6)
            ivTinTuc.background = activity!!.resources
                .getDrawable(R.drawable.union_select)
            ivBXH.background = activity!!.resources
                .getDrawable(R.drawable.vector_9)

            // Indicator views exist only in portrait, so landscape changes just the label colors
            // and icons.
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                if (view_thongbao != null) {
                    view_thongbao!!.visibility = View.GONE
                }
                if (view_tintuc != null) {
                    view_tintuc!!.visibility = View.VISIBLE
                }
                if (view_bxh != null) {
                    view_bxh!!.visibility = View.GONE
                }
            }

        }
        txtBXH.setOnClickListener {
            replaceFragmentBXH()
            txtThongBao.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtBXH.setTextColor(Color.WHITE)
            txtTinTuc.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            txtTaiKhoan.setTextColor(activity!!.resources.getColor(R.color.txt_unfocus))
            ivNotify.background = activity!!.resources
                .getDrawable(R.drawable.vector_6)
            ivTinTuc.background = activity!!.resources
                .getDrawable(R.drawable.union_unselect)
            ivBXH.background = activity!!.resources
                .getDrawable(R.drawable.vector_7)

            // Same selection pattern as the TinTuc tab: the clicked label turns white, the others
            // get txt_unfocus, and only its own indicator stays visible.
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                if (view_thongbao != null) {
                    view_thongbao!!.visibility = View.GONE
                }
                if (view_tintuc != null) {
                    view_tintuc!!.visibility = View.GONE
                }
                if (view_bxh != null) {
                    view_bxh!!.visibility = View.VISIBLE
                }
            }

        }

        // Dismisses the dialog fragment registered under Constants.TAG_DIALOG in the activity's
        // fragment manager. If none is found, the tap does nothing.
        btnClose.setOnClickListener {
            val fm = activity!!.fragmentManager
            val prev = fm.findFragmentByTag(Constants.TAG_DIALOG)
            if (prev != null) {
                val df = prev as DialogFragment
                df.dismiss()
            }
        }

        // Runs after the listeners are set and reads the same preference keys the click handlers
        // use, so a hidden button matches a value that handler could not open.
        checkShowButtonTrangchu()
        checkShowButtonFanppage()
        checkShowButtonGroup()
        checkShowButtonMessage()
        checkShowButtonCallHotline()

        // Hides the ranking tab unless hasRanking is stored as true.
        checkShowBXH()


        return mParent
    }

    fun getFacebookPageURL(facebookUrl: String): String {
        try {
            return "fb://facewebmodal/f?href=" + facebookUrl
        } catch (e: Exception) {
            Log.e(TAG, "getFacebookPageURL")
            return facebookUrl
        }

    }

    /**
     * A value counts as absent when it is empty or the literal text "null". In portrait the whole
     * llTrangchu row goes, and in landscape the button and its label are hidden one by one.
     */
    private fun checkShowButtonTrangchu() {
        // check xem có url trang chủ không
        val url = SharedPrefHelper.readString(
            activity, "websiteUrl","")
        Log.i(TAG, "checkShowButtonFanppage - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llTrangchu?.visibility = View.GONE
            } else {
                btn_trangchu.visibility = View.GONE
                txtTrangchu.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule as checkShowButtonTrangchu, applied to the fanpageUrl key.
     */
    private fun checkShowButtonFanppage() {
        // check xem có url Fanpage không
        val url = SharedPrefHelper.readString(
            activity, "fanpageUrl","")
        Log.i(TAG, "checkShowButtonFanppage - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llFanpage?.visibility = View.GONE
            } else {
                btn_ib_fb.visibility = View.GONE
                txtFanpage.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule, applied to the groupUrl key.
     */
    private fun checkShowButtonGroup() {
        // check xem có url group không
        val url = SharedPrefHelper.readString(
            activity, "groupUrl","")
        Log.i(TAG, "checkShowButtonGroup - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llGroup?.visibility = View.GONE
            } else {
                btn_group.visibility = View.GONE
                txtGroup.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule, applied to the messagerUrl key.
     */
    private fun checkShowButtonMessage() {
        // check xem có url messenger không
        val url = SharedPrefHelper.readString(
            activity, "messagerUrl","")
        Log.i(TAG, "checkShowButtonGroup - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llChat?.visibility = View.GONE
            } else {
                btn_chat.visibility = View.GONE
                txtMessage.visibility = View.GONE
            }
        }
    }

    /**
     * Same rule for the mobile number. In landscape it hides three views, since both txtHotline
     * and txtCSKH belong to the call button.
     */
    private fun checkShowButtonCallHotline() {
        // check xem có số hotline không
        val url = SharedPrefHelper.readString(
            activity, "mobile","")
        Log.i(TAG, "checkShowButtonGroup - url = $url")
        if (TextUtils.isEmpty(url) || TextUtils.equals("null", url)) {
            if (Utils.getScreenOrientation(activity!!) == Configuration.ORIENTATION_PORTRAIT) {
                llMobile?.visibility = View.GONE
            } else {
                btn_cskh.visibility = View.GONE
                txtHotline.visibility = View.GONE
                txtCSKH.visibility = View.GONE
            }
        }
    }

    /**
     * A missing key reads as false. Only the tab icon and label are hidden, and view_bxh is left
     * as it is.
     */
    private fun checkShowBXH() {
        val hasRanking = SharedPrefHelper.readBoolean(
            activity, "hasRanking", false)


        if (!hasRanking) {
            ivBXH.visibility = View.GONE
            txtBXH.visibility = View.GONE
        }
    }

    private fun callPhone(mobile: String) {
        // Dials at once instead of opening the dialer. Every caller wraps this in try, so a
        // refused or unhandled call is only logged.
        val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobile"))
        startActivity(callIntent)
    }

    private fun startFBbyLink(groupUrl: String) {

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            val facebook_url = getFacebookUrl(activity!!, groupUrl)
            // getFacebookUrl returns null while the activity is finishing. Then nothing is opened
            // and the value is only logged.
            if (facebook_url == null || facebook_url.isEmpty()) {
                Log.d(TAG, " is coming as $facebook_url")
            } else {
                intent.data = Uri.parse(facebook_url)
                startActivity(intent)
            }
        } catch (e: Exception) {
            Log.i(TAG, "startFBbyLink - Exception " + e.message)
        }
    }

    fun getFacebookUrl(activity: Activity, facebook_url: String): String? {
        if (activity.isFinishing) {
            return null
        }

        val pm = activity.getPackageManager()
        try {
            val versionCode = pm.getPackageInfo(
                "com.facebook.katana", 0)
                .versionCode
            if (versionCode >= 3002850) {
                // open new facebook app
                Log.d("facebook api", "new")
                return "fb://facewebmodal/f?href=" + facebook_url
            } else {
                // open old facebook app
                Log.d("facebook api", "old")
                return "fb://page/" + splitUrl(activity, facebook_url)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("facebook api", "exception")
            return facebook_url
        }
    }

    /**
     * Returns the text after ".com/" only when the url splits into exactly two parts, so "a.com/b"
     * gives "b". Otherwise the whole url is returned. A null context returns null.
     */
    fun splitUrl(context: Context?, url: String): String? {
        if (context == null) {
            return null
        }

        Log.d("Split string: ", "$url ")
        var deepLink: String? = url
        try {
            val parts = url.split(".com/".toRegex())
                .toTypedArray()
            // With no ".com/" in the url, parts has one element and this line throws. The empty
            // catch then leaves deepLink as the whole url.
            Log.d("Split string: ", parts[1] + " ")
            if (parts.size == 2)
                deepLink = parts[1]
        } catch (ex: Exception) {

        }

        return deepLink
    }

    /**
     * hiển thị màn hình thông báo
     */
    private fun replaceFragmentThongBao() {
        // Each call replaces whatever is in contanner_main with a fresh instance through the child
        // fragment manager, so reselecting a tab reloads it. The commit is asynchronous. A failing
        // transaction, such as a commit after the state is saved, is only logged.
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val fragment = FragmentThongBao()
            ft.replace(R.id.contanner_main, fragment)
            ft.commit()
        } catch (e: Exception) {
            Log.e(TAG, "replaceFragmentThongBao - Exception = " + e.message)
        }

    }

    /**
     * hiển thị màn hình tin tức
     */
    private fun replaceFragmentTinTuc() {
        // Same replace pattern as replaceFragmentThongBao, with a new FragmentTinTucGame.
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val fragment = FragmentTinTucGame()
            ft.replace(R.id.contanner_main, fragment)
            ft.commit()
        } catch (e: Exception) {
            Log.e(TAG, "replaceFragmentTinTuc - Exception = " + e.message)
        }

    }

    /**
     * Same replace pattern, with a new FragmentBXH.
     */
    private fun replaceFragmentBXH() {
        try {
            val fm = childFragmentManager
            val ft = fm.beginTransaction()
            val fragment = FragmentBXH()
            ft.replace(R.id.contanner_main, fragment)
            ft.commit()
        } catch (e: Exception) {
            Log.e(TAG, "replaceFragmentBXH - Exception = " + e.message)
        }


    }

    override fun onResume() {
        Log.i(TAG, "onResume")
        txtThongBao.requestFocus()
        txtThongBao.isClickable = true
        txtThongBao.isFocusable = true
        // Installed on every resume and replacing the previous one. Whenever the label gains
        // focus, it reselects the ThongBao tab and greys the others with color_normal rather than
        // txt_unfocus.
        txtThongBao.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {

                replaceFragmentThongBao()
                txtThongBao.setTextColor(Color.WHITE)
                txtBXH.setTextColor(activity!!.resources.getColor(R.color.color_normal))
                txtTinTuc.setTextColor(activity!!.resources.getColor(R.color.color_normal))
                txtTaiKhoan.setTextColor(activity!!.resources.getColor(R.color.color_normal))
                ivNotify.background = activity!!.resources
                    .getDrawable(R.drawable.vector_8)
                ivTinTuc.background = activity!!.resources
                    .getDrawable(R.drawable.union_unselect)
                ivBXH.background = activity!!.resources
                    .getDrawable(R.drawable.vector_9)
                if (view_thongbao != null) {
                    Log.i(TAG, "vao set view thong bao")
                    view_thongbao!!.visibility = View.VISIBLE
                } else {
                    Log.i(TAG, "khong vao set view thong bao")
                }

                if (view_tintuc != null) {
                    view_tintuc!!.visibility = View.GONE
                }
                if (view_bxh != null) {
                    view_bxh!!.visibility = View.GONE
                }
            }
        }

        super.onResume()
    }

    private fun checkPermission(): Boolean {
        // Checked against the host activity, which must still be attached.
        val result = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CALL_PHONE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        // Uses the fragment's requestPermissions, so the result reaches this fragment's
        // onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        requestPermissions(arrayOf(Manifest.permission.CALL_PHONE),
            PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray,
    ) {
        when (requestCode) {
            // An empty grantResults, as when the request is interrupted, is handled as a denial.
            PERMISSION_REQUEST_CODE -> if (grantResults.size > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    // The fallback number here is "1900 0000", while the button handler falls back
                    // to "" for the same key.
                    val mobile = SharedPrefHelper.readString(
                        mContext, "mobile", "1900 0000")
                    callPhone(mobile)
                } catch (e: Exception) {
                    Log.e(TAG, "Exception = " + e.message)
                }
            } else {
                Toast.makeText(mContext, "Permission Denied", Toast.LENGTH_SHORT).show()
                // After a denial the user sees a toast. If the permission is still missing, a
                // dialog lets them ask again, and OK re-runs requestPermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                        showMessageOKCancel("You need to allow access permissions",
                            DialogInterface.OnClickListener { dialog, which ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermission()
                                }
                            })
                    }
                }
            }
        }
    }

    /**
     * Cancel has no listener and only closes the dialog. OK runs okListener, and the activity must
     * be attached for the builder.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(activity!!)
            .setMessage(message)
            .setPositiveButton("OK", okListener)
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }
}
