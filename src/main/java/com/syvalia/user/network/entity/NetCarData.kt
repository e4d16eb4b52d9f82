/*
 * Holds a city id, an image list and a url, each defaulting to zero or empty.
 */
package com.syvalia.user.network.entity

data class NetCarData(
    val cityId: Int = 0,
    val imgs: List<Img> = listOf(),
    val url: String = ""
)
