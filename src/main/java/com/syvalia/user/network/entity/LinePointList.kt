/*
 * Groups three lists of LinePoint, each empty rather than null by default.
 */
package com.syvalia.user.network.entity

data class LinePointList(
    val qs: List<LinePoint> = emptyList(),
    val siteList: List<LinePoint> = emptyList(),
    val sz: List<LinePoint> = emptyList()
)
