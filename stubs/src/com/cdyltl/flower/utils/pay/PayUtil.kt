// Billing stand-in for the maker's PayUtil (com.cdyltl.flower.utils.pay): WeChat Pay and Alipay always come back unpaid (cancelled).
package com.cdyltl.flower.utils.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.syvalia.user.utils.pay.PayInfo
import com.syvalia.user.utils.pay.PayListener
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp

object PayUtil {
    val payListeners = ArrayList<PayListener?>()

    private var context: Context? = null
    private var appId: String? = null

    fun addPayListener(listener: PayListener) {
        payListeners.add(listener)
    }

    fun removePayListener(listener: PayListener) {
        payListeners.remove(listener)
    }

    fun initWeChatPay(context: Context, appId: String) {
        this.context = context.applicationContext
        this.appId = appId
    }

    /**
     * No WeChat here: the user's cancellation comes back to the app's WXPayEntryActivity the way
     * WeChat answers, as a PayResp with errCode -2 that IWXAPI.handleIntent reads.
     */
    fun weChatPay(info: PayInfo) {
        val ctx = context ?: return
        val resp = PayResp()
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL
        resp.prepayId = info.prepayid
        val bundle = Bundle()
        resp.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val args = MMessageActV2.Args()
        args.targetPkgName = ctx.packageName
        args.targetClassName = ctx.packageName + ".wxapi.WXPayEntryActivity"
        args.content = "weixin://sendresp?appid=" + (info.appid ?: appId)
        args.bundle = bundle
        args.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        MMessageActV2.send(ctx, args)
    }

    /** No Alipay here: the payment is cancelled and no listener hears of a success. */
    fun aliPay(activity: Activity, orderInfo: String) {
        activity.runOnUiThread { Toast.makeText(activity, "支付已取消", Toast.LENGTH_SHORT).show() }
    }

    fun unregisterApp() {
        context = null
        appId = null
    }
}
