/*
 * Handles the suggestLine response for SuggestLineActivity and accepts either a shift list or a
 * plain list of lines. It turns the response into Line rows and puts them into the activity's
 * lines. On both success and error it dismisses the activity's dialog.
 */
package com.syvalia.user.ui.home

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.syvalia.user.network.entity.Line
import com.syvalia.user.network.entity.ShiftList

class SuggestLineDataSubscriber(
    private val activity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper
) :
    ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }

    /**
     * distinctBy keeps the first shift for each lineId, so shifts with lineIds 5, 5 and 7 give two
     * rows. A null response gives an empty list. The cast needs the activity to be a
     * SuggestLineActivity.
     */
    override fun onSuccess(msg: String?, data: Any?) {
        // 实时为班次列表（每条线路取最近一班），城乡为线路列表
        val resultList = (data as? ShiftList)?.shift?.distinctBy { it.lineId }
            ?.map { Line(id = it.lineId, start = it.startName, end = it.endName, xybTime = it.yjdd) } ?: data as List<Line>?
        (activity as SuggestLineActivity).lines.run {
            clear()
            addAll(resultList.orEmpty())
            activity.adapter.notifyDataSetChanged()
        }
        activity.dismissDialog()
    }
}
