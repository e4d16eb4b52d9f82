/*
 * Carries the user id, city id and integer module and status fields plus a sort string, each with
 * a default, so a no-argument instance is possible.
 */
package com.syvalia.user.network.entity

data class LoginData(
    val cityId: Int = 0,
    val cxModule: Int = 0,
    val dzModule: Int = 0,
    val iskai: Int = 0,
    val isGenerationCalling: Int = 0,
    val isAuthentication: Int = 0,
    val sort: String = "",
    val ssModule: Int = 0,
    val texModule: Int = 0,
    val isInvite: Int = 0,
    val userId: Int = 0,
    val wycModule: Int = 0,
    val sfcModule: Int = 0
)
