/*
 * Shows one web page, with JavaScript enabled, under the title bar, taking its address and title
 * from the starting intent.
 */
package cn.sinata.xldutils.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import cn.sinata.xldutils.R

/**
 * 网页：extra "url" 为地址，"title" 为标题
 */
open class WebViewActivity : TitleActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.xld_activity_webview)
        webView = findViewById<WebView>(R.id.xld_web_view)!!
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links inside this view instead of handing them to
        // another app.
        webView.webViewClient = WebViewClient()
        title = intent.getStringExtra("title") ?: ""
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
