// Stand-in for AMap's LatLonPoint: a point in degrees used by the search services.
package com.amap.api.services.core

class LatLonPoint(val latitude: Double, val longitude: Double)
