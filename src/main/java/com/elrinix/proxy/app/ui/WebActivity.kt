/*
 * Opens a single WebView screen on top of the PageBar base class. bindUiView inflates activity_web
 * and keeps its WebView. startUiView sets the toolbar title from the title extra and the back
 * icon. startUiEvent then loads the URL extra into that WebView.
 */
package com.elrinix.proxy.app.ui

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat

import com.elrinix.proxy.app.Constant
import com.elrinix.proxy.app.R

/**
 * Shows the page passed by Constant.intentWebViewActivity (a local asset page such as the privacy
 * policy or the terms), with the passed title in the toolbar.
 */
class WebActivity : PageBar() {

    private lateinit var webView: WebView

    /**
     * requireViewById throws IllegalArgumentException when activity_web has no view with id
     * webView, so a wrong layout fails here instead of in startUiEvent.
     */
    override fun bindUiView(): View {
        val root = layoutInflater.inflate(R.layout.activity_web, null)
        webView = ViewCompat.requireViewById(root, R.id.webView)
        return root
    }

    override fun startUiView() {
        // A missing title extra becomes an empty title rather than a null one.
        setPageTitleStr(intent.getStringExtra(Constant.INTENT_WEB_TITLE).orEmpty())
        bindBackRes(R.drawable.ic_arrow_back)
    }

    override fun startUiEvent() {
        // Without a URL extra nothing is loaded. Reading webView before bindUiView has set it
        // throws UninitializedPropertyAccessException.
        intent.getStringExtra(Constant.INTENT_WEB_URL)?.let { webView.loadUrl(it) }
    }

    override fun bindNativeContainerView(): FrameLayout? = null
}
