// Stand-in for AMap's DrivePath: a drive's length in metres, its time in seconds and the points it passes.
package com.amap.api.services.route

import com.amap.api.services.core.LatLonPoint

class DrivePath(val distance: Float, val duration: Long, val polyline: List<LatLonPoint>)
