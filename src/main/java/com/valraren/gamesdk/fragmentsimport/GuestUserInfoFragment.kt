/*
 * Shows a guest account's id and username, taken from the fragment arguments, with mobile and
 * email always set to a not-set label. Finish swaps this screen for RegisterGuestAccountFragment
 * in the host's container, and close ends the host activity with RESULT_OK.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class GuestUserInfoFragment : BaseFragment(), View.OnClickListener {
    private var btnFinish: Button? = null
    private var btnClose: ImageButton? = null

    private var tvUserId:TextView? = null
    private var tvUsername:TextView? = null
    private var tvMobile:TextView? = null
    private var tvEmail:TextView? = null

    private var args: Bundle? = null
    private var username:String? = null
    private var userid:String? = null

    //region Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_guest_login_info, container, false)

        // Must run before the text views are filled, since it sets username and userid; a missing
        // key leaves the value null and that view blank.
        processArguments()

        tvUserId = mParent!!.findViewById(R.id.tv_user_id)
        tvUsername = mParent!!.findViewById(R.id.tv_username)
        tvMobile = mParent!!.findViewById(R.id.tv_mobile)
        tvEmail = mParent!!.findViewById(R.id.tv_email)

        tvUserId!!.setText(userid)
        tvUsername!!.setText(username)

        // Mobile and email are never read from the arguments, so both always show the placeholder.
        tvMobile!!.setText(getText(R.string.field_not_set))
        tvEmail!!.setText(getText(R.string.field_not_set))

        btnFinish = mParent!!.findViewById(R.id.btn_finish)
        btnClose = mParent!!.findViewById(R.id.btn_close)
        btnFinish!!.setOnClickListener(this)
        btnClose!!.setOnClickListener(this)

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "guest_account_info")
    }

    override fun initActions()
    {
        setTitle(getString(R.string.lbl_account_info))
    }
    //endregion

    //region Private methods
    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("com.valraren.gamesdk.user_name")) {
                username = args!!.getString("com.valraren.gamesdk.user_name")
            }

            if (args!!.containsKey("com.valraren.gamesdk.user_id")) {
                userid = args!!.getString("com.valraren.gamesdk.user_id")
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_finish ->
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                } else {
                    mLastClickTime = SystemClock.elapsedRealtime()
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val registerFragment = RegisterGuestAccountFragment()
                    // The replace is committed without addToBackStack, so Back does not return to
                    // this screen.
                    fragmentTransaction.replace(R.id.container, registerFragment).commit()
                }
            R.id.btn_close ->
            {
                // Closing finishes the host activity rather than removing only this fragment.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
        }
    }
    //endregion

}
