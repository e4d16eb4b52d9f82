// Stand-in for AMap's PolylineOptions: the points, width, colour and dash style of a new line.
package com.amap.api.maps.model

class PolylineOptions {
    val points = arrayListOf<LatLng>()
    var width = 10f
        private set
    var color = 0xFF000000.toInt()
        private set
    private var dotted = false
    private var dottedType = 0
    val dottedLineType: Int get() = dottedType

    fun width(width: Float): PolylineOptions {
        this.width = width
        return this
    }

    fun color(color: Int): PolylineOptions {
        this.color = color
        return this
    }

    fun setDottedLine(dotted: Boolean): PolylineOptions {
        this.dotted = dotted
        return this
    }

    fun isDottedLine(): Boolean = dotted

    fun setDottedLineType(type: Int): PolylineOptions {
        dottedType = type
        return this
    }

    fun addAll(points: Iterable<LatLng>): PolylineOptions {
        this.points.addAll(points)
        return this
    }

    companion object {
        const val DOTTEDLINE_TYPE_CIRCLE = 1
    }
}
