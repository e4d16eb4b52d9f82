/*
 * Banner data holder; every property has a default, allowing no-argument construction.
 */
package com.syvalia.user.network.entity

data class Banner(val context: String = "", val id: Int = 0, val img: String = "", val type: Int = 0)
