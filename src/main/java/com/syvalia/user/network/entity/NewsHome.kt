/*
 * Wraps a NewsItem list with a message, an order id and an order type.
 */
package com.syvalia.user.network.entity

data class NewsHome(
    val fdb: List<NewsItem> = listOf(),
    val msg: String = "",
    val orderId: Int = 0,
    val orderType: Int = 0
)
