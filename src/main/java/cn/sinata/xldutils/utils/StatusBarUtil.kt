/*
 * Two window setups for the status bar: an opaque light bar, or a transparent one with content
 * drawn beneath it.
 */
package cn.sinata.xldutils.utils

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * 状态栏样式
 */
object StatusBarUtil {

    /**
     * 白色状态栏，深色图标
     */
    @JvmStatic
    fun initStatus(window: Window) {
        // The translucent flag must be off and bar backgrounds drawn for statusBarColor to take
        // effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.statusBarColor = Color.WHITE
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Without the light-status flag the icons stay white, so a gray bar keeps them
            // visible.
            window.statusBarColor = Color.GRAY
        }
    }

    /**
     * 透明状态栏，内容延伸到状态栏下，浅色图标
     */
    @JvmStatic
    fun initStatus2(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // Assigning replaces every earlier flag, including the light-status one, so the icons
        // return to light.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
