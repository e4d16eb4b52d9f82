// Stand-in for AMap's Inputtips: the server stand-in's places whose name holds the keyword, in the query's
// city when it names one. requestInputtips blocks (the screens call it on io threads).
package com.amap.api.services.help

import android.content.Context
import com.amap.api.services.core.Places

class Inputtips(context: Context, private val query: InputtipsQuery) {

    fun requestInputtips(): List<Tip> =
        Places.load()
            .filter { query.keyword.isNotEmpty() && it.name.contains(query.keyword) && it.inCity(query.city) }
            .map { place ->
                Tip().apply {
                    name = place.name
                    address = place.address
                    district = place.province + place.city + place.district
                    adcode = place.adcode
                    typeCode = place.typeCode
                    setPostion(place.point)
                }
            }
}
