/*
 * Record of line and site ids, distance, money, and start and end names, all with default values.
 */
package com.syvalia.user.network.entity

data class SearchStation(
        val dis: Long = 0,
        val istu: Int = 0,
        val lineId: Int = 0,
        val money: Double = 0.0,
        val siteId: Int = 0,
        val startName: String = "",
        val endName: String = ""
)
