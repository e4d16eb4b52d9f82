// Stand-in for AMap's RouteSearch: a straight-line route from the start through the pass-by points to the end,
// with haversine distances, driving at 30 km/h and walking at 5 km/h. Answers on the main thread; without the
// place service (syvalia.api unset) it answers an error code and no route.
package com.amap.api.services.route

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.Places

class RouteSearch(context: Context) {
    private var listener: OnRouteSearchListener? = null

    interface OnRouteSearchListener {
        fun onBusRouteSearched(result: BusRouteResult?, rCode: Int)

        fun onDriveRouteSearched(result: DriveRouteResult?, rCode: Int)

        fun onWalkRouteSearched(result: WalkRouteResult?, rCode: Int)

        fun onRideRouteSearched(result: RideRouteResult?, rCode: Int)
    }

    class FromAndTo(val from: LatLonPoint, val to: LatLonPoint)

    class DriveRouteQuery(
        val fromAndTo: FromAndTo,
        val mode: Int,
        val passedByPoints: List<LatLonPoint>?,
        val avoidpolygons: List<List<LatLonPoint>>?,
        val avoidRoad: String
    )

    class WalkRouteQuery(val fromAndTo: FromAndTo)

    fun setRouteSearchListener(listener: OnRouteSearchListener?) {
        this.listener = listener
    }

    fun calculateDriveRouteAsyn(query: DriveRouteQuery) {
        // Mode, avoidpolygons and avoidRoad are ignored here, where AMap plans the route by the
        // driving strategy and around the given polygons and road.
        val ends = query.fromAndTo
        val points = listOf(ends.from) + query.passedByPoints.orEmpty() + ends.to
        val distance = points.zipWithNext { a, b -> Places.distance(a, b) }.sum().toFloat()
        val result = DriveRouteResult(ends.from, ends.to, listOf(DrivePath(distance, (distance / DRIVE_SPEED).toLong(), points)))
        val configured = Places.configured
        Places.onMain {
            if (configured) listener?.onDriveRouteSearched(result, AMapException.CODE_AMAP_SUCCESS)
            else listener?.onDriveRouteSearched(null, Places.CODE_NO_SERVICE)
        }
    }

    fun calculateWalkRouteAsyn(query: WalkRouteQuery) {
        val ends = query.fromAndTo
        val distance = Places.distance(ends.from, ends.to).toFloat()
        val step = WalkStep(listOf(ends.from, ends.to))
        val result = WalkRouteResult(ends.from, ends.to, listOf(WalkPath(distance, (distance / WALK_SPEED).toLong(), listOf(step))))
        val configured = Places.configured
        Places.onMain {
            if (configured) listener?.onWalkRouteSearched(result, AMapException.CODE_AMAP_SUCCESS)
            else listener?.onWalkRouteSearched(null, Places.CODE_NO_SERVICE)
        }
    }

    companion object {
        const val DrivingDefault = 0
        const val DRIVING_SINGLE_DEFAULT = 0

        private const val DRIVE_SPEED = 30 / 3.6f
        private const val WALK_SPEED = 5 / 3.6f
    }
}
