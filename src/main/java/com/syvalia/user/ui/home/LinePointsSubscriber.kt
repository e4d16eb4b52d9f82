/*
 * Draws a line's geometry on ConfirmLineActivity's map from a LinePointList response. Two separate
 * point lists, qs and siteList, are each routed as a drive with the first point as origin, the
 * last as destination and the rest as waypoints. The results are stored in the activity's route
 * and route2 overlays. When the activity is in realTime mode, it also marks the trip's own start
 * and end from the intent extras and requests walking routes to the nearest sites. Finally it adds
 * labelled site markers, fits the camera to the line, and closes the progress dialog on both
 * success and error.
 */
package com.syvalia.user.ui.home

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import cn.sinata.amaplib.overlay.DrivingRouteOverlay
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.syvalia.user.R
import com.syvalia.user.network.entity.LinePointList

internal class LinePointsSubscriber(
    private val baseActivity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper?,
    private val confirmActivity: ConfirmLineActivity
) : ResultDataSubscriber<Any>(helper) {
    override fun onSuccess(msg: String?, data: Any?) {
        (data as? LinePointList)?.let {
            // At least two points are needed for an origin and a destination. The middle points
            // become waypoints: for 5 points, indices 1 to 3 are passed, and for exactly 2 points
            // the waypoint list is empty.
            if (it.qs.size > 1) {
                val passPoint =
                    it.qs.subList(1, it.qs.size - 1).map {
                        LatLonPoint(it.lat, it.lon)
                    }
                // The route search runs asynchronously through the activity. The listener below
                // receives the result later, after this method has already closed the dialog.
                confirmActivity.calculateRoute(
                    LatLonPoint(it.qs[0].lat, it.qs[0].lon),
                    LatLonPoint(it.qs[it.qs.lastIndex].lat, it.qs[it.qs.lastIndex].lon),
                    passPoint,
                    object : RouteSearch.OnRouteSearchListener {
                        // Only a successful result replaces the drawing. The previous route is
                        // removed first so repeated responses do not stack overlays. Only the
                        // first path is drawn.
                        override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult?, errorCode: Int) {
                            if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                                confirmActivity.route?.removeFromMap()
                                // The old overlay is removed before this null check. So a
                                // successful search with no result clears the route without
                                // drawing a new one, and route keeps pointing at the removed
                                // overlay.
                                if (!(driveRouteResult == null || driveRouteResult.paths == null)) {
                                    if (driveRouteResult.paths.size > 0) {
                                        val drivePath = driveRouteResult.paths[0]
                                        confirmActivity.route = DrivingRouteOverlay(
                                            confirmActivity,
                                            confirmActivity.aMap, drivePath,
                                            driveRouteResult.startPos,
                                            driveRouteResult.targetPos, passPoint
                                        )
                                        // Node icons are hidden so only the line, in the lighter
                                        // green, is shown for the qs route.
                                        confirmActivity.route!!.setNodeIconVisibility(false)
                                        confirmActivity.route!!.addToMap(Color.parseColor("#8BFFA8"))
                                    }
                                }
                            }
                        }

                        // Only the driving callback does anything; the bus, ride and walk
                        // callbacks are empty.
                        override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {
                        }

                        override fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int) {
                        }

                        override fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int) {
                        }

                    })
            }
            // siteList is split the same way as qs but drawn into route2. The two overlays are
            // replaced independently, so both lines can appear at once.
            if (it.siteList.size > 1) {
                val passPoint =
                    it.siteList.subList(1, it.siteList.size - 1).map {
                        LatLonPoint(it.lat, it.lon)
                    }
                confirmActivity.calculateRoute(
                    LatLonPoint(it.siteList[0].lat, it.siteList[0].lon),
                    LatLonPoint(it.siteList[it.siteList.lastIndex].lat, it.siteList[it.siteList.lastIndex].lon),
                    passPoint,
                    object : RouteSearch.OnRouteSearchListener {
                        override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult?, errorCode: Int) {
                            if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                                // Only route2 is cleared here, which leaves the qs line from route
                                // in place.
                                confirmActivity.route2?.removeFromMap()
                                if (!(driveRouteResult == null || driveRouteResult.paths == null)) {
                                    if (driveRouteResult.paths.size > 0) {
                                        val drivePath = driveRouteResult.paths[0]
                                        confirmActivity.route2 = DrivingRouteOverlay(
                                            confirmActivity,
                                            confirmActivity.aMap, drivePath,
                                            driveRouteResult.startPos,
                                            driveRouteResult.targetPos, passPoint
                                        )
                                        confirmActivity.route2!!.setNodeIconVisibility(false)
                                        // The darker green tells the siteList line apart from the
                                        // qs line.
                                        confirmActivity.route2!!.addToMap(Color.parseColor("#00BF30"))
                                    }
                                }
                            }
                        }

                        override fun onBusRouteSearched(result: BusRouteResult?, errorCode: Int) {
                        }

                        override fun onRideRouteSearched(result: RideRouteResult?, errorCode: Int) {
                        }

                        override fun onWalkRouteSearched(result: WalkRouteResult?, errorCode: Int) {
                        }

                    })
            }
            // The trip's start and end markers come from intent extras. An extra that is absent
            // falls back to 0.0, which puts the marker at that coordinate.
            if (confirmActivity.realTime) {
                confirmActivity.aMap.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            confirmActivity.intent.getDoubleExtra("startLat", 0.0),
                            confirmActivity.intent.getDoubleExtra("startLon", 0.0)
                        )
                    )
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.origins))
                )
                confirmActivity.aMap.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            confirmActivity.intent.getDoubleExtra("endLat", 0.0),
                            confirmActivity.intent.getDoubleExtra("endLon", 0.0)
                        )
                    ).icon(BitmapDescriptorFactory.fromResource(R.mipmap.terminus))
                )
                // The walking legs run from the trip start to the first site and from the trip end
                // to the last site. They need two sites, as with the drive route.
                if (it.siteList.size > 1) {
                    confirmActivity.calculateWalkRoute(
                        LatLonPoint(
                            confirmActivity.intent.getDoubleExtra("startLat", 0.0),
                            confirmActivity.intent.getDoubleExtra("startLon", 0.0)
                        ),
                        LatLonPoint(it.siteList[0].lat, it.siteList[0].lon)
                    )
                    // This leg starts at the trip end and goes to the last site, so both walk
                    // requests begin at the user's own point.
                    confirmActivity.calculateWalkRoute(
                        LatLonPoint(
                            confirmActivity.intent.getDoubleExtra("endLat", 0.0),
                            confirmActivity.intent.getDoubleExtra("endLon", 0.0)
                        ),
                        LatLonPoint(
                            it.siteList[it.siteList.lastIndex].lat,
                            it.siteList[it.siteList.lastIndex].lon
                        )
                    )
                }
            }
            // The site markers and the camera fit depend only on siteList having two or more
            // entries, not on the qs route.
            if (it.siteList.size > 1) {
                val view = confirmActivity.layoutInflater.inflate(R.layout.view_start_marker, null)
                val name = view.findViewById<TextView>(R.id.tv_name)
                // The start marker label is the first site's name followed by a second line with
                // yjddTime and the departure suffix.
                name.text = it.siteList[0].siteName +
                        "\n" + confirmActivity.yjddTime + "发车"
                // When a qs route also exists, the start marker icon is switched to little_green.
                // An extra marker with the origin icon is then added at the last qs point, which
                // is where that route ends.
                if (it.qs.size > 1) {
                    val imageview = view.findViewById<ImageView>(R.id.iv)
                    imageview.setImageResource(R.mipmap.little_green)

                    val originView =
                        confirmActivity.layoutInflater.inflate(R.layout.view_other_marker, null)
                    val originTv = originView.findViewById<TextView>(R.id.tv_name)
                    originTv.text = "${it.qs[it.qs.lastIndex].siteName}"
                    val originIv = originView.findViewById<ImageView>(R.id.iv)
                    originIv.setImageResource(R.mipmap.icon_origin)
                    confirmActivity.aMap.addMarker(
                        MarkerOptions().position(
                            LatLng(
                                it.qs[it.qs.lastIndex].lat,
                                it.qs[it.qs.lastIndex].lon
                            )
                        ).icon(BitmapDescriptorFactory.fromView(originView))
                    )
                }
                // This marker uses the view built above, so it carries any icon change made in the
                // qs branch.
                confirmActivity.aMap.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            it.siteList[0].lat,
                            it.siteList[0].lon
                        )
                    ).icon(BitmapDescriptorFactory.fromView(view))
                )
                // The end marker reuses the view_other_marker layout but keeps its default image,
                // unlike the qs marker that sets icon_origin.
                val endView =
                    confirmActivity.layoutInflater.inflate(R.layout.view_other_marker, null)
                val endTv = endView.findViewById<TextView>(R.id.tv_name)
                endTv.text = "${it.siteList[it.siteList.lastIndex].siteName}"
                confirmActivity.aMap.addMarker(
                    MarkerOptions().position(
                        LatLng(
                            it.siteList[it.siteList.lastIndex].lat,
                            it.siteList[it.siteList.lastIndex].lon
                        )
                    ).icon(BitmapDescriptorFactory.fromView(endView))
                )
                // Only the first and last sites define the bounds, so waypoints, qs points or the
                // trip's own start and end can fall outside the framed area.
                val bounds = LatLngBounds.builder()
                    .include(LatLng(it.siteList[0].lat, it.siteList[0].lon))
                    .include(
                        LatLng(
                            it.siteList[it.siteList.lastIndex].lat,
                            it.siteList[it.siteList.lastIndex].lon
                        )
                    ).build()
                // This uses the same padding as the bus position view: 100 on the left and right
                // and 120 on the top and bottom.
                confirmActivity.aMap.animateCamera(
                    CameraUpdateFactory.newLatLngBoundsRect(
                        bounds,
                        100,
                        120,
                        100,
                        120
                    )
                )
            }
        }
        // The dialog is closed even when the response is not a LinePointList.
        baseActivity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        // The constructor flag decides whether the base subscriber shows toast messages.
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // The base error handling runs first, then the progress dialog is closed.
        baseActivity.dismissDialog()
    }
}
