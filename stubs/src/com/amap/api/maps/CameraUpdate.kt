// Stand-in for AMap's CameraUpdate: a camera change (new centre, zoom, or a box to fit) that AMap applies.
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

class CameraUpdate internal constructor(
    val target: LatLng? = null,
    val zoom: Float? = null,
    val bounds: LatLngBounds? = null,
    val paddingLeft: Int = 0,
    val paddingRight: Int = 0,
    val paddingTop: Int = 0,
    val paddingBottom: Int = 0
)
