/*
 * Holds a named place with city, coordinates and distance; it is Serializable, and lat, lon and
 * name stay mutable.
 */
package com.syvalia.user.network.entity

import java.io.Serializable

data class Position(
    val addTime: String = "",
    val cityName: String = "",
    val cityId: Int = 0,
    val distance: Double = 0.0,
    val id: Int = 0,
    var lat: Double = 0.0,
    var lon: Double = 0.0,
    var name: String = ""
) : Serializable
