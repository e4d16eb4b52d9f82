// Stand-in for AMap's Polyline: a line the map holds until removed.
package com.amap.api.maps.model

class Polyline(options: PolylineOptions, private val holder: MutableList<Polyline>, private val redraw: Runnable) {
    val points: List<LatLng> = ArrayList(options.points)
    val width = options.width
    val color = options.color
    val isDottedLine = options.isDottedLine()
    val dottedLineType = options.dottedLineType

    fun remove() {
        holder.remove(this)
        redraw.run()
    }
}
