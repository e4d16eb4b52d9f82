/*
 * Pairs a CityCountryTicketDetail with site and coordinate fields; currTime, djs, djd and order
 * have no defaults.
 */
package com.syvalia.user.network.entity

data class OrderDetail(
    val currTime: String,
    val djs: String,
    val djd: String,
    val siteName: String = "",
    val distance: Double = 0.0,
    val lon: Double = 0.0,
    val lat: Double = 0.0,
    val order: CityCountryTicketDetail
)
