/*
 * Handles the bus-position response for ConfirmRealLineActivity: when the payload is a JsonObject
 * it rewrites the distance text and replaces the bus marker on the activity's map, and on both
 * success and error it closes the loading dialog of the activity it was given.
 */
package com.syvalia.user.ui.realtime

import android.view.LayoutInflater
import android.widget.TextView

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble

import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.google.gson.JsonObject
import com.syvalia.user.R

class BusPositionSubscriber(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper, private val confirmActivity: ConfirmRealLineActivity) : ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onSuccess(msg: String?, data: Any?) {
        if (data is JsonObject) {
            // distance is read as metres and shown in km with one decimal, so 3400 is shown as
            // 3.4.
            confirmActivity.findViewById<TextView>(R.id.tv_distance).text = String.format("车辆离%s%.1fkm", confirmActivity.siteName, data.optDouble("distance") / 1000.0)
            // Removing the previous marker first keeps a single bus marker on the map across
            // repeated responses.
            confirmActivity.busMarKer?.remove()
            val view = LayoutInflater.from(confirmActivity).inflate(R.layout.view_bus_position, null)
            view.findViewById<TextView>(R.id.tv_name).text = String.format("车辆离%s%.1fkm", confirmActivity.siteName, data.optDouble("distance") / 1000.0)
            // The marker icon is rendered from the inflated view, so its label must be set before
            // fromView is called.
            confirmActivity.busMarKer = confirmActivity.aMap.addMarker(MarkerOptions().icon(BitmapDescriptorFactory.fromView(view)).position(LatLng(data.optDouble("lat"), data.optDouble("lon"))))
        }
        activity.dismissDialog()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
