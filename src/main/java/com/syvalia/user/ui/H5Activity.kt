/*
 * Reuses the library web view screen and restyles its status bar and title bar with a white
 * background, the app text colour and a back icon.
 */
package com.syvalia.user.ui

import android.os.Bundle
import cn.sinata.xldutils.activity.WebViewActivity
import cn.sinata.xldutils.utils.StatusBarUtil
import com.syvalia.user.R
import org.jetbrains.anko.backgroundColorResource

class H5Activity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The styling calls come after super.onCreate, so they change the title bar that the base
        // screen has already set up.
        super.onCreate(savedInstanceState)
        StatusBarUtil.initStatus(window)
        titleBar.setTitleColor(R.color.textColor)
        titleBar.backgroundColorResource = R.color.white
        titleBar.leftView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back, 0, 0, 0)
    }

}
