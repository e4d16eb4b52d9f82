/*
 * Holds one taxi order, with every field defaulting to zero or an empty string. It derives a
 * display label and a colour resource from state and isEvaluate, and both getters split on the
 * same state cases.
 */
package com.syvalia.user.network.entity

import com.syvalia.user.R

data class TaxiOrder(
    val addTime: String = "",
    val arrivalTime: Int = 0,
    var arriveTime: String = "",
    val carNum: String = "",
    val carType: String = "",
    val distance: Double = 0.0,
    val driverId: Int = 0,
    val endLat: Double = 0.0,
    val endLon: Double = 0.0,
    val endName: String = "",
    val evaluateScore: String = "",
    val headImg: String = "",
    val id: Int = 0,
    val isEvaluate: Int = 0,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val name: String = "",
    val orderNum: String = "",
    val phone: String = "",
    val startLat: Double = 0.0,
    val startLon: Double = 0.0,
    val startName: String = "",
    val content: String = "",

    val state: Int = 0,
    val score: Int = 0,
    val totalOrders: Int = 0

) {
    val statusStr: String
        get() {
            // Stays empty for any state outside 1..7, including the default 0.
            var suc = ""
            when (this.state) {
                1 -> suc = "待支付"
                2 -> suc = "待接单"
                3, 4, 5 -> suc = "进行中"
                6 -> suc = "已取消"
                // State 7 with isEvaluate 1 gives 待评价; any other isEvaluate value gives 已完成.
                7 -> suc = if (isEvaluate == 1) "待评价" else "已完成"
            }
            return suc
        }

    val statusColorRes: Int
        get() = if (this.state in 1..5 || (this.state == 7 && isEvaluate == 1)) {
            R.color.colorOrange
        } else {
            R.color.textColor99
        }
}
