/*
 * Shows a fixed missing-account-info screen whose only action is a close button that finishes the
 * host activity with RESULT_OK. It also records a screen view in initVariables.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class MissingInfoAccountFragment: BaseFragment() {

    //region Overrided
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_missing_info_account, container, false)

        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        val imgLogo = mParent!!.findViewById<ImageView>(R.id.logo)

        // INVISIBLE rather than GONE, so the logo and divider keep their space in the layout.
        imgLogo.visibility = View.INVISIBLE
        val viewDivider = mParent!!.findViewById<View>(R.id.view_divider_below)
        viewDivider.visibility = View.INVISIBLE

        btnClose.setOnClickListener(View.OnClickListener {
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        })

        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "missing_info_account")
    }

    /**
     * Left empty because this screen has no form or title to set up.
     */
    override fun initActions() {
    }
    //endregion
}
