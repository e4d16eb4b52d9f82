/*
 * Holds a user's identity details; every field defaults to empty or zero.
 */
package com.syvalia.user.network.entity

data class RealName(
    val address: String = "",
    val gender: String = "",
    val identity: String = "",
    val userId: Int = 0,
    val userName: String = ""
)
