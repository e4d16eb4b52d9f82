/*
 * Takes the user through paying a recharge amount passed in the starting intent. Tapping Alipay or
 * WeChat in initClick sets payWay. The pay button then chains two requests: it creates a recharge
 * order for the user and amount, then fetches payment info for that order's id using the chosen
 * way. The payment info goes to PayUtil's Alipay or WeChat call, and the result comes back through
 * the PayListener registered in initView. The loading dialog opened before the first request is
 * closed on each success and error path of the chain, and onDestroy removes the listener and calls
 * unregisterApp.
 */
package com.syvalia.user.ui.mine

import android.app.Activity
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optInt
import com.cdyltl.flower.utils.pay.PayUtil
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.utils.pay.PayInfo
import com.syvalia.user.utils.pay.PayListener
import kotlinx.android.synthetic.main.activity_pay.*

class RechargeActivity : TransparentStatusBarActivity(),PayListener {
    // 1 = Alipay, 2 = WeChat Pay
    var payWay = 0
    // Read once, on first use, and 0.0 if the caller put no "money" extra; this one value is both
    // displayed and sent as the order amount.
    val money by lazy { intent.getDoubleExtra("money", 0.0) }
    override fun setContentView(): Int {
        return R.layout.activity_pay
    }

    // Each method button checks itself and unchecks the others, so at most one is marked; payWay
    // stays 0 until one of them is tapped.
    override fun initClick() {
        tv_ali.setOnClickListener {
            tv_yue.isChecked = false
            tv_wx.isChecked = false
            tv_ali.isChecked = true
            payWay = 1
        }
        tv_wx.setOnClickListener {
            tv_wx.isChecked = true
            tv_yue.isChecked = false
            tv_ali.isChecked = false
            payWay = 2
        }
        tv_pay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // 0 means no method has been picked yet, so no order is created and the user is
                // asked to choose one.
                if (payWay==0){
                    myToast("请选择支付方式")
                    return
                }
                showDialog()
                // The order must exist first, because its returned id is what the payment-info
                // request needs.
                HttpManager.rechargeOrder(userid,money)
                        .defaultScheduler()
                        .subscribe(object:ResultDataSubscriber<JsonObject>(this@RechargeActivity){
                            override fun onSuccess(msg: String?, data: JsonObject?) {
                                data?.let {
                                    // payWay is read when this response arrives, so a method
                                    // switched while the order request was pending is the one
                                    // sent.
                                    HttpManager.payInfo(it.optInt("id"),2,payWay,1)
                                            .defaultScheduler()
                                            .subscribe(object:ResultDataSubscriber<PayInfo>(this@RechargeActivity){
                                                override fun onSuccess(msg: String?, data: PayInfo?) {
                                                    dismissDialog()
                                                    // payWay 1 passes the Alipay order string; otherwise
                                                    // it can only be 2, WeChat, which takes the whole
                                                    // PayInfo; null data gives Alipay an empty string
                                                    // but skips the WeChat call.
                                                    if (payWay == 1) {
                                                        val orderInfo = data?.orderInfo ?: ""
                                                        PayUtil.aliPay(this@RechargeActivity, orderInfo)
                                                    } else {
                                                        data?.let { PayUtil.weChatPay(it) }
                                                    }
                                                    dismissDialog()
                                                }

                                                override fun isShowToast(): Boolean {
                                                    return true
                                                }

                                                // The dialog is closed here because the success
                                                // path, which would otherwise close it, never runs.
                                                override fun onError(code: Int, msg: String) {
                                                    super.onError(code, msg)
                                                    dismissDialog()
                                                }

                                            })
                                }
                                // With an order, the payment-info request closes the dialog.
                                if (data == null) dismissDialog()
                            }

                            override fun isShowToast(): Boolean {
                                return true
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                dismissDialog()
                            }

                        })

            }

        })
    }

    override fun initView() {
        setTitle("支付")
        ll_coupon.gone()
        tv_yue.gone()
        // The raw Double is shown, e.g. 50.0 displays as "￥50.0".
        tv_money.text = "￥"+money
        // This registration is what routes payment results to onPaySuccess; onDestroy removes it.
        PayUtil.addPayListener(this)
        PayUtil.initWeChatPay(this@RechargeActivity, "YOUR_WECHAT_APP_ID")

    }
    // RESULT_OK tells the starting screen that the recharge payment went through.
    override fun onPaySuccess() {
        myToast("充值支付成功")
        setResult(Activity.RESULT_OK)
        finish()
    }
    override fun onDestroy() {
        super.onDestroy()
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
    }
}
