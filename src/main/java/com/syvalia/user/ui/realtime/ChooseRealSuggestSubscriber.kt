/*
 * Appends the suggested-line response to ChooseRealSuggestActivity's datas and refreshes its
 * adapter. The loading dialog is dismissed after both success and error.
 */
package com.syvalia.user.ui.realtime

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber

import com.syvalia.user.network.entity.SuggestRealLine

import java.util.ArrayList

class ChooseRealSuggestSubscriber(val activity:BaseActivity, val showToast:Boolean, helper: RequestHelper?, val suggestActivity: ChooseRealSuggestActivity
) : ResultDataSubscriber<Any>(helper) {

    override fun onSuccess(msg: String?, data: Any?) {
        (data as ArrayList<SuggestRealLine>?)?.let {
            suggestActivity.datas.addAll(it)
            suggestActivity.adapter.notifyDataSetChanged()
        }
        activity.dismissDialog()
    }

    /**
     * Returns the flag given at construction.
     */
    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
