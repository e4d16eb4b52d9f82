/*
 * Holds a Position list, num and phone, each defaulting to empty or zero.
 */
package com.syvalia.user.network.entity

data class CityCountryHome(val list: List<Position> = listOf(), val num: Int = 0, val phone: String = "")
