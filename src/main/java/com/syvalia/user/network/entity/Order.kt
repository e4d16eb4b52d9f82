/*
 * Immutable order record; every field has a default, so Order() needs no arguments.
 */
package com.syvalia.user.network.entity

data class Order(
    val addTime: String = "",
    val djs: String = "",
    val lxPhone: String = "",
    val money: Double = 0.0,
    val num: Int = 0,
    val orderId: Int = 0,
    val orderNum: String = "",
    val type: Int = 0
)
