package com.syvalia.user.utils.pay

import com.google.gson.annotations.SerializedName

/**
 * 支付参数: orderInfo for Alipay, the rest for a WeChat PayReq.
 */
data class PayInfo(
        val orderInfo: String? = null,
        val appid: String? = null,
        val partnerid: String? = null,
        val prepayid: String? = null,
        @SerializedName("package") val packageValue: String? = null,
        val noncestr: String? = null,
        val timestamp: String? = null,
        val sign: String? = null
)
