/*
 * Pairs a name with a service phone string, both empty by default.
 */
package com.syvalia.user.network.entity

data class Manager(
    val name: String = "",
    val servicePhone: String = ""
)
