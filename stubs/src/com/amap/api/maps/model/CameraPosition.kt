// Stand-in for AMap's CameraPosition: where the map looks (centre and zoom level).
package com.amap.api.maps.model

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
