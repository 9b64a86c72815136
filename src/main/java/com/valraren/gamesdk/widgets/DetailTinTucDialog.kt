/*
 * Dialog that shows a news item either as a web page or as a detail screen inside one container.
 * The three-argument constructor stores the id and link in the arguments bundle. onCreateView
 * reads them back through the id_new and link getters, then commits one child fragment into the
 * container with childFragmentManager. The window background is made transparent, and the theme
 * comes from getTheme.
 */
package com.valraren.gamesdk.widgets

import android.annotation.SuppressLint
import android.app.DialogFragment
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.valraren.gamesdk.fragments.Fragment_Detail
import com.valraren.gamesdk.fragmentsimport.WebviewFragment
import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R

@SuppressLint("ValidFragment")
class DetailTinTucDialog : DialogFragment {

    // Kept in the arguments, so Android can rebuild the dialog with the no-argument constructor
    val id_new: Int get() = arguments.getInt("id_new")
    /**
     * With no stored link this falls back to an empty string, so onCreateView takes the detail
     * branch.
     */
    val link: String get() = arguments.getString("link", "")
    val mContext: Context get() = activity
    private val TAG = DetailTinTucDialog::class.java.simpleName
    var txt_banner: TextView? = null

    private lateinit var frameLayout: FrameLayout

    constructor()

    constructor(id_new: Int, link: String, mContext: Context) {
        arguments = Bundle().apply { putInt("id_new", id_new); putString("link", link) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val mParent = inflater.inflate(R.layout.activity_image_button, container, false)
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        frameLayout = mParent.findViewById(R.id.container_button_ingame)
        // clip the container to its outline
        frameLayout.setClipToOutline(true)
        // a link containing "http" is shown in a web view, otherwise the news detail is loaded by id
        if(!TextUtils.isEmpty(link) && link.contains("http")){
            replaceFragmentWebview(link)
        }else{
            replaceFragmentDetail()
        }
        return mParent
    }


    /**
     * Passes id_new to Fragment_Detail under the key "id"; for example, id_new 42 becomes args
     * "id" = 42.
     */
    private fun replaceFragmentDetail() {
        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        val args = Bundle()
        args.putInt("id", id_new)
        val detailFragment = Fragment_Detail()
        detailFragment.arguments = args
        // replace removes any fragment already in the container, so only one child is shown at a
        // time.
        ft.replace(R.id.container_button_ingame, detailFragment)
        ft.commit()

    }
    private fun replaceFragmentWebview(link: String) {
        Log.i(TAG, "replaceFragmentWebview")

        val fm = childFragmentManager
        val ft = fm.beginTransaction()
        val args = Bundle()
        args.putString(Constants.WEBVIEW_LINK, link)
        val webviewFragment = WebviewFragment()
        webviewFragment.arguments = args
        ft.replace(R.id.container_button_ingame, webviewFragment)
        ft.commit()
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
