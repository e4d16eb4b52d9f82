/*
 * Shows a web page and up to three clickable images for the current city. initView configures the
 * WebView, then requests data with SyvaliaApp.cityId. On success, it loads the returned URL and
 * binds the first three image entries to iv_1 through iv_3. Each image opens its link through
 * gotoBrowser.
 */
package com.syvalia.user.ui.home

import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.facebook.drawee.view.SimpleDraweeView
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.NetCarData
import com.syvalia.user.ui.TransparentStatusBarActivity

class NetCarActivity : TransparentStatusBarActivity() {
    override fun initView() {
        setTitle("网约车")
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.defaultTextEncodingName = "utf-8" //设置字符集
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true //开启本地DOM存储
        // This anonymous WebChromeClient has no overrides, so the WebView gets default chrome
        // handling.
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
        }
        // Passing true also clears disk cache files, so the page loaded later is fetched fresh.
        findViewById<WebView>(R.id.webView).clearCache(true)
        // The request runs after the WebView is configured, so loadUrl in onSuccess uses these
        // settings.
        getData()
    }

    private fun getData() {
        HttpManager.netCar(SyvaliaApp.cityId).defaultScheduler()
            .subscribe(object : ResultDataSubscriber<NetCarData>(this) {
                override fun onSuccess(msg: String?, data: NetCarData?) {
                    if (data != null) {
                        findViewById<WebView>(R.id.webView).loadUrl(data.url)
                        // Only indexes 0 to 2 are bound, so extra entries are ignored. With fewer
                        // entries, the remaining image views keep their layout defaults and get no
                        // listener.
                        data.imgs.forEachIndexed { index, imgsData ->
                            when (index) {
                                0 -> {
                                    findViewById<SimpleDraweeView>(R.id.iv_1).setImageURI(data.imgs[0].img)
                                    findViewById<SimpleDraweeView>(R.id.iv_1).setOnClickListener {
                                        gotoBrowser(data.imgs[0].url)
                                    }
                                }
                                1 -> {
                                    findViewById<SimpleDraweeView>(R.id.iv_2).setImageURI(data.imgs[1].img)
                                    findViewById<SimpleDraweeView>(R.id.iv_2).setOnClickListener {
                                        gotoBrowser(data.imgs[1].url)
                                    }
                                }

                                2 -> {
                                    findViewById<SimpleDraweeView>(R.id.iv_3).setImageURI(data.imgs[2].img)
                                    findViewById<SimpleDraweeView>(R.id.iv_3).setOnClickListener {
                                        gotoBrowser(data.imgs[2].url)
                                    }
                                }
                            }
                        }
                    }
                    dismissDialog()
                }

                // Returns true here, while the prefill request in the passenger screen returns
                // false.
                override fun isShowToast() = true
                // dismissDialog runs on both paths, after super.onError has done its own handling.
                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }
            })
    }

    fun gotoBrowser(link: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val url = if (!link.startsWith("http"))
            "http://$link"
        else
            link
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    override fun initClick() {
    }

    override fun setContentView() = R.layout.activity_net_car
}
