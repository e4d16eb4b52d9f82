// Stand-in for AMap's WalkPath: a walk's length in metres, its time in seconds and its steps.
package com.amap.api.services.route

class WalkPath(val distance: Float, val duration: Long, val steps: List<WalkStep>)
