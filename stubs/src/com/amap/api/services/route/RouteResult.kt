// Stand-in for AMap's RouteResult: the start and end a route was asked for.
package com.amap.api.services.route

import com.amap.api.services.core.LatLonPoint

open class RouteResult(val startPos: LatLonPoint, val targetPos: LatLonPoint)
