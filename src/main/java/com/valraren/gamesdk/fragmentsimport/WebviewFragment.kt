/*
 * Loads the given link in a JavaScript-enabled web view that keeps navigation inside itself. The
 * view is built anew each time onCreateView runs, so the page loads again with it.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.valraren.gamesdk.utils.Constants
import com.valraren.splay.R

/**
 * Framework fragment that DetailTinTucDialog puts in its container to show the link in
 * argument "WEBVIEW_LINK" in a web view.
 */
class WebviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_webview, container, false)
        val webView = root.findViewById<WebView>(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        // Links open inside this view rather than in a browser.
        webView.webViewClient = WebViewClient()
        // An absent link loads an empty string.
        webView.loadUrl(arguments?.getString(Constants.WEBVIEW_LINK) ?: "")
        return root
    }
}
