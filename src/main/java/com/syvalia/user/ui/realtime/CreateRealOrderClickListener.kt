/*
 * Sends the real-time order request when the action button is tapped, gathering the shift,
 * station, price, timing and coordinate fields from ConfirmRealLineActivity plus the start and end
 * time labels. The button is disabled before the request and re-enabled by
 * CreateRealOrderSubscriber on success or error, so it cannot be tapped again while a request is
 * pending.
 */
package com.syvalia.user.ui.realtime

import android.view.View
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager

class CreateRealOrderClickListener(val activity: ConfirmRealLineActivity) : android.view.View.OnClickListener {
    override fun onClick(v: View?) {
        // If the request never reaches onSuccess or onError, tv_action stays disabled.
        activity.findViewById<TextView>(R.id.tv_action).isEnabled = false
        // The start and end times come from labels that RealOrderDataSubscriber
        // fills, so that request must finish first. When isDai is 2, no tv_help_other text is
        // sent.
        HttpManager.createRealOrder(activity.shiftId, activity.siteId, activity.endId, "", activity.busTime, activity.findViewById<TextView>(R.id.tv_start_time).text.toString(), activity.busStartTime, activity.money, activity.count, activity.isDai, activity.stopTime, activity.userid, if (activity.isDai == 2) null else activity.findViewById<TextView>(R.id.tv_help_other).text.toString(), SyvaliaApp.chooseCityName, activity.findViewById<TextView>(R.id.tv_end_time).text.toString(), activity.isTu, activity.intent.getStringExtra("startNameInput"), activity.startLon, activity.startLat, 0.0, 0.0, activity.intent.getStringExtra("endNameInput"), activity.endLon, activity.endLat, activity.jlStart, activity.jsEnd).defaultScheduler()
                .subscribe(CreateRealOrderSubscriber(activity, false, activity, this))

    }

}
