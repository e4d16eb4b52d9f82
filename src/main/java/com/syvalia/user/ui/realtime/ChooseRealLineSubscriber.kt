/*
 * Receives the site's line list and appends it to both datas and lines in ChooseRealLineActivity,
 * then refreshes that activity's adapter. The loading dialog is dismissed after both success and
 * error.
 */
package com.syvalia.user.ui.realtime

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.visible

import com.syvalia.user.network.entity.RealTimeLine

import kotlinx.android.synthetic.main.activity_choose_end_station.*

import java.util.ArrayList

class ChooseRealLineSubscriber(val activity:BaseActivity, val showToast:Boolean, helper: RequestHelper?, val lineActivity: ChooseRealLineActivity) : ResultDataSubscriber<Any>(helper) {

    override fun onSuccess(msg: String?, data: Any?) {
        (data as ArrayList<RealTimeLine>?)?.let {
            lineActivity.datas.addAll(it)
            lineActivity.lines.addAll(it)
            lineActivity.adapter.notifyDataSetChanged()
            // This only shows the empty view; the activity's search watcher is what hides it
            // again.
            if (lineActivity.lines.isEmpty()){
                lineActivity.tv_empty.visible()
            }
        }
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
