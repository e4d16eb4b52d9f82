/*
 * Holds one shift record as immutable values: vehicle and driver details, start, end and stop
 * names with their coordinates, times kept as strings, a money amount, counts and state codes,
 * with no behaviour of its own.
 */
package com.syvalia.user.network.entity

/**
 * Every parameter defaults to zero, 0.0 or an empty string, so a Shift can be built from partial
 * data with absent values read as those defaults, never null.
 */
data class Shift(
    val beLat: Double = 0.0,
    val beLon: Double = 0.0,
    val carId: Int = 0,
    val carModel: String = "",
    val carNum: String = "",
    val driverName: String = "",
    val cityId: Int = 0,
    val siteIdEnd: Int = 0,

    val duration: Int = 0,
    val companyId: Int = 0,
    val vehicleType: String = "",
    val enLat: Double = 0.0,
    val distance: Double = 0.0,

    val siteIdEndLon: Double = 0.0,
    val siteIdEndLat: Double = 0.0,

    val enLon: Double = 0.0,
    val endName: String = "",
    val siteNameEnd: String = "",

    val zdTime: String = "",
    val busTime: String = "",
    val busStartTime: String = "",

    val id: Int = 0,
    val lat: Double = 0.0,
    val lineId: Int = 0,
    val lon: Double = 0.0,
    val money: Double = 0.0,
    val num: Int = 0,
    val siteId: Int = 0,
    val shiftId: Int = 0,
    val siteName: String = "",
    val sort: Int = 0,
    val startName: String = "",
    val mdName: String = "",
    val startTime: String = "",
    val state: Int = 0,
    val stopTime: Int = 0,
    val mbShiftId: Int = 0,
    val remainingNum: Int = 0,
    val tims: String = "",
    val yjdd: String = "",/*预计到达*/
    val yjddsjc: String = "",/*预计到达时间差*/
    val yu: Int = 0
)
