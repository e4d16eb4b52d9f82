/*
 * Shows one ride-sharing order and lets the viewer move it to the next step or cancel it. initView
 * loads the order through getData and the city hotline numbers through getPhone, then hides
 * widgets according to the stored type. Each getData reply sets the title, the action label and
 * the title-bar button label from the order state. The click handlers read those labels back to
 * decide what to send, so nothing useful happens on a tap until getData has answered. While alive,
 * the activity registers itself on SyvaliaApp so that changeState and onCancel can trigger a
 * refresh from outside.
 */
package com.syvalia.user.ui.hitchride

import android.app.Activity
import android.view.View
import android.widget.TextView
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.callPhone
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optString
import com.google.gson.JsonObject
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.HitchRideOrder
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_hitch_trip.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity

/**
 * 顺风车详情页
 */
class HitchTripActivity : TransparentStatusBarActivity() {

    /**
     * Order id from the launching intent, 0 when absent; sent to orderInfo and driverOperation.
     */
    internal val id: Int by lazy { intent.getIntExtra("id", 0) }
    /**
     * Second id from the intent, 0 when absent; used for the cancel calls and, when type is 1, as
     * the user order id passed to the complaint and detail screens.
     */
    internal val myId: Int by lazy { intent.getIntExtra("myId", 0) }
    /**
     * Stored role flag, read once and defaulting to 1. Type 1 hides the action button and shows
     * car details; any other value shows the action button and passenger count.
     */
    internal val type: Int by lazy { SPUtils.instance().getInt("type", 1) }

    override fun setContentView() = R.layout.activity_hitch_trip

    /**
     * Latest order from getData. The complaint branch dereferences it, and that label is only set
     * by getData after this field is assigned.
     */
    var order: HitchRideOrder? = null

    override fun initClick() {
        tv_action.setOnClickListener {
            val dialog = TipDialog()
            // The dialog text and the state sent below are both chosen from the current button
            // label, which getData sets from the order state; an unmatched label gives an empty
            // message here.
            val msg = when (tv_action.text) {
                "确认同行" -> "是否确认同行？"
                "确认接到乘客" -> "是否确认接到乘客？"
                "送达乘客" -> "是否确认送达乘客？"
                else -> ""
            }
            dialog.arguments = bundleOf("msg" to msg)
            dialog.setCallback(object : TipDialog.OnClickCallback {
                override fun onOk() {
                    // The state-2 label sends 1, the state-3 label sends 2, the state-4 label
                    // sends 3, and any other text sends 0.
                    val state = when (tv_action.text) {
                        "确认同行" -> 1
                        "确认接到乘客" -> 2
                        "送达乘客" -> 3
                        else -> 0
                    }
                    HttpManager.driverOperation(id, myId, state)
                            .defaultScheduler()
                            .subscribe(object : ResultDataSubscriber<String>(this@HitchTripActivity) {
                                // Reports RESULT_OK to the caller and reloads the order so the
                                // label advances to the next step.
                                override fun onSuccess(msg: String?, data: String?) {
                                    setResult(Activity.RESULT_OK)
                                    getData()
                                    dismissDialog()
                                }

                                override fun isShowToast() = true
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }
                            })
                }

                override fun onCancel() {
                }
            })
            dialog.show(supportFragmentManager, "operation")
        }
    }

    override fun initView() {
        // Static reference through which other code can reach changeState or onCancel; cleared in
        // onDestroy.
        SyvaliaApp.hitchTripActivity = this
        getPhone()
        getData()
        // Type 1 hides the action button and passenger count and strips tv_name's drawables;
        // otherwise the plate, score and order-count rows are hidden.
        if (type == 1) {
            tv_action.gone()
            tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            tv_count.gone()
        } else {
            tv_car_num.gone()
            tv_score.gone()
            tv_driver_count.gone()
        }
        // The button starts with empty text, which matches neither branch below, until getData
        // labels it for state 3 or 4.
        titleBar.addRightButton("", onClickListener = View.OnClickListener {
            val text = (it as TextView).text
            when (text) {
                "取消订单" -> {
                    // Fetches the cancellation fee first so the confirmation can show it; the
                    // actual cancel is sent only after the user confirms.
                    HttpManager.cancelServiceMoney(myId, type)
                            .defaultScheduler()
                            .subscribe(object : ResultDataSubscriber<Double>(this) {
                                override fun onSuccess(msg: String?, data: Double?) {
                                    val dialog = TipDialog()
                                    // A null or zero fee gives a plain confirmation; otherwise the
                                    // fee is formatted to two decimals, so 5.0 is shown as 5.00.
                                    if (data == null || data == 0.0) {
                                        dialog.arguments = bundleOf("msg" to "是否确认取消该行程？")
                                    } else {
                                        dialog.arguments = bundleOf("msg" to String.format("当前取消订单将扣除服务费%.2f元，是否确认取消订单", data))
                                    }
                                    dialog.setCallback(object : TipDialog.OnClickCallback {
                                        override fun onOk() {
                                            HttpManager.cancelHitchRide(myId, type)
                                                    .defaultScheduler()
                                                    .subscribe(object : ResultDataSubscriber<String>(this@HitchTripActivity) {
                                                        // Toasts, reports RESULT_OK and closes this screen.
                                                        override fun onSuccess(msg: String?, data: String?) {
                                                            myToast("取消成功")
                                                            setResult(Activity.RESULT_OK)
                                                            finish()
                                                            dismissDialog()
                                                        }

                                                        override fun isShowToast() = true
                                                        override fun onError(code: Int, msg: String) {
                                                            super.onError(code, msg)
                                                            dismissDialog()
                                                        }
                                                    })
                                        }

                                        override fun onCancel() {
                                        }
                                    })
                                    dialog.show(supportFragmentManager, "cancel")
                                    // Runs after the confirmation is shown, like the dismissDialog
                                    // call in every other reply handler in this file.
                                    dismissDialog()
                                }

                                override fun isShowToast() = true
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }
                            })
                }
                "投诉" -> {
                    // Uses myId as the order id when type is 1 and id otherwise, the same choice
                    // getData makes for userOrderId.
                    startActivity<ComplainActivity>(
                            "id" to (if (type == 1) myId else id),
                            "userId" to order!!.userId,
                            "driverId" to order!!.driverId)
                }
            }

        })
    }

    internal fun getData() {
        // The second argument is 2 when type is 1 and 1 otherwise; the current location from
        // SyvaliaApp is sent with it.
        HttpManager.orderInfo(id, if (type == 1) 2 else 1, SyvaliaApp.lon, SyvaliaApp.lat)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<HitchRideOrder>(this) {
                    override fun onSuccess(msg: String?, data: HitchRideOrder?) {
                        if (data != null) {
                            order = data
                            // tv_start is empty only before the first reply fills it (type 1
                            // inside this block, other types just below). So the fixed fields and
                            // the call listener are set once, and later refreshes only update the
                            // start text and the state.
                            if (tv_start.text.isEmpty()) {
                                iv_avatar.setImageURI(data.headImg)
                                tv_end.text = data.endName
                                tv_time.text = data.startTime
                                tv_money.text = String.format("¥%.2f", data.money)
                                if (type == 1) {
                                    // Shows the first character of name followed by the literal
                                    // suffix; a name "Li" becomes "L" plus the suffix.
                                    tv_name.text = "${data.name!!.substring(0, 1)}师傅"
                                    tv_car_num.text = data.carNum
                                    tv_trip_count.text = data.carType
                                    tv_score.text = data.evaluateScore.toString()
                                    tv_driver_count.text = String.format("%d单", data.totalOrders)
                                    tv_start.text = data.startName
                                } else {
                                    tv_name.text = data.name
                                    // Checked only when sex equals the literal "男".
                                    tv_name.isChecked = data.sex == "男"
                                    tv_trip_count.text = String.format("顺风车出行%d次", data.totalOrders)
                                    tv_count.text = String.format("%d人", data.num)
                                }
                                // Captures this first reply's phone; later refreshes skip this
                                // block and do not replace it.
                                iv_call.setOnClickListener { callPhone(this@HitchTripActivity, data.phone) }
                            }
                            if (type == 2) {
                                // Rewritten on every reply with the start name and the distance
                                // divided by 1000 to two decimals, so this text stays current
                                // across refreshes.
                                tv_start.text = String.format("%s \u8ddd\u6211%.2f\u516c\u91cc", data.startName, data.distance / 1000)
                            }
                            // States 2 to 4 set the title and the labels the click handlers read;
                            // state 2 leaves the right button unchanged. States 5 and 6 leave for
                            // the detail screen, and other states change nothing.
                            when (data.state) {
                                2 -> {
                                    title = "乘客行程"
                                    tv_action.text = "确认同行"
                                }
                                3 -> {
                                    title = "待出行"
                                    tv_action.text = "确认接到乘客"
                                    titleBar.getRightButton(0)?.text = "取消订单"
                                }
                                4 -> {
                                    title = "出行中"
                                    tv_action.text = "送达乘客"
                                    titleBar.getRightButton(0)?.text = "投诉"
                                }
                                5, 6 -> {
                                    // Picks myId when type is 1 and id otherwise.
                                    val userOrderId = if (type == 1) myId else id
                                    // goHomePage is forwarded from this intent, defaulting to true
                                    // when it is missing.
                                    startActivity<HitchRideOrderDetailActivity>(
                                            "id" to id,
                                            "userOrderId" to userOrderId,
                                            "goHomePage" to intent.getBooleanExtra("goHomePage", true))
                                    // Closes this screen once the detail screen has been started.
                                    finish()
                                }
                            }
                        }
                        // Runs even when data is null, as in every other reply handler here.
                        dismissDialog()
                    }

                    override fun isShowToast() = true
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }
                })
    }

    /**
     * Fetches the city's hotline numbers. The three call buttons get listeners here only when the
     * reply has data, so nothing is attached by this method on an error or a null reply.
     */
    private fun getPhone() {
        HttpManager.getCityPhone(SyvaliaApp.cityId)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        if (data != null) {
                            // Each button dials the number read from its own key in the reply:
                            // alarmCall, complainCall or supervisoryCall.
                            tv_110.setOnClickListener { callPhone(this@HitchTripActivity, data.optString("alarmCall")) }
                            tv_complain.setOnClickListener { callPhone(this@HitchTripActivity, data.optString("complainCall")) }
                            tv_supervise.setOnClickListener { callPhone(this@HitchTripActivity, data.optString("supervisoryCall")) }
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

    /**
     * Refreshes only when the given driver order id equals this screen's id and type is 1; any
     * other call is ignored.
     */
    fun changeState(driverOrderId: Int) {
        if (driverOrderId == id && type == 1) {
            getData()
        }
    }

    /**
     * Refreshes regardless of the two ids passed in.
     */
    fun onCancel(userOrderId: Int, driverOrderId: Int) {
        getData()
    }

    override fun onDestroy() {
        // Drops the static reference set in initView before the base teardown.
        SyvaliaApp.hitchTripActivity = null
        super.onDestroy()
    }
}
