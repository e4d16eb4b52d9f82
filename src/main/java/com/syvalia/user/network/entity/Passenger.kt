/*
 * Holds one passenger linked to an order and a user; every field defaults to empty text or zero.
 */
package com.syvalia.user.network.entity

data class Passenger(
    val addTime: String = "",
    val address: String = "",
    val id: Int = 0,
    val identity: String = "",
    val isOneself: Int = 0,  //	是否为本人
    val name: String = "",
    val orderId: Int = 0,    //	订单ID
    val serialNumber: Int = 0,   //	乘客序号
    val sex: String = "", //	性别
    val userId: Int = 0,  //	用户ID
)
