package com.syvalia.user.network.entity

/**
 * banner对象
 *
 * @property addTime String
 * @property cityId Int
 * @property context String
 * @property id Int
 * @property img String
 * @property isDing Int
 * @property sort Int
 * @property state Int
 * @property title String
 */
data class NewsBanner(
    val addTime: String = "",
    val cityId: Int = 0,
    val context: String = "",
    val id: Int = 0,
    val img: String = "",
    val isDing: Int = 0,
    val sort: Int = 0,
    val state: Int = 0,
    val title: String = ""
)
