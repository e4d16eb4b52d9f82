// Stand-in for AMap's LatLng: a point on the map in degrees.
package com.amap.api.maps.model

class LatLng(val latitude: Double, val longitude: Double) {

    override fun equals(other: Any?): Boolean =
        other is LatLng && other.latitude == latitude && other.longitude == longitude

    override fun hashCode(): Int = 31 * latitude.hashCode() + longitude.hashCode()
}
