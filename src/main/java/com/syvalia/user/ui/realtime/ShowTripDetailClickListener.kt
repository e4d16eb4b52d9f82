/*
 * When tapped, requests trip details for the selected city, line, stations, shift and coordinates.
 * It passes itself to RealOrderDataSubscriber so the response can reach ConfirmRealLineActivity
 * through its activity field.
 */
package com.syvalia.user.ui.realtime

import android.view.View
import cn.sinata.xldutils.defaultScheduler
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.network.HttpManager

class ShowTripDetailClickListener(val activity: ConfirmRealLineActivity) : android.view.View.OnClickListener {

    override fun onClick(v: View?) {
        // The activity serves both as the dialog owner and as the RequestHelper.
        HttpManager.realOrderData(SyvaliaApp.cityId, activity.lineId, activity.siteId, activity.endId, activity.shiftId, activity.startLat, activity.startLon, activity.endLat, activity.endLon).defaultScheduler()
                .subscribe(RealOrderDataSubscriber(activity, true, activity, this))
    }
}
