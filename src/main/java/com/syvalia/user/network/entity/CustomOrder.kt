/*
 * Order record of strings plus integer id and number; every property has a default, so
 * CustomOrder() gives an empty instance.
 */
package com.syvalia.user.network.entity

data class CustomOrder(val addTime: String = "", val end: String = "", val name: String = "",
                       val phone: String = "", val qgPhone: String = "", val id: Int = 0,
                       val number: Int = 0, val start: String = "", val startTime: String = "", val endTime: String = "")
