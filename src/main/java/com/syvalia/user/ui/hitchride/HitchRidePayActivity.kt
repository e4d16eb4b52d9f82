/*
 * Lets the user pay for a hitch-ride order, whose id, amount and start time come from intent
 * extras, either from the account balance or through Alipay or WeChat. initView starts two
 * parallel loads: the balance, which decides whether balance payment can be chosen, and the order,
 * which gives the payment deadline and starts a countdown that leaves the screen when it runs out.
 * Three option views set payWay, and the pay button sends balance payments to balancePay and the
 * others to a PayInfo request handed to PayUtil. Success arrives through onPaySuccess, which opens
 * MatchActivity and finishes; onDestroy cancels the timer and unregisters the listener.
 */
package com.syvalia.user.ui.hitchride

import android.os.CountDownTimer
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optDouble
import cn.sinata.xldutils.utils.toTime
import com.cdyltl.flower.utils.pay.PayUtil
import com.google.gson.JsonObject
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.HitchRideOrder
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.utils.pay.PayInfo
import com.syvalia.user.utils.pay.PayListener
import kotlinx.android.synthetic.main.activity_hitch_ride_pay.*
import org.jetbrains.anko.startActivity

class HitchRidePayActivity : TransparentStatusBarActivity(), PayListener {
    /**
     * Start of the payment window in epoch milliseconds; if the extra is missing, the lazy default
     * is the moment it is first read, so the full window counts from then.
     */
    private val time by lazy { intent.getLongExtra("time", System.currentTimeMillis()) }
    /**
     * Amount due, shown in tv_money and compared with balance to decide whether balance payment is
     * allowed.
     */
    private val money by lazy { intent.getDoubleExtra("money", 0.0) }
    /**
     * Order id sent with every request and passed on to MatchActivity; 0 when the extra is absent.
     */
    private val id by lazy { intent.getIntExtra("id", 0) }
    /**
     * Stays 0.0 until getBalance succeeds.
     */
    private var balance = 0.0
    /**
     * Kept so onDestroy can cancel it; stays null if the order load fails or the order has already
     * expired.
     */
    private var countDownTimer: CountDownTimer? = null
    override fun setContentView()=R.layout.activity_hitch_ride_pay

    /**
     * Called directly by balancePay and, as the registered PayListener, after third-party
     * payments; the trip names and time are copied from this screen's own intent.
     */
    override fun onPaySuccess() {
        myToast("订单支付成功")
        startActivity<MatchActivity>("id" to id,"startName" to intent.getStringExtra("startName"),
                "endName" to intent.getStringExtra("endName"),
                "tripTime" to intent.getStringExtra("tripTime"))
        finish()
    }

    /**
     * 0 means nothing chosen, 1 Alipay, 2 WeChat, 3 balance; only the three option listeners below
     * change it.
     */
    private var payWay = 0

    override fun initClick() {
        tv_pay.setOnClickListener {
            when (payWay) {
                3 -> {
                    balancePay()
                }
                0 -> {
                    myToast("请选择支付方式")
                }
                else -> {
                    // Any payWay other than 0 or 3 lands here, and the value itself is sent so the
                    // server builds data for that method.
                    defaultScheduler(HttpManager.payInfo(id, 5, payWay,1))
                            .subscribe(object : ResultDataSubscriber<PayInfo>(this) {
                                override fun onSuccess(msg: String?, data: PayInfo?) {
                                    // WeChat needs the whole PayInfo, while Alipay needs only its
                                    // orderInfo string, falling back to an empty string when
                                    // absent.
                                    if (payWay == 1) {
                                        PayUtil.aliPay(this@HitchRidePayActivity, data?.orderInfo ?: "")
                                    } else {
                                        PayUtil.weChatPay(data!!)
                                    }
                                    dismissDialog()
                                }

                                override fun isShowToast() = true
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }
                            })
                }
            }
        }
        // The three options act as one radio group: each checks itself, unchecks the other two and
        // sets payWay.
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
        setTitle("待支付")
        getBalance()
        getData()
        // Registered before any payment can start so the third-party result reaches onPaySuccess.
        PayUtil.addPayListener(this)
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")
        tv_money.text = String.format("¥%.2f", money)
        // Placeholder showing a zero balance until getBalance answers; index 0 to 4 covers the
        // bold label "余额支付", and from index 5 the balance text is drawn small and grey.
        val s = String.format("余额支付 当前余额：%.2f元", 0.0)
        tv_yue.text = SpanBuilder(s)
                .size(5, s.length, 12).bold(0, 4, true).color(this, 5, s.length, R.color.textColor99).build()
    }

    private fun getBalance() {
        defaultScheduler(HttpManager.balance(userid, money))
                .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        if (data != null) {
                            balance = data.optDouble("balanc")
                            val s = String.format("余额支付 当前余额：%.2f元", balance)
                            tv_yue.text = SpanBuilder(s)
                                    .size(5, s.length, 12).bold(0, 4, true).color(this@HitchRidePayActivity, 5, s.length, R.color.textColor99).build()
                            // With money 30.00 and balance 25.50 the balance option is disabled,
                            // so payWay cannot become 3 for that order.
                            tv_yue.isEnabled = money<=balance
                        }
                        dismissDialog()
                    }

                    override fun isShowToast() = true
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }
                })
    }

    private fun getData() {
        defaultScheduler(HttpManager.orderInfo(id, 1, SyvaliaApp.lon, SyvaliaApp.lat))
                .subscribe(object : ResultDataSubscriber<HitchRideOrder>(this) {
                    override fun onSuccess(msg: String?, data: HitchRideOrder?) {
                        if (data != null) {
                            // Deadline is time plus djs minutes: with time 1,000,000, djs 15 and
                            // now 1,300,000, remaining is 1,000,000 + 900,000 − 1,300,000 =
                            // 600,000 ms, a ten-minute countdown.
                            val remaining = time + data.djs.toLong() * 60 * 1000 - System.currentTimeMillis()
                            if (remaining < 0) {
                                myToast("订单已超时，请重新下单")
                                onBackPressed()
                            } else {
                                // Ticks once a second from remaining down to zero, then leaves the
                                // screen the same way as an order that had already expired.
                                countDownTimer = object : CountDownTimer(remaining, 1000) {
                                    override fun onFinish() {
                                        myToast("订单已超时，请重新下单")
                                        onBackPressed()
                                    }

                                    // Shifts by 8 hours so the remaining time formats as a clock value
                                    override fun onTick(millisUntilFinished: Long) {
                                        tv_time.text = (millisUntilFinished - 28800000).toTime("HH:mm:ss")
                                    }
                                }.start()
                            }
                        }
                        dismissDialog()
                    }

                    override fun isShowToast() = true
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }

                })
    }

    private fun balancePay() {
        // Blocks repeat taps while the request is in flight; it is enabled again only on error,
        // since success finishes the activity.
        tv_pay.isEnabled = false
        showDialog()
        defaultScheduler(HttpManager.balancePay(id, null, 2))
                .subscribe(object : ResultDataSubscriber<String>(this) {
                    override fun onSuccess(msg: String?, data: String?) {
                        // Only a non-null payload counts as a completed payment.
                        if (data != null) {
                            onPaySuccess()
                        }
                        dismissDialog()
                    }

                    override fun isShowToast() = true
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        tv_pay.isEnabled = true
                        dismissDialog()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so onFinish cannot call onBackPressed after the activity is gone,
        // and a later payment result no longer reaches this screen.
        countDownTimer?.cancel()
        PayUtil.removePayListener(this)
    }
}
