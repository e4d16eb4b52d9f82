/*
 * Receives WeChat payment results. The activity builds an API object and passes each intent it
 * gets to that object, which calls back onResp. onResp toasts the outcome, notifies the last
 * registered pay listener on success, and then closes the activity.
 */
package com.syvalia.user.wxapi

import android.content.Intent
import android.os.Bundle
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.utils.myToast
import com.cdyltl.flower.utils.pay.PayUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {
    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID")
        api!!.handleIntent(intent, this)
    }

    /**
     * A reused instance receives later intents here instead of in onCreate. setIntent keeps
     * getIntent current before the intent is handled again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {}

    override fun onResp(baseResp: BaseResp) {
        // Responses that are not pay commands skip straight to finish.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when {
                // Code 0 means success, -2 cancelled, and -1 error. Any other code closes without
                // a toast.
                baseResp.errCode == 0 -> {
                    myToast("支付成功")
                    // only the most recently registered listener is notified
                    PayUtil.payListeners.forEachIndexed { index, payListener ->
                        if (index == PayUtil.payListeners.lastIndex) {
                            // An empty listener list notifies nobody, and the ?. call skips a null
                            // last entry.
                            payListener?.onPaySuccess()
                        }
                    }
                }
                else -> if (baseResp.errCode == -2) {
                    myToast("取消支付")
                } else if (baseResp.errCode == -1) {
                    myToast("支付出现错误！")
                }
            }
        }
        // Closes after every response, whatever its type or code.
        finish()
    }
}
