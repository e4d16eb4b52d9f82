/*
 * Pairs an image string with a URL; both default to empty strings, so either can be left out.
 */
package com.syvalia.user.network.entity

data class Img(
    val img: String = "",
    val url: String = ""

)
