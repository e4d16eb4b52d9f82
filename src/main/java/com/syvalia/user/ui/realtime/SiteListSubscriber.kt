/*
 * Turns a site-list response into a start-station picker: the list replaces the activity's
 * siteList, a ChooseRealSiteDialog shows the site names, and picking an entry makes that site the
 * start, clears the chosen destination and refreshes the marker and bus position. The activity is
 * reached through the ChooseStartStationClickListener passed in, while the loading dialog that is
 * closed belongs to the activity argument.
 */
package com.syvalia.user.ui.realtime

import android.widget.TextView

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.visible

import com.syvalia.user.R
import com.syvalia.user.dialog.ChooseRealSiteDialog
import com.syvalia.user.network.entity.SitePoint

import org.jetbrains.anko.bundleOf

class SiteListSubscriber(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper, private val action: ChooseStartStationClickListener) : ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onSuccess(msg: String?, data: Any?) {
        if (data is ArrayList<*>) {
            action.activity.siteList.clear()
            action.activity.siteList.addAll(data as ArrayList<SitePoint>)
            val dialog = ChooseRealSiteDialog()
            // Only the names go to the dialog, so the index it returns maps back into siteList in
            // the same order.
            dialog.arguments = bundleOf("data" to action.activity.siteList.map { it.siteName })
            dialog.callback = object : ChooseRealSiteDialog.Callback {
                override fun onOk(i: Int) {
                    action.activity.findViewById<TextView>(R.id.tv_qi).text = action.activity.siteList[i].siteName
                    action.activity.siteName = action.activity.siteList[i].siteName
                    action.activity.siteId = action.activity.siteList[i].id
                    action.activity.findViewById<TextView>(R.id.tv_distance).visible()
                    action.activity.findViewById<TextView>(R.id.tv_distance).text = String.format("车辆离%s%.1fkm", action.activity.siteList[i].siteName, action.activity.siteList[i].distance / 1000.0)
                    // Changing the start resets the destination: its label is emptied, endId is
                    // set to 0 and the next-step button is hidden.
                    action.activity.findViewById<TextView>(R.id.tv_zhong).text = ""
                    action.activity.endId = 0
                    action.activity.findViewById<TextView>(R.id.tv_next).gone()
                    action.activity.addStartStationMarker()
                    action.activity.getBusPosition()
                }
            }
            dialog.show(action.activity.supportFragmentManager, "site")
        }
        activity.dismissDialog()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }

}
