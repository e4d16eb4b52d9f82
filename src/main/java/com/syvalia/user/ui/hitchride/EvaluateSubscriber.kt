/*
 * Handles the reply to a rating sent from HitchRideOrderDetailActivity. On success it shows a
 * toast, marks the activity result OK and reloads the order detail; on error it falls back to the
 * base handling. Either way it then dismisses the activity's dialog.
 */
package com.syvalia.user.ui.hitchride

import android.app.Activity
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast

class EvaluateSubscriber(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper, private val detail: HitchRideOrderDetailActivity) : ResultDataSubscriber<Int>(helper) {

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onSuccess(msg: String?, data: Int?) {
        detail.myToast("评价成功")
        // RESULT_OK lets a caller that started the detail screen for a result see that a rating
        // was submitted.
        detail.setResult(Activity.RESULT_OK)
        detail.showDialog()
        detail.getData()
        activity.dismissDialog()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }

}
