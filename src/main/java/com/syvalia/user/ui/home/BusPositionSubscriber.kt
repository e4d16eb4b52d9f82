/*
 * Handles the bus position response for ConfirmLineActivity. It swaps the activity's bus marker
 * for a new one whose label shows the distance to the activity's site. When a latitude is present,
 * it moves the camera to frame the trip start, trip end and bus. The progress dialog on
 * baseActivity is closed after both success and error.
 */
package com.syvalia.user.ui.home

import android.view.LayoutInflater
import android.widget.TextView
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.google.gson.JsonObject
import com.syvalia.user.R

internal class BusPositionSubscriber(
    private val baseActivity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper?,
    private val confirmActivity: ConfirmLineActivity
) : ResultDataSubscriber<Any>(helper) {
    override fun onSuccess(msg: String?, data: Any?) {
        (data as? JsonObject)?.let {
            // Removing the previous marker first means repeated position responses leave only one
            // bus marker on the map.
            if (confirmActivity.busMarKer != null) {
                confirmActivity.busMarKer!!.remove()
            }
            val view = LayoutInflater.from(confirmActivity)
                .inflate(R.layout.view_bus_position, null)
            val tvName = view.findViewById<TextView>(R.id.tv_name)
            // The distance is divided by 1000 and formatted with one decimal, so a distance of
            // 1500 is shown as 1.5 next to the site name.
            tvName.text = String.format(
                "车辆离%s%.1fkm",
                confirmActivity.siteName,
                it.optDouble("distance", 0.0) / 1000.0
            )
            val resLat = it.optDouble("lat", 0.0)
            val resLon = it.optDouble("lon", 0.0)
            confirmActivity.busMarKer = confirmActivity.aMap.addMarker(
                MarkerOptions().icon(BitmapDescriptorFactory.fromView(view))
                    .position(LatLng(resLat, resLon))
            )
            // A latitude of 0.0 is also the optDouble default when the field is absent, so the
            // camera is only moved for a nonzero latitude.
            if (resLat != 0.0) {
                val bounds = LatLngBounds.builder()
                    .include(LatLng(confirmActivity.startLat, confirmActivity.startLon))
                    .include(LatLng(confirmActivity.endLat, confirmActivity.endLon))
                    .include(LatLng(resLat, resLon)).build()
                // The bounds get padding of 100 on the left and right and 120 on the top and
                // bottom.
                confirmActivity.aMap.animateCamera(
                    CameraUpdateFactory.newLatLngBoundsRect(
                        bounds, 100, 120, 100, 120
                    )
                )
            }
        }
        // This runs even when data is not a JsonObject, so the dialog is closed whatever the
        // payload.
        baseActivity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        // The base error handling runs first, then the dialog is closed so it does not stay open
        // after a failure.
        baseActivity.dismissDialog()
    }
}
