/*
 * Holds one invite entry's time, phone and type as strings, each defaulting to empty.
 */
package com.syvalia.user.network.entity

data class InviteRecord( val inviteTime: String = "",
                         val phone: String = "",
                         val type: String = ""

)
