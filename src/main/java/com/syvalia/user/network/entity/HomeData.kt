/*
 * Holds home data with a default for every field; only msg can be reassigned.
 */
package com.syvalia.user.network.entity

data class HomeData(
        val banner: Banner = Banner(),
        var msg: String = "",
        val orderId: Int = 0,
        val couponNumber: Int = 0,
        val couponMoney: String = "0",
        val orderType: Int = 0
)
