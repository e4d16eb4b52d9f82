/*
 * Draws one driving route on an AMap: a polyline from the start point through the path's points to
 * the end, plus start, end and optional through-point markers. Each addToMap call first clears
 * whatever an earlier call drew. The markers and polyline are kept so that removeFromMap can take
 * them off again.
 */
package cn.sinata.amaplib.overlay

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.DrivePath

/**
 * 驾车路线图层：起点、终点标记和路线，途经点标记随节点图标显示
 */
class DrivingRouteOverlay(
    context: Context,
    private val aMap: AMap,
    private val path: DrivePath,
    private val start: LatLonPoint,
    private val end: LatLonPoint,
    private val throughPoints: List<LatLonPoint>? = null
) {
    /**
     * Read only inside addToMap, so a change takes effect on the next call to it.
     */
    private var nodeIconVisible = true
    private val markers = arrayListOf<Marker>()
    private var polyline: Polyline? = null

    fun setNodeIconVisibility(visible: Boolean) {
        nodeIconVisible = visible
    }

    fun addToMap(color: Int) {
        removeFromMap()
        val points = AMapServicesUtil.convertArrList(path.polyline)
        // Start is put first and end last, so the drawn line begins and ends at the marker
        // positions.
        points.add(0, AMapServicesUtil.convertToLatLng(start))
        points.add(AMapServicesUtil.convertToLatLng(end))
        polyline = aMap.addPolyline(PolylineOptions().addAll(points).color(color).width(ROUTE_WIDTH))
        markers.add(aMap.addMarker(MarkerOptions().position(AMapServicesUtil.convertToLatLng(start))))
        markers.add(aMap.addMarker(MarkerOptions().position(AMapServicesUtil.convertToLatLng(end))))
        if (nodeIconVisible) {
            throughPoints?.forEach {
                // The 0.5, 0.5 anchor centres each through-point marker on its point.
                markers.add(aMap.addMarker(MarkerOptions().position(AMapServicesUtil.convertToLatLng(it)).anchor(0.5f, 0.5f)))
            }
        }
    }

    fun removeFromMap() {
        markers.forEach { it.remove() }
        markers.clear()
        polyline?.remove()
        polyline = null
    }

    private companion object {
        const val ROUTE_WIDTH = 18f
    }
}
