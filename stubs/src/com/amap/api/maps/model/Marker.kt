// Stand-in for AMap's Marker: a point the map holds until removed; moving it or changing its icon redraws the map.
package com.amap.api.maps.model

class Marker(options: MarkerOptions, private val holder: MutableList<Marker>, private val redraw: Runnable) {
    var position: LatLng = options.position ?: LatLng(0.0, 0.0)
        set(value) {
            field = value
            redraw.run()
        }
    private var descriptor = options.icon
    val icon: BitmapDescriptor? get() = descriptor

    fun setIcon(icon: BitmapDescriptor?) {
        descriptor = icon
        redraw.run()
    }

    fun remove() {
        holder.remove(this)
        redraw.run()
    }
}
