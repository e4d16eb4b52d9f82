/*
 * Carries one vehicle's current line, shift and site data; data-class equality compares all eleven
 * properties, which default to empty strings and zeros.
 */
package com.syvalia.user.network.entity

data class RealTimeLine(
    val carId: Int = 0,
    val carModel: String = "",
    val carNum: String = "",
    val carType: String = "",
    val distance: Double = 0.0,
    val end: String = "",
    val lineId: Int = 0,
    val shiftId: Int = 0,
    val siteId: Int = 0,
    val siteName: String = "",
    val start: String = ""
)
