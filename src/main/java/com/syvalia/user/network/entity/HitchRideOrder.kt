/*
 * Holds one hitch-ride order with a default for every field and is Serializable so it can be
 * passed whole; two computed properties read state to give a status label and a color resource.
 */
package com.syvalia.user.network.entity

import com.syvalia.user.R
import java.io.Serializable

data class HitchRideOrder(
        val addTime: String = "",
        val endName: String = "",
        val headImg: String = "",
        val phone: String = "",
        val id: Int = 0,
        val djs: Int = 0, //倒计时
        val type: Int = 0,
        val userOrderId: Int = 0,
        val driverOrderId: Int = 0,
        val money: Double = 0.0,
        val distance: Double = 0.0,
        val evaluateScore: Double = 0.0,
        val evaluateScoreUser: Int = 0,
        val num: Int = 0,
        val driverId: Int = 0,
        val totalOrders: Int = 0,
        val isEvaluate: Int = 0,
        val sex: String = "",
        val content: String = "",
        val startName: String = "",
        val name: String = "",
        val carNum: String = "",
        val carType: String = "",
        val startTime: String = "",
        val state: Int = 0,
        val userId: Int = 0
) : Serializable{
    /**
     * States 1 to 6 map to labels; any other value, including the default 0, yields an empty
     * string.
     */
    val statusStr: String
        get() = when(state){
            1 -> "待付款"
            2 -> "发布中"
            3 -> "待出行"
            4 -> "出行中"
            5 -> "已完成"
            6 -> "已取消"
            else -> ""
        }

    val statusColor: Int
        get() = when(state){
            // Only states 2 and 4 are orange; for example, state 3 uses textColor99. This returns
            // a resource id, not a color value.
            2, 4 -> R.color.colorOrange
            else -> R.color.textColor99
        }
}
