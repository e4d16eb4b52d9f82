/*
 * Runs the payment screen for one order. It shows the amount from the intent, loads the user's
 * balance and coupon count, and lets the user pick balance, Alipay or WeChat and an optional
 * coupon. On pay it either calls the balance-payment endpoint or fetches pay info from the server
 * and passes it to PayUtil. Success from either route ends in onPaySuccess, which sets RESULT_OK
 * and finishes. The listener registered in initView must be removed in onDestroy, and payWay,
 * balance and couponId are shared by the click handlers, the balance request and the coupon
 * result.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Intent

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optDouble
import cn.sinata.xldutils.utils.optInt

import com.cdyltl.flower.utils.pay.PayUtil
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.utils.pay.PayInfo
import com.syvalia.user.utils.pay.PayListener

import kotlinx.android.synthetic.main.activity_pay.*

import org.jetbrains.anko.startActivityForResult

class PayActivity : TransparentStatusBarActivity(), PayListener {
    /**
     * Reached from PayUtil's third-party callback and also from balancePay, so both routes close
     * the screen the same way.
     */
    override fun onPaySuccess() {
        myToast("订单支付成功")
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Falls back to 0.0 when the extra is missing.
     */
    private val money by lazy { intent.getDoubleExtra("money", 0.0) }

    private val id by lazy { intent.getIntExtra("id", 0) }
    private var payWay = 0//1-支付宝 2-微信 3-余额支付

    override fun setContentView(): Int = R.layout.activity_pay

    override fun initClick() {
        tv_coupon.setOnClickListener {
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult<ChooseCouponActivity>(1, "money" to money)
        }
        tv_pay.setOnClickListener {
            // Balance chosen explicitly skips the checkbox test below.
            if (payWay == 3) {
                balancePay()
            } else {
                //账户余额大于等于应付款金额且勾选了cb_hide
                if (money <= balance && cb_hide.isChecked) {
                    balancePay()
                } else {
                    // Zero means none of the three options has been tapped yet.
                    if (payWay == 0) {
                        myToast("请选择支付方式");return@setOnClickListener
                    }

                    // Checkbox maps to 2 when checked and 1 otherwise, and couponId stays null
                    // unless a coupon was picked.
                    HttpManager.payInfo(
                        id,
                        1,
                        payWay,
                        if (cb_hide.isChecked) 2 else 1,
                        couponId
                    )
                        .defaultScheduler()
                        .subscribe(object : ResultDataSubscriber<PayInfo?>(this) {
                            override fun isShowToast(): Boolean = true
                            override fun onSuccess(msg: String?, data: PayInfo?) {
                                // Alipay needs only the order string, with an empty string if it
                                // is absent. WeChat takes the whole PayInfo and requires non-null
                                // data.
                                if (payWay == 1) PayUtil.aliPay(this@PayActivity,data?.orderInfo?:"")
                                else PayUtil.weChatPay(data!!)
                                // The dialog closes once the SDK is launched, and the final result
                                // arrives later through onPaySuccess.
                                dismissDialog()
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                dismissDialog()
                            }
                        })
                }
            }
        }
        // The three options act as a single choice: each click checks one, clears the other two
        // and sets payWay.
        tv_yue.setOnClickListener {
            tv_yue.isChecked = true
            tv_wx.isChecked = false
            tv_ali.isChecked = false
            payWay = 3
        }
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
    }

    override fun initView() {
        setTitle("支付")
        tv_money.text = "¥$money"
        getBalance()
        PayUtil.addPayListener(this)
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")

        // Shows a 0.0 balance until getBalance returns. Index 5 skips the four-character label and
        // the space, so only the balance part is resized and greyed while the label is bolded.
        val text = "余额支付 当前余额：%.2f元".format(0.0)
        tv_yue.text = SpanBuilder(text)
            .size(5, text.length, 12)
            .bold(0, 4,true)
            .color(this,5, text.length, R.color.textColor99).build()
    }

    private var balance = 0.0

    private var couponId: Int? = null

    //获取余额
    private fun getBalance() {
        HttpManager.balance(userid, money)
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                override fun onSuccess(msg: String?, data: JsonObject?) {
                    data?.let {
                        // 余额
                        balance = it.optDouble("balanc")
                        val couponCount = it.optInt("couponCount")

                        val text = "余额支付 当前余额：%.2f元".format(balance)
                        tv_yue.text = SpanBuilder(text)
                            .size(5, text.length, 12)
                            .bold(0, 4,true)
                            .color(this@PayActivity,5, text.length, R.color.textColor99).build()

                        // With money 80 and balance 50 the balance option is disabled.
                        tv_yue.isEnabled = money <= balance
                        // A count of 0 also disables the coupon picker.
                        tv_coupon.hint = if (couponCount == 0) "暂无可用" else "${couponCount}张可用"
                        tv_coupon.isEnabled = couponCount != 0
                    }
                    dismissDialog()
                }

                override fun isShowToast(): Boolean = true
                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }
            })
    }

    private fun balancePay() {
        HttpManager.balancePay(
            id,couponId
        )
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<String?>(this) {
                override fun onSuccess(msg: String?, data: String?) {
                    // Null data is not treated as success, but the dialog closes either way.
                    if (data != null) {
                        onPaySuccess()
                    }
                    dismissDialog()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }

                override fun isShowToast(): Boolean = true

            })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // Becomes 0 if the picker returns no id.
            couponId = data.getIntExtra("id", 0)
            val discount = data.getDoubleExtra("discount", 0.0)
            tv_coupon.text = "%s(-¥%.2f)".format(
                data.getStringExtra("name"),
                discount
            )
            // The discount counts toward affordability: money 100, discount 20, balance 85 gives
            // 100 <= 105, so balance is enabled.
            tv_yue.isEnabled = money <= (balance + discount)
            // Only the label changes, e.g. ¥80.00(已减¥20.00). The money field keeps the original
            // amount.
            tv_money.text = "¥%.2f(已减¥%.2f)".format((money - discount), discount)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity from PayUtil so later callbacks no longer reach it after it is
        // destroyed.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
    }
}
