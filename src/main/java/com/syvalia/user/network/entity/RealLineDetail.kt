/*
 * Carries one line's vehicle, shift, remaining-count and stop data, with a default on every
 * property.
 */
package com.syvalia.user.network.entity

/**
 * With every property defaulted, it can be built with no arguments; lineSites cannot be
 * reassigned, but its ArrayList stays mutable.
 */
data class RealLineDetail(
    val busStartTime: String = "",
    val busTime: String = "",
    val carId: Int = 0,
    val carModel: String = "",
    val carNum: String = "",
    val carType: String = "",
    val distance: Double = 0.0,
    val endName: String = "",
    val lineId: Int = 0,
    val shiftId: Int = 0,
    val surplusCount: Int = 0,
    val siteName: String = "",
    val lineSites: ArrayList<SitePoint> = arrayListOf(),
    val startName: String = ""
)
