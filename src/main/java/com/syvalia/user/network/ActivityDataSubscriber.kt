/*
 * Wraps a request result subscriber for a BaseActivity: success passes the message and data to the
 * caller's callback, and both success and error close the activity's dialog.
 */
package com.syvalia.user.network

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber

class ActivityDataSubscriber(private val success: (String?, Any?) -> Unit, private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper) : ResultDataSubscriber<Any>(helper) {
    override fun onSuccess(msg: String?, data: Any?) {
        success(msg, data)
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        // Errors never reach the success callback; the base handling runs first, then the dialog
        // is dismissed.
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
