/*
 * Holds one wallet transaction whose fields default to empty or zero, and derives a display label
 * from its numeric codes.
 */
package com.syvalia.user.network.entity

data class WalletRecord(
        val addTime: String = "",
        val id: Int = 0,
        val money: Double = 0.0,
        val payType: String = "",
        val pwType: Int = 0,
        val type: Int = 0
) {
    /**
     * pwType picks the label; for 1 and 2, type 1 gives the sale label and any other type the
     * refund label; unmatched codes, including the default 0, give an empty string.
     */
    val typeStr: String
        get() = when (pwType) {
            1 -> if (type == 1) "实时票务" else "实时票务退票"
            2 -> if (type == 1) "城乡票务" else "城乡票务退票"
            3 -> "充值"
            4 -> "用户提现"
            5 -> "出租车红包"
            6 -> "出租车取消服务费"
            7 -> "分享提成"
            8 -> "顺风车支付"
            9 -> "顺风车取消退款"
            10 -> "顺风车分享提成"
            11 -> "顺风车司机提成"
            else -> ""
        }
}
