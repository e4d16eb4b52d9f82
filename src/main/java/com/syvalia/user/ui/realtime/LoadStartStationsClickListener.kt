/*
 * When tapped, loads the boarding stations for the current city, line and shift and fills the
 * sp_start spinner with them. A progress dialog is shown before the request and dismissed in both
 * the success and error callbacks. On success the spinner gets an ArrayAdapter over the returned
 * SitePoint list and is set to its first entry, and only then gets a StartStationSelectedListener.
 */
package com.syvalia.user.ui.realtime

import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.SitePoint

class LoadStartStationsClickListener(val activity: ConfirmRealLineActivity) : android.view.View.OnClickListener {
    override fun onClick(v: View?) {
        activity.showDialog("", false)
        HttpManager.realStations(SyvaliaApp.cityId, activity.lineId, activity.shiftId).defaultScheduler()
                .subscribe(object : ResultDataSubscriber<ArrayList<SitePoint>>(activity) {
                    override fun onSuccess(msg: String?, data: ArrayList<SitePoint>?) {
                        // A null list leaves the spinner unchanged, but the dialog is still
                        // dismissed.
                        data?.let {

                            val adapter = ArrayAdapter(activity, R.layout.item_spinner_realtime,
                                    data)
                            activity.findViewById<Spinner>(R.id.sp_start).adapter = adapter
                            activity.findViewById<Spinner>(R.id.sp_start).setSelection(0)
                            // Each successful load creates a new StartStationSelectedListener,
                            // which replaces any earlier one.
                            activity. findViewById<Spinner>(R.id.sp_start).onItemSelectedListener = StartStationSelectedListener(activity)
                        }

                        activity.dismissDialog()
                    }

                    // Turns on the base subscriber's toast for this request, unlike the order
                    // request, which passes false.
                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        activity.dismissDialog()
                    }
                })
    }
}
