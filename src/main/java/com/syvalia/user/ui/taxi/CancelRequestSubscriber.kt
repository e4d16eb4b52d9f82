/*
 * Handles the cancel-order response. It reports the service fee back to the screen that launched
 * CancelOrderActivity, closes that activity, and hides the loading dialog.
 */
package com.syvalia.user.ui.taxi

import android.app.Activity

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble

import com.google.gson.JsonObject

class CancelRequestSubscriber(private val activity: BaseActivity,
                              private val showToast: Boolean,
                              helper: RequestHelper,
                              private val orderActivity: CancelOrderActivity) : ResultDataSubscriber<JsonObject>(helper) {
    override fun onSuccess(msg: String?, data: JsonObject?) {
        // The response must carry data, because a null body throws here.
        val serviceMoney = data!!.optDouble("serviceMoney")
        // A zero fee yields RESULT_FIRST_USER with no data. Any other fee yields RESULT_OK, and
        // the fee travels in the "money" extra of the activity's own intent.
        if (serviceMoney == 0.0) {
            orderActivity.setResult(Activity.RESULT_FIRST_USER)
        } else {
            orderActivity.setResult(Activity.RESULT_OK, orderActivity.intent.putExtra("money", serviceMoney))
        }
        orderActivity.finish()
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    /**
     * The base class handles the error first, and then the loading dialog is hidden.
     */
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
