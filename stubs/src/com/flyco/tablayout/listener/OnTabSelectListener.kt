// Stand-in for FlycoTabLayout (com.flyco.tablayout.listener.OnTabSelectListener): tab click callbacks.
package com.flyco.tablayout.listener

interface OnTabSelectListener {
    fun onTabSelect(position: Int)

    fun onTabReselect(position: Int)
}
