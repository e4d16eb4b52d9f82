/*
 * Immutable city record whose fields all default to empty strings or zero.
 */
package com.syvalia.user.network.entity

/**
 * Because every parameter has a default, OpenCity() builds with no arguments.
 */
data class OpenCity(
    val adcode: String = "",
    val addTime: String = "",
    val companyId: Int = 0,
    val cxModule: Int = 0,
    val dzModule: Int = 0,
    val isAuthentication: Int = 0,
    val sfcModule: Int = 0,
    val isGenerationCalling: Int = 0,
    val id: Int = 0,
    val name: String = "",
    val sort: String = "",
    val ssModule: Int = 0,
    val texModule: Int = 0,
    val wycModule: Int = 0
)
