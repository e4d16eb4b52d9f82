// Stand-in for FlycoTabLayout (com.flyco.tablayout.listener.CustomTabEntity): one tab's title and icons.
package com.flyco.tablayout.listener

interface CustomTabEntity {
    fun getTabTitle(): String

    fun getTabSelectedIcon(): Int

    fun getTabUnselectedIcon(): Int
}
