/*
 * Handles the result of the driver audit request. On success it shows a toast, sets RESULT_OK on
 * the activity reached through the form and finishes it. On success or error it dismisses the
 * dialog of the activity it was given.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import com.google.gson.JsonObject

class DriverAuditSubscriber(
    private val activity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper,
    private val form: DriverAuthForm
) : ResultDataSubscriber<JsonObject>(helper) {

    override fun onSuccess(msg: String?, data: JsonObject?) {
        form.listener.activity.myToast("提交成功")
        form.listener.activity.setResult(Activity.RESULT_OK)
        form.listener.activity.finish()

        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
