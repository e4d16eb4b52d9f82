/*
 * Describes one message with title, text, add time, read flag, type codes, order id and user id,
 * all defaulted.
 */
package com.syvalia.user.network.entity

data class Msg(
    val addTime: String = "",
    val context: String = "",  // 内容
    val id: Int = 0,
    val isRead: Int = 0,
    val isType: Int = 0,
    val title: String = "",
    val orderId: String = "",
    val type: Int = 0,
    val userId: Int = 0
)
