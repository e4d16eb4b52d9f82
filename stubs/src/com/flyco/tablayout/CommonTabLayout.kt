// Stand-in for FlycoTabLayout (com.flyco.tablayout.CommonTabLayout): a plain strip of icon+title tabs; clicking selects.
package com.flyco.tablayout

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener

class CommonTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val tabs = ArrayList<CustomTabEntity>()
    private var listener: OnTabSelectListener? = null

    var currentTab: Int = 0
        set(value) {
            field = value
            updateTabs()
        }

    init {
        orientation = HORIZONTAL
    }

    fun setTabData(tabEntitys: ArrayList<CustomTabEntity>) {
        // An empty list just clears the strip here; FlycoTabLayout throws IllegalStateException
        // for an empty one.
        tabs.clear()
        tabs.addAll(tabEntitys)
        removeAllViews()
        tabs.forEachIndexed { i, entity ->
            val tv = TextView(context)
            tv.text = entity.getTabTitle()
            tv.gravity = Gravity.CENTER
            tv.textSize = 12f
            tv.setPadding(0, 6, 0, 6)
            tv.setOnClickListener {
                if (currentTab == i) {
                    listener?.onTabReselect(i)
                } else {
                    currentTab = i
                    listener?.onTabSelect(i)
                }
            }
            addView(tv, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        updateTabs()
    }

    fun setOnTabSelectListener(listener: OnTabSelectListener) {
        this.listener = listener
    }

    private fun updateTabs() {
        for (i in 0 until childCount) {
            val tv = getChildAt(i) as TextView
            val selected = i == currentTab
            tv.isSelected = selected
            tv.setTextColor(if (selected) SELECT_COLOR else UNSELECT_COLOR)
            val entity = tabs[i]
            tv.setCompoundDrawablesWithIntrinsicBounds(0, if (selected) entity.getTabSelectedIcon() else entity.getTabUnselectedIcon(), 0, 0)
        }
    }

    companion object {
        internal val SELECT_COLOR = Color.parseColor("#1E88E5")
        internal val UNSELECT_COLOR = Color.parseColor("#999999")
    }
}
