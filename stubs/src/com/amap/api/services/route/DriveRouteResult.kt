// Stand-in for AMap's DriveRouteResult.
package com.amap.api.services.route

import com.amap.api.services.core.LatLonPoint

class DriveRouteResult(startPos: LatLonPoint, targetPos: LatLonPoint, val paths: List<DrivePath>) : RouteResult(startPos, targetPos)
