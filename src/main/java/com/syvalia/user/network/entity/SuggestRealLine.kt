/*
 * Joins car details, distance, start and end strings, and line and shift ids for a suggested line.
 */
package com.syvalia.user.network.entity

data class SuggestRealLine(
        val carId: Int = 0,
        val carModel: String = "",
        val carNum: String = "",
        val carType: String = "",
        val distance: Double = 0.0,
        val end: String = "",
        val lineId: Int = 0,
        val shiftId: Int = 0,
        val start: String = ""
)
