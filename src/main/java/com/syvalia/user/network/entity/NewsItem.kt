/*
 * Carries the same nine fields as NewsBanner, each defaulting to zero or an empty string.
 */
package com.syvalia.user.network.entity

data class NewsItem(
    val addTime: String = "",
    val cityId: Int = 0,
    val context: String = "",
    val id: Int = 0,
    val img: String = "",
    val isDing: Int = 0,
    val sort: Int = 0,
    val state: Int = 0,
    val title: String = ""
)
