/*
 * Holds one ticket order as an immutable value: order and payment times, route points as a name
 * with latitude and longitude, vehicle and driver contact, money amounts, state codes and the
 * passenger list.
 */
package com.syvalia.user.network.entity

/**
 * Every property has a default, so an instance can be built with no arguments or only some of
 * them; unset strings are empty, numbers are zero, and passengerList is a new empty ArrayList for
 * each instance. As a data class, its equals, hashCode, copy and toString cover all these
 * properties, passengerList included. Money amounts are Double, except tuiMoney, which is a
 * String.
 */
data class CityCountryTicketDetail(
        val addTime: String = "",       //下单时间
        val payTime: String = "",       //支付时间
        val balancMoney: Double = 0.0,  //余额
        val begLat: Double = 0.0,
        val begLon: Double = 0.0,
        val begName: String = "",
        val busTime: String = "",       //始发时间
        val carModel: String = "",      //车型
        val vehicleType: String = "",   //车型
        val carNum: String = "",        //车牌
        val cfLat: Double = 0.0,
        val cfLon: Double = 0.0,
        val cfName: String = "",
        val checkNum: Int = 0,
        val cityId: Int = 0,
        val cityName: String = "",
        val djMoney: Double = 0.0,
        val driverPhone: String = "",
        val dzLat: Double = 0.0,
        val mdLat: Double = 0.0,
        val dzLon: Double = 0.0,
        val mdLon: Double = 0.0,
        val dzName: String = "",
        val mdName: String = "",
        val endLat: Double = 0.0,
        val endLon: Double = 0.0,
        val endName: String = "",
        val id: Int = 0,
        val isDai: Int = 0,
        val isTu: Int = 0,
        val jlStart: Int = 0,
        val jsEnd: Int = 0,
        val lineId: Int = 0,
        val lxPhone: String = "",   //车主电话
        val money: Double = 0.0,
        val num: Int = 0,
        val orderNum: String = "",
        val seatNumber: String = "",
        val payType: String = "",
        val shiftId: Int = 0,
        val siteId: Int = 0,
        val endId: Int = 0,
        val startLat: Double = 0.0,
        val startLon: Double = 0.0,
        val startName: String = "",
        val state: Int = 0,
        val tuiMoney: String = "",
        val tuiNum: Int = 0,
        val type: Int = 0,
        val userId: Int = 0,
        val xsMoney: Double = 0.0,
        val serviceMoney: Double = 0.0,  //服务费
        val couponMoney: Double = 0.0,  //优惠券费用
        val ygTime: String = "",
        val passengerList: List<Passenger> = ArrayList()
)
