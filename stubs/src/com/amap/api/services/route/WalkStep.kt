// Stand-in for AMap's WalkStep: one stretch of a walk.
package com.amap.api.services.route

import com.amap.api.services.core.LatLonPoint

class WalkStep(val polyline: List<LatLonPoint>)
