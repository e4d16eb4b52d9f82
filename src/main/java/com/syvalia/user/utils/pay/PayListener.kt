/*
 * A single callback that the WeChat payment result handler calls after a successful payment.
 */
package com.syvalia.user.utils.pay

/**
 * 已付款
 */
interface PayListener {
    fun onPaySuccess()
}
