/*
 * Finishes a complaint submission. On success it shows a TipDialog alert with a confirmation
 * message and closes TousuActivity when that dialog is dismissed. On error it leaves the message
 * to the base class and hides the loading dialog.
 */
package com.syvalia.user.ui.taxi

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.syvalia.user.dialog.TipDialog
import org.jetbrains.anko.bundleOf

class TousuSubmitSubscriber(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper?, private val tousuActivity: TousuActivity) : ResultDataSubscriber<String>(helper) {
    override fun onSuccess(msg: String?, data: String?) {
        val dialog = TipDialog()
        val bundle = bundleOf("msg" to "我们已收到您的投诉，\n我们会尽快安排处理，\n感谢您的投诉与建议！","isAlert" to true,"ok" to "确定")
        dialog.arguments = bundle
        // Finishing waits until the tip dialog is dismissed, so the user sees the confirmation
        // before the screen closes.
        dialog.setDissmissCallback(object : TipDialog.OnDissmiss{
            override fun onDismiss() {
                tousuActivity.finish()
            }
        })
       dialog.show(tousuActivity.supportFragmentManager,"tip")
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onError(code: Int, msg: String) {
        // The base class handles the error message, and isShowToast decides whether a toast is
        // shown.
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
