/*
 * Shows one ticket order's details with a live countdown and lets the user pay for it or cancel
 * it. The intent's id and realTime extras pick which pair of HttpManager endpoints is used to load
 * and to cancel the order. getData fills the layout from the OrderDetail response and starts a
 * countdown. That is either a payment countdown or, for real-time orders in state 2, an acceptance
 * countdown whose every tick re-queries the order until its state reaches 3 to 5. The cancel
 * handler and onDestroy stop both timers. A successful payment comes back through
 * onActivityResult, which either reloads the order or moves on to TicketDetailActivity.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.StatusBarUtil
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.parserTime
import cn.sinata.xldutils.utils.toTime
import cn.sinata.xldutils.utils.toWeek
import com.google.gson.JsonObject
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.OrderDetail
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.ticket.TicketDetailActivity
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColorResource

class CityCountryPayActivity : TransparentStatusBarActivity() {


    /**
     * Order id read once from the intent; it is 0 when the extra is absent and is passed unchanged
     * to every detail, cancel and pay request.
     */
    val id by lazy { intent.getIntExtra("id", 0) }

    /**
     * When true, the real-time endpoints and the acceptance-polling flow are used; a missing extra
     * falls back to the city-country flow.
     */
    val realTime by lazy { intent.getBooleanExtra("realTime", false) }

    /**
     * Builds the title bar with a cancel-order button and restyles it white on transparent over
     * the green root layout, then makes the first request; getData runs with isFirst left at true,
     * so the whole page is filled.
     */
    override fun initView() {
        setTitle("订单详情")
        rootLayout.backgroundColorResource = R.color.colorLittleGreen
        // The button only opens a TipDialog; onCancel does nothing, and the request is sent only
        // from onOk.
        titleBar.addRightButton("取消订单", listener = object : View.OnClickListener {
            override fun onClick(v: View?) {
                val tip = TipDialog()
                tip.callback = object : TipDialog.OnClickCallback {
                    override fun onCancel() {
                    }

                    override fun onOk() {
                        // Each flow uses its own cancel endpoint and response type, but both
                        // success handlers leave the same end state: timers stopped, tip and pay
                        // button hidden, tv_time showing a grey cancelled label and all right-hand
                        // title buttons removed.
                        if (realTime) {
                            defaultScheduler(HttpManager.cancelRealOrder(id)).subscribe(object : ResultDataSubscriber<JsonObject>(this@CityCountryPayActivity) {
                                override fun isShowToast() = true

                                override fun onSuccess(msg: String?, data: JsonObject?) {
                                    myToast("取消成功")
                                    // Both timers are stopped before the label is set, so no later
                                    // tick overwrites the cancelled text and the acceptance timer
                                    // starts no further polls of the order.
                                    payCountDownTimer?.cancel()
                                    acceptCountDownTimer?.cancel()
                                    findViewById<TextView>(R.id.tv_tip).gone()
                                    findViewById<TextView>(R.id.tv_time).text = "已取消"
                                    findViewById<TextView>(R.id.tv_time).textColorResource = R.color.textColor99
                                    titleBar.hideAllRightButton()
                                    findViewById<TextView>(R.id.tv_pay).gone()
                                    dismissDialog()
                                }

                                // dismissDialog runs on error as well as on success, as it does
                                // for every request in this class.
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }

                            })
                        } else {
                            defaultScheduler(HttpManager.cancelOrder(id)).subscribe(object : ResultDataSubscriber<String>(this@CityCountryPayActivity) {
                                override fun isShowToast() = true

                                override fun onSuccess(msg: String?, data: String?) {
                                    myToast("取消成功")
                                    payCountDownTimer?.cancel()
                                    acceptCountDownTimer?.cancel()
                                    findViewById<TextView>(R.id.tv_tip).gone()
                                    findViewById<TextView>(R.id.tv_time).text = "已取消"
                                    findViewById<TextView>(R.id.tv_time).textColorResource = R.color.textColor99
                                    titleBar.hideAllRightButton()
                                    findViewById<TextView>(R.id.tv_pay).gone()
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
                // The dialog is shown under the tag "cancel".
                tip.show(supportFragmentManager, "cancel")
            }

        })
        titleBar.titleView.textColorResource = R.color.white
        titleBar.getRightButton(0)?.textColorResource = R.color.white
        titleBar.backgroundColorResource = R.color.transparent
        titleBar.leftView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back_white, 0, 0, 0)
        StatusBarUtil.initStatus2(window)
        getData()
    }

    /**
     * Payment countdown, assigned by getData in the unpaid branches and cancelled by a successful
     * cancel and by onDestroy.
     */
    var payCountDownTimer: CountDownTimer? = null

    /**
     * Used by the real-time flow only: it counts down while the order waits for acceptance, and
     * each tick triggers a state poll through getData(false).
     */
    var acceptCountDownTimer: CountDownTimer? = null

    /**
     * With isFirst true the whole page is filled and a timer is started. With isFirst false, which
     * only the acceptance timer's tick passes, the response is used just to check whether the
     * state has moved into 3..5, and nothing else on screen changes. The city-country branch
     * ignores isFirst.
     */
    fun getData(isFirst: Boolean = true) {
        if (realTime) {
            defaultScheduler(HttpManager.realTimeTicketDetail(id)).subscribe(object : ResultDataSubscriber<OrderDetail>(this) {
                override fun isShowToast() = true

                override fun onSuccess(msg: String?, data: OrderDetail?) {
                    data?.let {
                        if (!isFirst) {
                            // A state of 3, 4 or 5 found by a poll ends the waiting: polling stops
                            // and this screen is replaced by the ticket detail for the same id and
                            // flow.
                            if (it.order.state in 3..5) {
                                acceptCountDownTimer?.cancel()
                                startActivity<TicketDetailActivity>("id" to id, "realTime" to realTime)
                                finish()
                            }
                        } else {
                            // Leading zeros are stripped from the "MM月dd日" text, e.g. "03月05日" →
                            // drop index 3 → "03月5日" → drop index 0 → "3月5日". The day digit is
                            // checked first because removing index 0 first would shift it to index
                            // 2.
                            val time = parserTime(it.order.busTime, "yyyy-MM-dd HH:mm")
                            val dayStr = StringBuilder(toTime(time, "MM月dd日"))
                            if (dayStr[3].toString() == "0")
                                dayStr.deleteCharAt(3)
                            if (dayStr[0].toString() == "0")
                                dayStr.deleteCharAt(0)
                            dayStr.append(toWeek(time, "星期"))
                            findViewById<TextView>(R.id.tv_date).text = dayStr.toString()
                            if (it.order.isTu == 1) {
                                findViewById<TextView>(R.id.tv_past).visible()
                                findViewById<TextView>(R.id.tv_origin).visible()
                                findViewById<TextView>(R.id.tv_origin).text = it.order.begName
                            }
                            findViewById<TextView>(R.id.tv_start).text = it.order.cfName
                            findViewById<TextView>(R.id.tv_end).text = it.order.mdName
                            // For a value in "yyyy-MM-dd HH:mm" form, the characters from index 11
                            // onward are the "HH:mm" part.
                            findViewById<TextView>(R.id.tv_start_time).text = it.order.busTime.substring(11)
                            findViewById<TextView>(R.id.tv_end_time).text = it.order.ygTime
                            findViewById<TextView>(R.id.tv_car_num).text = it.order.carNum
                            findViewById<TextView>(R.id.tv_type).text = it.order.carModel
                            findViewById<TextView>(R.id.tv_money).text = "¥${it.order.djMoney}元"
                            findViewById<TextView>(R.id.tv_order_time).text = it.order.addTime
                            findViewById<TextView>(R.id.tv_order_num).text = it.order.orderNum
                            findViewById<TextView>(R.id.tv_phone).text = it.order.lxPhone
                            findViewById<TextView>(R.id.tv_count).text = "${it.order.num}张"
                            // Formats the service fee to two decimals, e.g. 2.5 becomes "2.50元".
                            findViewById<TextView>(R.id.tv_service_money).text = String.format("%.2f元", it.order.serviceMoney)
                            findViewById<TextView>(R.id.tv_total).text = "${it.order.money}元"
                            // The container is cleared before inflating, so a repeated full load
                            // (onActivityResult calls getData again for real-time orders) does not
                            // duplicate passengers; rows are labelled from 乘客1 upward.
                            findViewById<LinearLayout>(R.id.ll_passenger).removeAllViews()
                            it.order.passengerList.forEachIndexed { index, p ->
                                val itemView = layoutInflater.inflate(R.layout.item_passener, null)
                                itemView.findViewById<TextView>(R.id.tv_name).text = "乘客${index + 1}"
                                itemView.findViewById<TextView>(R.id.tv_info).text = String.format("%s %s", p.name, p.identity)
                                itemView.findViewById<TextView>(R.id.tv_address).text = p.address
                                findViewById<LinearLayout>(R.id.ll_passenger).addView(itemView)
                            }
                            // Opens PayActivity with request code 1 and the order total; the
                            // result is handled in onActivityResult.
                            findViewById<TextView>(R.id.tv_pay).setOnClickListener { _ ->
                                startActivityForResult<PayActivity>(1, "money" to it.order.money, "id" to id)
                            }
                            findViewById<TextView>(R.id.tv_order_type).text = if (it.order.type == 1) "实时票务" else "城乡票务"
                            // State 2 hides the pay button and counts down to the acceptance
                            // deadline, which is payTime plus djd minutes measured against the
                            // server's currTime.
                            if ((it.order.state) == 2) {
                                findViewById<TextView>(R.id.tv_tip).text = "等待售票员接单"
                                findViewById<TextView>(R.id.tv_pay).gone()
                                // Example: with djd "15" the window is 15 × 60 × 1000 = 900,000
                                // ms; if currTime is 300,000 ms after payTime, payLong is 600,000
                                // ms, ten minutes left.
                                var payLong = parserTime(it.order.payTime, "yyyy-MM-dd HH:mm:ss") + it.djd.toInt() * 60 * 1000 - it.currTime.toLong()
                                // A deadline that has already passed leaves the page at once;
                                // return@let skips the timer but still reaches the dismissDialog
                                // call after the let block.
                                if (payLong < 0) {
                                    myToast("订单已超时，请重新下单")
                                    onBackPressed()
                                    return@let
                                }
                                // Any payment countdown is stopped before the acceptance countdown
                                // takes over the same tv_time label.
                                payCountDownTimer?.cancel()
                                acceptCountDownTimer = object : CountDownTimer(payLong, 1000) {
                                    override fun onFinish() {
                                        onBackPressed()
                                    }

                                    override fun onTick(millisUntilFinished: Long) {
                                        // Subtracts 8 × 3600 × 1000 = 28,800,000 ms from the
                                        // remaining milliseconds before toTime formats them as
                                        // HH:mm:ss.
                                        findViewById<TextView>(R.id.tv_time).text = (toTime(millisUntilFinished - 8 * 3600 * 1000, "HH:mm:ss"))
                                        // Polls the order once per second with isFirst false, so
                                        // only the 3..5 state check runs on each response.
                                        getData(false)
                                    }

                                }.start()

                            } else {
                                // Every state other than 2 on a full load shows the payment
                                // countdown, with a deadline of addTime plus djs minutes.
                                findViewById<TextView>(R.id.tv_tip).text = "剩余支付时间"
                                findViewById<TextView>(R.id.tv_pay).visible()
                                var payLong = parserTime(it.order.addTime, "yyyy-MM-dd HH:mm:ss") + it.djs.toInt() * 60 * 1000 - it.currTime.toLong()
                                if (payLong < 0) {
                                    myToast("订单支付已超时，请重新下单")
                                    onBackPressed()
                                    return@let
                                }
                                payCountDownTimer = object : CountDownTimer(payLong, 1000) {
                                    override fun onFinish() {
                                        onBackPressed()
                                    }

                                    override fun onTick(millisUntilFinished: Long) {
                                        findViewById<TextView>(R.id.tv_time).text = (toTime(millisUntilFinished - 8 * 3600 * 1000, "HH:mm:ss"))
                                    }

                                }.start()
                            }
                        }
                    }
                    // Runs after the let block, so the dialog is dismissed on null data and after
                    // an early timeout return as well.
                    dismissDialog()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }

            })
        } else {
            // The city-country flow always shows the pay button and a payment countdown; it
            // neither polls nor checks the order state.
            defaultScheduler(HttpManager.cityCountryTicketDetail(id)).subscribe(object : ResultDataSubscriber<OrderDetail>(this) {
                override fun isShowToast() = true

                override fun onSuccess(msg: String?, data: OrderDetail?) {
                    data?.let {
                        findViewById<TextView>(R.id.tv_pay).visible()
                        val time = parserTime(it.order.busTime, "yyyy-MM-dd HH:mm")
                        val dayStr = StringBuilder(toTime(time, "MM月dd日"))
                        if (dayStr[3].toString() == "0")
                            dayStr.deleteCharAt(3)
                        if (dayStr[0].toString() == "0")
                            dayStr.deleteCharAt(0)
                        dayStr.append(toWeek(time, "星期"))
                        findViewById<TextView>(R.id.tv_date).text = dayStr.toString()
                        if (it.order.isTu == 1) {
                            findViewById<TextView>(R.id.tv_past).visible()
                            findViewById<TextView>(R.id.tv_origin).visible()
                            findViewById<TextView>(R.id.tv_origin).text = it.order.begName
                        }
                        findViewById<TextView>(R.id.tv_start).text = it.order.cfName
                        findViewById<TextView>(R.id.tv_end).text = it.order.mdName
                        findViewById<TextView>(R.id.tv_start_time).text = it.order.busTime.substring(11)
                        findViewById<TextView>(R.id.tv_end_time).text = it.order.ygTime
                        findViewById<TextView>(R.id.tv_car_num).text = it.order.carNum
                        findViewById<TextView>(R.id.tv_type).text = it.order.carModel
                        findViewById<TextView>(R.id.tv_money).text = "¥${it.order.djMoney}元"
                        findViewById<TextView>(R.id.tv_order_time).text = it.order.addTime
                        findViewById<TextView>(R.id.tv_order_num).text = it.order.orderNum
                        findViewById<TextView>(R.id.tv_phone).text = it.order.lxPhone
                        findViewById<TextView>(R.id.tv_count).text = "${it.order.num}张"
                        findViewById<TextView>(R.id.tv_total).text = "${it.order.money}元"
                        findViewById<TextView>(R.id.tv_service_money).text = String.format("%.2f元", it.order.serviceMoney)
                        findViewById<TextView>(R.id.tv_pay).setOnClickListener { _ ->
                            startActivityForResult<PayActivity>(1, "money" to it.order.money, "id" to id)
                        }
                        findViewById<TextView>(R.id.tv_order_type).text = if (it.order.type == 1) "实时票务" else "城乡票务"
                        findViewById<LinearLayout>(R.id.ll_passenger).removeAllViews()
                        it.order.passengerList.forEachIndexed { index, p ->
                            val itemView = layoutInflater.inflate(R.layout.item_passener, null)
                            itemView.findViewById<TextView>(R.id.tv_name).text = "乘客${index + 1}"
                            itemView.findViewById<TextView>(R.id.tv_info).text = String.format("%s %s", p.name, p.identity)
                            itemView.findViewById<TextView>(R.id.tv_address).text = p.address
                            findViewById<LinearLayout>(R.id.ll_passenger).addView(itemView)
                        }
                        // Same deadline rule as the real-time unpaid branch: addTime + djs minutes
                        // − currTime; e.g. djs "30" allows 1,800,000 ms from addTime.
                        var payLong = parserTime(it.order.addTime, "yyyy-MM-dd HH:mm:ss") + it.djs.toInt() * 60 * 1000 - it.currTime.toLong()
                        if (payLong < 0) {
                            myToast("订单支付已超时，请重新下单")
                            onBackPressed()
                            return@let
                        }
                        findViewById<TextView>(R.id.tv_tip).text = "剩余支付时间"
                        payCountDownTimer = object : CountDownTimer(payLong, 1000) {
                            override fun onFinish() {
                                onBackPressed()
                            }

                            override fun onTick(millisUntilFinished: Long) {
                                findViewById<TextView>(R.id.tv_time).text = (toTime(millisUntilFinished - 8 * 3600 * 1000, "HH:mm:ss"))
                            }

                        }.start()
                    }
                    dismissDialog()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }


            })
        }
    }

    /**
     * Any RESULT_OK, whatever the request code, counts as a finished payment. Real-time orders
     * reload in full, so the page is rebuilt from the new state (state 2 brings up the acceptance
     * countdown). City-country orders go straight to the ticket detail.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            if (realTime)
                getData()
            else {
                startActivity<TicketDetailActivity>("id" to id, "realTime" to realTime)
                finish()
            }

        }
    }

    override fun initClick() {
    }

    /**
     * Back, and every timeout and finished countdown that calls this, selects tab 2 through the
     * app's stored main activity when it is set, then starts MainActivity. super is not called, so
     * this method does not finish the activity itself.
     */
    override fun onBackPressed() {
        SyvaliaApp.mainActivity?.switchTab(2)
        startActivity<MainActivity>()
    }

    override fun setContentView(): Int {
        return R.layout.activity_city_country_pay
    }

    /**
     * Cancelling both timers stops their ticks from touching views after destruction and ends the
     * acceptance timer's once-a-second polling.
     */
    override fun onDestroy() {
        super.onDestroy()
        acceptCountDownTimer?.cancel()
        payCountDownTimer?.cancel()
    }


}
