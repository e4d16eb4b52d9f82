/*
 * Turns the line's ordered site list into a driving route request and map markers on the ticket
 * detail map. The first site is the start, the last is the end, and every site in between becomes
 * a via-point. Those via-points go to the route search and to TicketDetailRouteListener, which
 * draws the result. The camera is then fitted to the start and end sites only.
 */
package com.syvalia.user.ui.ticket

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
import com.syvalia.user.network.entity.LinePointList
import org.jetbrains.anko.find

class TicketDetailLinePointsSubscriber(val activity: BaseActivity, val showToast: Boolean, helper: RequestHelper, val detailSubscriber: CityCountryTicketDetailSubscriber) : ResultDataSubscriber<Any>(helper) {
    override fun isShowToast() = showToast

    /**
     * The activity is reached through detailSubscriber instead of the activity field. The dialog
     * is dismissed even when data is null.
     */
    override fun onSuccess(msg: String?, data: Any?) {
        (data as LinePointList?)?.let { data ->
            detailSubscriber.ticketActivity.run {
                val startName = data.siteList[0].siteName.toString()
                val startPoint = LatLonPoint(data.siteList[0].lat, data.siteList[0].lon)

                val endName = data.siteList.last().siteName.toString()
                val endPoint = LatLonPoint(data.siteList.last().lat, data.siteList.last().lon)
                // Drops the first and last entries, so a list of five sites yields three
                // via-points.
                val stops: List<LatLonPoint> = data.siteList.subList(1, data.siteList.size - 1)
                        .map { LatLonPoint(it.lat, it.lon) }
                calculateRoute(startPoint, endPoint, stops, TicketDetailRouteListener(stops, this@TicketDetailLinePointsSubscriber))
                layoutInflater.inflate(R.layout.view_other_marker, null).let {
                    it.find<TextView>(R.id.tv_name).text = startName
                    // Only the start marker gets the origin icon; the end marker keeps the icon
                    // set in view_other_marker.
                    it.findViewById<ImageView>(R.id.iv).setImageResource(R.mipmap.icon_origin)
                    aMap.addMarker(MarkerOptions()
                            .position(LatLng(data.siteList[0].lat, data.siteList[0].lon))
                            .icon(BitmapDescriptorFactory.fromView(it)))
                }
                layoutInflater.inflate(R.layout.view_other_marker, null).let {
                    it.find<TextView>(R.id.tv_name).text = endName
                    aMap.addMarker(MarkerOptions()
                            .position(LatLng(data.siteList.last().lat, data.siteList.last().lon))
                            .icon(BitmapDescriptorFactory.fromView(it)))
                }
                //缩放地图使得最大化
                val builder = LatLngBounds.builder()
                        .include(LatLng(data.siteList[0].lat, data.siteList[0].lon))
                        .include(LatLng(data.siteList.last().lat, data.siteList.last().lon))
                // The bounds hold only the two end sites, so intermediate stops outside that box
                // can fall off screen. The four numbers are the left, right, top and bottom
                // padding in pixels.
                aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(builder.build(), 100, 100, 250, 120))
            }

        }
        activity.dismissDialog()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
