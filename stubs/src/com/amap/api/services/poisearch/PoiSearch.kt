// Stand-in for AMap's PoiSearch: the server stand-in's places matching the keyword and city, within the bound's
// radius of its centre, nearest first. searchPOI blocks (the screens call it on io threads).
package com.amap.api.services.poisearch

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.Places
import kotlin.math.roundToInt

class PoiSearch(context: Context, private val query: Query) {
    var bound: SearchBound? = null

    class Query(val queryString: String, val category: String, val city: String)

    class SearchBound(val center: LatLonPoint, val range: Int)

    fun searchPOI(): PoiResult {
        val bound = bound
        val found = Places.load()
            .filter { it.name.contains(query.queryString) && it.inCity(query.city) }
            .map { it to if (bound == null) -1.0 else Places.distance(bound.center, it.point) }
            .filter { bound == null || it.second <= bound.range }
            .sortedBy { it.second }
            .map { (place, distance) ->
                PoiItem(place.point, place.name, place.address, place.adcode, place.province, place.city, place.district,
                    if (distance < 0) -1 else distance.roundToInt())
            }
        return PoiResult(ArrayList(found))
    }
}
