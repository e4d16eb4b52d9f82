// Stand-in for AMap's WalkRouteResult.
package com.amap.api.services.route

import com.amap.api.services.core.LatLonPoint

class WalkRouteResult(startPos: LatLonPoint, targetPos: LatLonPoint, val paths: List<WalkPath>) : RouteResult(startPos, targetPos)
