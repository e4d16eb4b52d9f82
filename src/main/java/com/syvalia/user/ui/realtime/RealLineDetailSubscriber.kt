/*
 * Fills ConfirmRealLineActivity from a RealLineDetail response: it writes the line's endpoints,
 * car model and car number into views, and copies times, remaining seats, stops and site name into
 * the activity's fields. When a site name is present, it also shows the distance, adds the
 * start-station marker and requests the bus position. Payloads of any other type are ignored, and
 * the loading dialog is closed in every case.
 */
package com.syvalia.user.ui.realtime

import android.widget.TextView

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.visible

import com.syvalia.user.R
import com.syvalia.user.network.entity.RealLineDetail

class RealLineDetailSubscriber(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper, private val confirmActivity: ConfirmRealLineActivity) : ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onSuccess(msg: String?, data: Any?) {
        if (data is RealLineDetail) {
            confirmActivity.findViewById<TextView>(R.id.tv_start_1).text = data.startName
            confirmActivity.findViewById<TextView>(R.id.tv_end_1).text = data.endName
            confirmActivity.findViewById<TextView>(R.id.tv_type_1).text = data.carModel
            confirmActivity.findViewById<TextView>(R.id.tv_type).text = data.carModel

            confirmActivity.findViewById<TextView>(R.id.tv_car_num_1).text = data.carNum
            confirmActivity.findViewById<TextView>(R.id.tv_car_num).text = data.carNum
            confirmActivity.busTime = data.busTime
            confirmActivity.busStartTime=data.busStartTime
            // yu is the remaining ticket count that CountDialogCallback compares with 0.
            confirmActivity.yu = data.surplusCount
            confirmActivity.siteLists.addAll(data.lineSites)
            confirmActivity.siteName = data.siteName
            // Without a site name, the distance view keeps its current visibility and no marker or
            // bus request is made; distance is in metres, so 3400 shows as 3.4 km.
            if (!data.siteName.isNullOrEmpty()) {
                confirmActivity.findViewById<TextView>(R.id.tv_qi).text = data.siteName
                confirmActivity.findViewById<TextView>(R.id.tv_distance).visible()
                confirmActivity.findViewById<TextView>(R.id.tv_distance).text = String.format("车辆离%s%.1fkm", data.siteName, data.distance / 1000.0)
                confirmActivity.addStartStationMarker()
                confirmActivity.getBusPosition()
            }
        }
        activity.dismissDialog()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
