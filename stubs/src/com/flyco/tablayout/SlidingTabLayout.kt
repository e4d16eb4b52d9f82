// Stand-in for FlycoTabLayout (com.flyco.tablayout.SlidingTabLayout): a plain title strip kept in step with a ViewPager.
package com.flyco.tablayout

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var viewPager: ViewPager? = null
    private var currentTab = 0

    init {
        orientation = HORIZONTAL
    }

    fun setViewPager(vp: ViewPager, titles: Array<String>, fa: FragmentActivity, fragments: ArrayList<Fragment>) {
        // Empty titles are accepted here; FlycoTabLayout throws IllegalStateException for them.
        viewPager = vp
        vp.adapter = object : FragmentPagerAdapter(fa.supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getCount(): Int = fragments.size

            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        removeAllViews()
        titles.forEachIndexed { i, title ->
            val tv = TextView(context)
            tv.text = title
            tv.gravity = Gravity.CENTER
            tv.textSize = 15f
            tv.setOnClickListener { vp.currentItem = i }
            addView(tv, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Each call adds another listener, where FlycoTabLayout removes its own before adding it
        // again.
        vp.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                currentTab = position
                updateTabs()
            }
        })
        currentTab = vp.currentItem
        updateTabs()
    }

    fun setCurrentTab(currentTab: Int) {
        this.currentTab = currentTab
        viewPager?.currentItem = currentTab
        updateTabs()
    }

    private fun updateTabs() {
        for (i in 0 until childCount) {
            val tv = getChildAt(i) as TextView
            tv.isSelected = i == currentTab
            tv.setTextColor(if (i == currentTab) CommonTabLayout.SELECT_COLOR else CommonTabLayout.UNSELECT_COLOR)
        }
    }
}
