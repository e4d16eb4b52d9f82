/*
 * Draws a ticket's route on the map once the route-point request succeeds. The first and last
 * points become the route's ends and get labelled markers, and the points between them become
 * waypoints for the driving route. Extra markers show the rider's own start and end and, when the
 * in-transit panel is showing, the vehicle. TicketDetailSubscriber creates it after filling in the
 * order screen. It reaches the activity, the map and the bus marker through that subscriber's
 * ticketActivity, and it closes the loading dialog whether the call succeeds or fails.
 */
package com.syvalia.user.ui.ticket

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.syvalia.user.R
import com.syvalia.user.network.entity.CityCountryTicketDetail
import com.syvalia.user.network.entity.OrderDetail
import com.syvalia.user.network.entity.SitePoint

/**
 * order supplies the boarding and alighting stops and the optional walk start and end coordinates;
 * orderDetail supplies the vehicle position, its distance and the stop name used in the vehicle
 * label.
 */
class TicketDetailRouteSubscriber(
    val activity: BaseActivity,
    val showToast: Boolean,
    helper: RequestHelper,
    private val order: CityCountryTicketDetail,
    private val orderDetail: OrderDetail,
    private val subscriber: TicketDetailSubscriber
) : ResultDataSubscriber<Any>(helper) {
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // Closes the loading dialog after the base class has handled the error, so a failed
        // request does not leave it on screen.
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean = showToast
    override fun onSuccess(msg: String?, data: Any?) {
        (data as ArrayList<SitePoint>?)?.let {
            // Drops the first and last points, which become the origin and destination; with five
            // points, indices 1 to 3 become waypoints. The list is expected to hold at least two
            // points for this slice.
            val list = it.subList(1, it.size - 1).map { e -> LatLonPoint(e.lat, e.lon) }
            //根据列表绘制地图
            subscriber.ticketActivity.calculateRoute(
                LatLonPoint(it[0].lat, it[0].lon),
                LatLonPoint(it[it.lastIndex].lat, it[it.lastIndex].lon),
                list,
                DriveRouteListener(list, subscriber.ticketActivity)
            )

            //文本marker
            subscriber.ticketActivity.layoutInflater.inflate(R.layout.view_other_marker, null).apply {
                findViewById<TextView>(R.id.tv_name).text = it[0].siteName.toString()
                findViewById<ImageView>(R.id.iv).setImageResource(R.mipmap.icon_origin)
            }
                .let { view ->
                    subscriber.ticketActivity.aMap.addMarker(
                        MarkerOptions()
                            .position(LatLng(it[0].lat, it[0].lon))
                            .icon(BitmapDescriptorFactory.fromView(view))
                    )
                }
            // The destination marker reuses the same layout, but only its name is set, so it keeps
            // whatever image the layout defines.
            subscriber.ticketActivity.layoutInflater.inflate(R.layout.view_other_marker, null).apply {
                findViewById<TextView>(R.id.tv_name).text = it[it.lastIndex].siteName.toString()
            }
                .let { view ->
                    subscriber.ticketActivity.aMap.addMarker(
                        MarkerOptions()
                            .position(LatLng(it[it.lastIndex].lat, it[it.lastIndex].lon))
                            .icon(BitmapDescriptorFactory.fromView(view))
                    )
                }
            //出发地 目的地图标
            subscriber.ticketActivity.aMap.addMarker(
                MarkerOptions()
                    .position(LatLng(if (order.startLat != 0.0) order.startLat else order.cfLat, if (order.startLon != 0.0) order.startLon else order.cfLon))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.origins))
            )
            // As with the start marker above, a zero end latitude or longitude falls back to the
            // alighting stop's value, so without a walk end this marker sits on the stop.
            subscriber.ticketActivity.aMap.addMarker(
                MarkerOptions()
                    .position(LatLng(if (order.endLat != 0.0) order.endLat else order.mdLat, if (order.endLon != 0.0) order.endLon else order.mdLon))
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.terminus))
            )


            //车辆位置marker (如果有途中车辆)
            if (subscriber.ticketActivity.findViewById<FrameLayout>(R.id.fl_tu).visibility == View.VISIBLE) {
                // TicketDetailSubscriber shows this panel only when the tickets are neither all
                // checked, all cancelled nor split between those two, so the vehicle is drawn only
                // while some tickets remain usable.
                LayoutInflater.from(subscriber.ticketActivity).inflate(R.layout.view_bus_position, null).apply {
                    // The distance is divided by 1000 and shown to one decimal place, so 1500
                    // becomes 1.5km.
                    findViewById<TextView>(R.id.tv_name).text = String.format("车辆离%s%.1fkm", orderDetail.siteName, orderDetail.distance / 1000.0)
                }
                    .also {
                        // Kept on the activity so that the next TicketDetailSubscriber refresh can
                        // remove it before drawing again.
                        subscriber.ticketActivity.busMarKer = subscriber.ticketActivity.aMap.addMarker(
                            MarkerOptions().icon(BitmapDescriptorFactory.fromView(it))
                                .position(LatLng(orderDetail.lat, orderDetail.lon))
                        )
                    }
            }

            // The camera bounds always include the boarding stop, the vehicle position and the
            // alighting stop, even when no vehicle marker was drawn.
            LatLngBounds.builder()
                .include(LatLng(order.cfLat, order.cfLon))
                .include(LatLng(orderDetail.lat, orderDetail.lon))
                .include(LatLng(order.mdLat, order.mdLon))
                .apply {
                    // Only the start latitude is tested; when it is non-zero, both the walk start
                    // and the walk end are added to the bounds.
                    if (order.startLat != 0.0) {
                        include(LatLng(order.startLat, order.startLon))
                        include(LatLng(order.endLat, order.endLon))
                    }
                }
                .build().apply {
                    // Animates the camera to fit the bounds, leaving fixed pixel padding of 250,
                    // 200, 300 and 120 at the screen edges.
                    subscriber.ticketActivity.aMap.animateCamera(
                        CameraUpdateFactory.newLatLngBoundsRect(
                            this,
                            250,
                            200,
                            300,
                            120
                        )
                    )
                }


        }
        // Runs even when data is null, so the dialog is closed on every successful response.
        activity.dismissDialog()
    }
}
