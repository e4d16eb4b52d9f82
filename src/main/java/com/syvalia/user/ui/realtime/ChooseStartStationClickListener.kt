package com.syvalia.user.ui.realtime

import android.view.View
import cn.sinata.xldutils.defaultScheduler
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.network.HttpManager

/**
 * Loads the boarding stations of the line and lets the user pick one (SiteListSubscriber).
 */
class ChooseStartStationClickListener(val activity: ConfirmRealLineActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showDialog()
        HttpManager.realStations(SyvaliaApp.cityId, activity.lineId, activity.shiftId).defaultScheduler()
                .subscribe(SiteListSubscriber(activity, true, activity, this))
    }
}
