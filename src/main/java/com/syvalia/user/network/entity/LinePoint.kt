/*
 * Holds one point with latitude, longitude, site name and integer type.
 */
package com.syvalia.user.network.entity

data class LinePoint(
    val isType: Int = 0,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val siteName: String = ""
)
