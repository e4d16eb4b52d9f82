/*
 * Activity with a title bar above a content frame. Its own layout is set once in onCreate, and
 * later setContentView calls inflate into the frame.
 */
package cn.sinata.xldutils.activity

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import cn.sinata.xldutils.R
import cn.sinata.xldutils.view.TitleBar

/**
 * 顶部标题栏 + 下方内容；setContentView的布局放在标题栏下面
 */
open class TitleActivity : BaseActivity() {

    lateinit var rootLayout: LinearLayout
        private set
    lateinit var titleBar: TitleBar
        private set
    private lateinit var contentLayout: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Calls the base version, because this class's override would inflate into contentLayout,
        // which is not yet assigned.
        super.setContentView(R.layout.xld_activity_title)
        rootLayout = findViewById<LinearLayout>(R.id.xld_root)!!
        titleBar = findViewById<TitleBar>(R.id.xld_title_bar)!!
        contentLayout = findViewById<FrameLayout>(R.id.xld_content)!!
        titleBar.titleView.text = title
        titleBar.leftView.setOnClickListener { finish() }
    }

    override fun setContentView(layoutResID: Int) {
        // Clears first, so each call replaces the previous content instead of stacking it.
        contentLayout.removeAllViews()
        layoutInflater.inflate(layoutResID, contentLayout, true)
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        if (::titleBar.isInitialized) {
            titleBar.titleView.text = title
        }
    }
}
