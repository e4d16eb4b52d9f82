/*
 * Draws a driving route on the ticket detail map once an asynchronous route search finishes. It is
 * handed to RouteSearch as the listener and keeps the waypoints the search used. It writes the
 * resulting overlay back into the activity's route2 field, so the next result can remove it. Only
 * driving results are handled; the ride, bus and walk callbacks do nothing.
 */
package com.syvalia.user.ui.ticket

import android.graphics.Color

import cn.sinata.amaplib.overlay.DrivingRouteOverlay

import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult

class DriveRouteListener(private val throughList: List<LatLonPoint>, private val activity: TicketDetailActivity) : RouteSearch.OnRouteSearchListener {


    override fun onDriveRouteSearched(result: DriveRouteResult?, errorCode: Int) {
        // On any error code the overlay already on the map stays as it is.
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            activity.route2?.removeFromMap()
            if (result?.paths != null && result.paths.size > 0) {
                val drivePath = result.paths[0]
                activity.route2 = DrivingRouteOverlay(activity, activity.aMap, drivePath, result.startPos,
                        result.targetPos, throughList)
                activity.route2?.setNodeIconVisibility(false)//设置节点marker是否显示
                activity.route2?.addToMap(Color.parseColor("#00BF30"))
            }
        }
    }

    override fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int) {

    }

    override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {

    }


    override fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int) {

    }
}
