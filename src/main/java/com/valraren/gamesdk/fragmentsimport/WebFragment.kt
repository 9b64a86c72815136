/*
 * Loads one page in a JavaScript-enabled web view and closes by popping the register back stack.
 * onCreateView derives isPrivacy from the arguments. pageUrl picks the page from that flag and the
 * current language, and initActions chooses the title from the same flag.
 */
package com.valraren.gamesdk.fragmentsimport

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton

import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

/**
 * Terms of Service or Privacy page of the register screens. Argument "link" is "tos" or
 * "privacy"; the page is the URL stored by SplayConfig for the current language.
 */
class WebFragment : BaseFragment() {
    private var isPrivacy = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mParent = inflater.inflate(R.layout.fragment_web, container, false)
        // Any value other than PRIVACY, an absent one included, shows the Terms page.
        isPrivacy = TextUtils.equals(arguments?.getString(Constants.WEB_LINK), Constants.PRIVACY)
        val webView = mParent!!.findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // Links open inside this view rather than in a browser.
        webView.webViewClient = WebViewClient()
        // With no URL stored, an empty string is loaded.
        webView.loadUrl(pageUrl() ?: "")
        // Back to the register form, which added this screen to the back stack.
        mParent!!.findViewById<ImageButton>(R.id.btn_close).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
        return mParent
    }

    private fun pageUrl(): String? {
        // Vietnamese selects the _vi URLs; every other language uses the _en ones.
        val vi = TextUtils.equals(LocaleManager.getLanguage(mContext), LocaleManager.LANGUAGE_VIETNAMESE)
        return if (isPrivacy) {
            if (vi) preferenceHelper!!.privacy_url_vi else preferenceHelper!!.privacy_url_en
        } else {
            if (vi) preferenceHelper!!.tos_url_vi else preferenceHelper!!.tos_url_en
        }
    }

    override fun initVariables() {
    }

    override fun initActions() {
        // isPrivacy is set only in onCreateView; before that it is false and the Terms title is
        // used.
        setTitle(getString(if (isPrivacy) R.string.lbl_pivacy_policy else R.string.tos_2))
    }
}
