// Stand-in for AMap's PoiItem: one place found, with its distance in metres from the search centre (-1 without one).
package com.amap.api.services.poisearch

import com.amap.api.services.core.LatLonPoint

class PoiItem(
    val latLonPoint: LatLonPoint,
    val title: String,
    val snippet: String,
    val adCode: String,
    val provinceName: String,
    val cityName: String,
    val adName: String,
    val distance: Int
)
