/*
 * Coupon value holder; money and usableMoney are Doubles defaulting to 0.0.
 */
package com.syvalia.user.network.entity

data class Coupon(val couponName: String = "", val id: Int = 0, val money: Double = 0.0,
                  val pastTime: String = "", val usableMoney: Double = 0.0)
