/*
 * Draws the driving route found for a ticket's line on the detail map. Only onDriveRouteSearched
 * does anything; the bus, walk and ride callbacks are left empty. A successful result replaces the
 * activity's previous route2 overlay with a new one built from the first path and the via-points
 * in throughList.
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

class TicketDetailRouteListener(val throughList: List<LatLonPoint>, val linePointsSubscriber: TicketDetailLinePointsSubscriber) : RouteSearch.OnRouteSearchListener {
    override fun onBusRouteSearched(result: BusRouteResult?, rCode: Int) {
    }

    override fun onWalkRouteSearched(result: WalkRouteResult?, rCode: Int) {
    }

    override fun onRideRouteSearched(result: RideRouteResult?, rCode: Int) {
    }

    /**
     * On any code other than success nothing changes, and the previous overlay stays on the map.
     */
    override fun onDriveRouteSearched(result: DriveRouteResult?, rCode: Int) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            linePointsSubscriber.detailSubscriber.ticketActivity.run {
                // Removes the previous overlay before drawing, so repeated searches do not stack
                // lines. If the new result has no paths, the map is left with no driving route.
                route2?.removeFromMap()

                if (result != null && result.paths != null && result.paths.size > 0) {
                    val drivePath = result.paths[0]
                    val allOverlay = DrivingRouteOverlay(
                            this, aMap, drivePath,
                            result.startPos,
                            result.targetPos, throughList
                    )
                    // route2 is stored before the overlay is drawn, so the next search can remove
                    // it.
                    route2 = allOverlay
                    allOverlay.setNodeIconVisibility(false)//设置节点marker是否显示

                    allOverlay.addToMap(Color.parseColor("#00BF30"))//添加驾车路线添加到地图上显示
                }
            }
        }
    }
}
