// Stand-in for AMap's CameraUpdateFactory: the camera changes the screens ask for.
package com.amap.api.maps

import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds

object CameraUpdateFactory {

    fun newLatLng(latLng: LatLng): CameraUpdate = CameraUpdate(target = latLng)

    fun zoomTo(zoom: Float): CameraUpdate = CameraUpdate(zoom = zoom)

    fun newLatLngBounds(bounds: LatLngBounds, padding: Int): CameraUpdate =
        CameraUpdate(bounds = bounds, paddingLeft = padding, paddingRight = padding, paddingTop = padding, paddingBottom = padding)

    fun newLatLngBoundsRect(bounds: LatLngBounds, paddingLeft: Int, paddingRight: Int, paddingTop: Int, paddingBottom: Int): CameraUpdate =
        CameraUpdate(bounds = bounds, paddingLeft = paddingLeft, paddingRight = paddingRight, paddingTop = paddingTop, paddingBottom = paddingBottom)
}
