package com.syvalia.user.ui.home

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.syvalia.user.network.entity.ShiftList

class SuggestLineDataSubscriber(
    private val activity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper
) :
    ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean = showToast

    /**
     * super runs first so the base handling of the error still happens before the dialog is
     * closed.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }

    /**
     * The dialog is dismissed whether or not data is null.
     */
    override fun onSuccess(msg: String?, data: Any?) {
        val resultList = data as ShiftList?
        activity.dismissDialog()
    }
}
