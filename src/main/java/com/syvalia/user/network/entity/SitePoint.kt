/*
 * Describes one site: its coordinates, distance, name, estimated time, sort order and stop time.
 */
package com.syvalia.user.network.entity

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
data class SitePoint(
        val id: Int = 0,
        val distance: Double = 0.0,
        val isType: Int = 0,
        val lat: Double = 0.0,
        val lon: Double = 0.0,
        val siteName: String = "",
        val estimatedTime: String = "",
        val sort: Int = 0,
        val stopTime: Int = 0
)
