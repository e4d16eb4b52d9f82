/*
 * Holds one order whose fields all default to empty text or zero. statusStr maps state codes 1 to
 * 4 to their own labels and any other code to the last label. formatTime drops a '0' at fixed
 * indexes of busTime.
 */
package com.syvalia.user.network.entity

data class OrderRecord(
    val busTime: String = "",
    val carNum: String = "",
    val cfName: String = "",
    val dzName: String = "",
    val id: Int = 0,
    val num: Int = 0,
    val state: Int = 0,
    val type: Int = 0
) {
    val statusStr: String
        get() {
            return when (state) {
                1 -> "待支付"
                2 -> "待接单"
                3 -> "已支付"
                4 -> "已完成"
                else -> "已取消"
            }
        }

    //按固定位置 12、8、5 从后往前去掉 '0'，前面的下标不受影响
    fun formatTime(): String {
        // An empty busTime returns early, since indexing it would throw.
        if (busTime.isEmpty()) return ""
        val timeStr = StringBuilder(busTime)
        // Deleting from the highest index first keeps indexes 8 and 5 valid. A non-empty busTime
        // shorter than 13 characters throws here.
        if (timeStr[12] == '0') timeStr.deleteCharAt(12)
        if (timeStr[8] == '0') timeStr.deleteCharAt(8)
        if (timeStr[5] == '0') timeStr.deleteCharAt(5)
        return timeStr.toString()
    }
}
