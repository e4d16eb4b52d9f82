/*
 * Describes one trip with its stations, vehicle, driver, price, seat count and departure time;
 * every field has a default, so absent values become zero or empty.
 */
package com.syvalia.user.network.entity

data class Line(
    val addTime: String = "",
    val beginId: Int = 0,
    val cityId: Int = 0,
    val code: String = "",
    val companyId: Int = 0,
    val dis: Long = 0, //距离
    val end: String = "",
    val siteName: String = "", //起点站
    val endId: Int = 0,
    val remainingNum: Int = 0,
    val money: Double = 0.0, //价格
    val distance: Double = 0.0,
    val istu: Int = 0,
    val id: Int = 0, //行程ID
    val duration: Int = 0,
    val name: String = "",
    val driverName: String = "",
    val carType: String = "",
    val startName: String = "",
    val vehicleType: String = "", //车型
    val siteNameEnd: String = "", //终点站
    val carNum: String = "",
    val pointId: String = "",
    val xybTime: String = "", //发车时间
    val start: String = "",
    val state: Int = 0
)
