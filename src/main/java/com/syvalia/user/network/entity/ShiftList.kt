/*
 * Pairs a time string with a mutable list of Shift entries, empty by default.
 */
package com.syvalia.user.network.entity

data class ShiftList(
    val xtTime: String = "",
    val shift: MutableList<Shift> = mutableListOf()
)
