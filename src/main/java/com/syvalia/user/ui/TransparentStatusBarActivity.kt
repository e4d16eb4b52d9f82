/*
 * Serves as the base for title-bar screens. `onCreate` inflates the layout id that the subclass
 * returns from `setContentView()`, styles the title bar with a back icon, applies `StatusBarUtil`
 * to the window, and then calls `initView` and `initClick` in that order.
 */
package com.syvalia.user.ui

import android.os.Bundle
import android.os.Environment
import cn.sinata.xldutils.activity.TitleActivity
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.StatusBarUtil
import com.syvalia.user.R
import org.jetbrains.anko.backgroundColorResource
import java.io.File

/**
 * 状态栏沉浸式的activity
 */
abstract class TransparentStatusBarActivity : TitleActivity() {

    //用户id
    val userid by lazy { SPUtils.instance().getInt("userId") }

    abstract fun setContentView(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setContentView())
        titleBar.setTitleColor(R.color.textColor)
        titleBar.backgroundColorResource = R.color.white
        titleBar.leftView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back, 0, 0, 0)
        StatusBarUtil.initStatus(window)
        initView()
        initClick()
    }

    /**
     * Creates the `Luban/image` folder under external storage if needed and returns its path with
     * a trailing slash.
     */
    protected fun getPath(): String {
        val path = Environment.getExternalStorageDirectory().toString() + "/Luban/image/"
        File(path).mkdirs()
        return path
    }

    abstract fun initView()

    abstract fun initClick()
}
