/*
 * Handles the fee-query response sent before a cancellation. It shows a TipDialog asking the user
 * to confirm, and confirming calls CancelOrderActivity.cancel() to send the real cancellation
 * request.
 */
package com.syvalia.user.ui.taxi

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble

import com.google.gson.JsonObject
import com.syvalia.user.dialog.TipDialog

import org.jetbrains.anko.bundleOf

class SubmitRequestSubscriber(private val activity: BaseActivity,
                              private val showToast: Boolean,
                              helper: RequestHelper,
                              private val orderActivity: CancelOrderActivity) : ResultDataSubscriber<JsonObject>(helper) {
    override fun onSuccess(msg: String?, data: JsonObject?) {
        val serviceMoney = data?.optDouble("serviceMoney")
        TipDialog().apply {
            // Only an exact 0.0 fee selects the plain confirmation text. A fee of 5.0, for
            // example, produces "司机接单以后取消订单\n将收取您5.0元服务费".
            arguments = bundleOf("msg" to (if (serviceMoney == 0.0) "是否确认取消订单？" else ("司机接单以后取消订单\n将收取您" + serviceMoney + "元服务费")), "ok" to "确定取消", "cancel" to "不取消")
            setCallback(object : TipDialog.OnClickCallback {
                override fun onOk() {
                    orderActivity.cancel()
                }

                // Declining leaves the order untouched and keeps the user on the cancel screen.
                override fun onCancel() {
                }
            })
            show(orderActivity.supportFragmentManager, "money")
        }
        // This hides the loading dialog opened in submit(), so the TipDialog is what stays
        // visible.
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
