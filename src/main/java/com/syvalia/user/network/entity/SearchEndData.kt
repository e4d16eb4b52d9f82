/*
 * Holds two lists of Position values, both empty by default.
 */
package com.syvalia.user.network.entity

data class SearchEndData(
        val cy: List<Position> = emptyList(),
        val rm: List<Position> = emptyList()
)
