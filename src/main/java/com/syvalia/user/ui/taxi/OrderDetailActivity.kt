/*
 * Shows one taxi order and lets the rider pay for it or rate the driver. The order id and amount
 * due come from the launching intent, and getData fetches the order and fills the screen. The
 * loaded order's state and the amount decide which part is shown: a state notice, the payment
 * block, an editable rating, or a read-only past evaluation. Paying first asks the server for the
 * balance, then opens PayDialog; each successful payment, and each submitted rating, calls getData
 * again. The PayUtil listener and WeChat registration made in initView are released in onDestroy.
 */
package com.syvalia.user.ui.taxi

import android.view.View
import android.widget.CheckBox
import cn.sinata.xldutils.callPhone
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble
import cn.sinata.xldutils.visible
import com.cdyltl.flower.utils.pay.PayUtil
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.dialog.PayDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.TaxiOrder
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.utils.pay.PayInfo
import com.syvalia.user.utils.pay.PayListener
import kotlinx.android.synthetic.main.activity_order_deatil.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity

class OrderDetailActivity : TransparentStatusBarActivity(), PayListener {
    /**
     * Labels offered when the chosen rating is below five stars; also used to rebuild a past
     * evaluation whose score is not five.
     */
    private val lowList = arrayListOf("道路不熟", "服务态度恶劣", "车辆肮脏", "车内有异味", "车牌号不符", "司机吸烟", "打电话玩手机",
        "未坐好就开车", "未提醒系安全带", "未提醒开门注意", "过路口不减速", "索要好评")
    /**
     * Labels offered for a five-star rating, both when rating and when showing a past evaluation.
     */
    private val highList = arrayListOf("车内整洁", "活地图认路准", "驾驶平稳", "态度好服务棒")

    private var phone: String? = null
    /**
     * Last star value picked, truncated to an int (3.5 stars gives 3); 0 means nothing picked yet,
     * which inputLable's switching logic relies on.
     */
    private var score = 0
    /**
     * Stays 0 until an order loads, so the complaint button does nothing before that; a null order
     * also resets it to 0.
     */
    private var driverId = 0
    /**
     * Texts of the currently checked labels in the order they were ticked; inputLable clears it
     * whenever it rebuilds the label set.
     */
    private val checkList = arrayListOf<String>()
    /**
     * Order id from the intent, 0 if absent; used for fetching, rating and paying.
     */
    private val id by lazy { intent.getIntExtra("id", 0) }
    /**
     * Amount due from the intent; any non-zero value puts the screen in pay mode whatever the
     * order state.
     */
    private val money by lazy { intent.getDoubleExtra("money", 0.0) }

    override fun setContentView(): Int = R.layout.activity_order_deatil

    /**
     * Called directly after a balance payment, and through the PayListener registration for other
     * ways; closes the dialog and reloads the order.
     */
    override fun onPaySuccess() {
        payDialog?.dismiss()
        getData()
    }

    override fun initView() {
        getData()
        // Registering here must be matched by removePayListener in onDestroy.
        PayUtil.addPayListener(this)
        PayUtil.initWeChatPay(this@OrderDetailActivity, "YOUR_WECHAT_APP_ID")
        titleBar.addRightButton("投诉司机", onClickListener = View.OnClickListener {
            if (driverId != 0) {
                startActivity<TousuActivity>("id" to driverId)
            }
        })
    }

    override fun initClick() {
        iv_call.setOnClickListener {
            callPhone(phone)
        }

        tv_pay.setOnClickListener {
            showPayDialog()
        }

        rating.setOnRatingChangeListener { star ->
            if (!rating.clickable) {
                return@setOnRatingChangeListener
            }

            tv_action.visible()
            if (star == 5f && score != 5) {
                inputLable(true)
            }

            // Rebuilds the low labels only when leaving five stars or on the first pick, so moving
            // between 1 and 4 stars keeps what is ticked: from score 0, tapping 3 builds low
            // labels; tapping 4 keeps them; tapping 5 swaps to high labels.
            if (star != 5f && (score == 0 || score == 5)) {
                inputLable(false)
            }
            // Updated last, because both checks above compare against the previous pick.
            score = star.toInt()
        }

        tv_action.setOnClickListener {
            showDialog()
            // Joins checked labels with commas: ["a","b"] builds "a,b," and the trailing comma is
            // removed to give "a,b"; with none checked the content is empty.
            val str = StringBuilder()
            checkList.forEach {
                str.append("$it,")
            }
            val content = if (str.isEmpty()) {
                ""
            } else {
                str.deleteCharAt(str.lastIndex)
                str.toString()
            }
            HttpManager.evaluate(id, driverId, userid, score, content).defaultScheduler()
                .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                    override fun isShowToast(): Boolean = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }

                    // Reloading the order lets getData switch the block to its read-only
                    // evaluation form.
                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        getData()
                        dismissDialog()
                    }
                })
        }
    }

    /**
     * Replaces every label box with a fresh set, high or low, and clears checkList, so earlier
     * picks from the other set are dropped.
     */
    private fun inputLable(isHigh: Boolean) {
        fl_label.removeAllViews()
        checkList.clear()

        val list = arrayListOf<String>().apply {
            if (isHigh) {
                addAll(highList)
            } else {
                addAll(lowList)
            }
        }
        for (s in list) {
            val box = layoutInflater.inflate(R.layout.item_score_label, null) as CheckBox
            box.text = s
            box.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // checkList holds texts, not boxes, so submitted content is the visible label
                    // texts.
                    checkList.add(box.text.toString())
                } else {
                    checkList.remove(box.text.toString())
                }
            }
            fl_label.addView(box)
        }
    }

    private var payDialog: PayDialog? = null

    /**
     * Reloads the order and redraws the screen; called at start, after paying and after rating, so
     * each branch must set views consistently on repeated calls.
     */
    fun getData() {
        HttpManager.taxiOrder(id).defaultScheduler()
            .subscribe(object : ResultDataSubscriber<TaxiOrder>(this) {
                override fun onSuccess(msg: String?, data: TaxiOrder?) {
                    driverId = data?.driverId ?: 0
                    iv_head.setImageURI(data?.headImg)
                    tv_name.text = data?.name
                    tv_car_num.text = data?.carNum
                    tv_car_info.text = data?.carType
                    tv_score.text = data?.evaluateScore
                    tv_count.text = "${data?.totalOrders}单"
                    tv_start_1.text = data?.startName
                    tv_end_1.text = data?.endName
                    phone = data?.phone
                    // The title follows the intent's amount, not the loaded order.
                    title = if (money != 0.0) {
                        "支付费用"
                    } else {
                        "行程结束"
                    }

                    // For state 1 the complaint button's text is blanked; its click handler still
                    // only checks driverId.
                    titleBar.getRightButton(0)?.text = if (data?.state == 1) {
                        ""
                    } else {
                        "投诉司机"
                    }

                    // State 6 takes priority over any amount due: the payment block is hidden and
                    // the state text shown.
                    if (data?.state == 6) {
                        cl_pay.gone()
                        tv_state.visible()
                    } else {
                        if (money != 0.0) {
                            cl_pay.visible()
                            tv_money.text = String.format("¥%.2f", money)
                        } else if (data?.state == 7) {
                            cl_evaluate.visible()

                            // When isEvaluate is 1 the rating stays editable; otherwise the past
                            // evaluation is drawn read-only.
                            if (data.isEvaluate == 1) {
                                tv_title1.text = "匿名评价"
                            } else {
                                tv_title1.text = "评价详情"
                                rating.isClickable = false
                                tv_action.gone()
                                rating.setStar(data.score)
                                fl_label.removeAllViews()
                                val list = arrayListOf<String>().apply {
                                    if (data.score == 5) {
                                        addAll(highList)
                                    } else {
                                        addAll(lowList)
                                    }
                                }
                                // Stored content is split on commas and each label is ticked only
                                // on an exact text match.
                                val tickedLabels = data.content.split(",")
                                for (s in list) {
                                    val box = layoutInflater.inflate(
                                        R.layout.item_score_label,
                                        null
                                    ) as CheckBox
                                    box.text = s
                                    // Disabled so past picks cannot be changed; no change listener
                                    // is set, so checkList is untouched.
                                    box.isEnabled = false
                                    if (tickedLabels.contains(s)) {
                                        box.isChecked = true
                                    }
                                    fl_label.addView(box)
                                }
                            }
                        }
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

    /**
     * Fetches the balance first so the dialog can show it alongside the amount due; the dialog is
     * only built if the response has data.
     */
    private fun showPayDialog() {
        HttpManager.balance(userid).defaultScheduler()
            .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                override fun isShowToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }

                override fun onSuccess(msg: String?, data: JsonObject?) {
                    if (data != null) {
                        val blance = data.optDouble("balanc")

                        payDialog = PayDialog().apply {
                            setCallback(object : PayDialog.Callback {
                                override fun onOk(way: Int) {
                                    // Way 3 pays from the balance directly; any other way asks the
                                    // server for third-party payment data.
                                    if (way == 3) {
                                        HttpManager.payBalnce(this@OrderDetailActivity.id, 2)
                                            .defaultScheduler()
                                            .subscribe(object : ResultDataSubscriber<String>(this@OrderDetailActivity) {
                                                override fun isShowToast(): Boolean = true

                                                override fun onError(code: Int, msg: String) {
                                                    super.onError(code, msg)
                                                    dismissDialog()
                                                }

                                                override fun onSuccess(msg: String?, data: String?) {
                                                    onPaySuccess()
                                                    dismissDialog()
                                                }
                                            })
                                    } else {
                                        HttpManager.payInfo(
                                            this@OrderDetailActivity.id,
                                            4,
                                            way,
                                            1
                                        ).defaultScheduler()
                                            .subscribe(object : ResultDataSubscriber<PayInfo>(this@OrderDetailActivity) {
                                                override fun isShowToast(): Boolean =
                                                    true

                                                override fun onError(code: Int, msg: String) {
                                                    super.onError(code, msg)
                                                    dismissDialog()
                                                }

                                                override fun onSuccess(msg: String?, data: PayInfo?) {
                                                    // Way 1 hands the order string to Alipay, empty if
                                                    // missing; every other way goes to WeChat with the
                                                    // full PayInfo.
                                                    if (way == 1) {
                                                        val str = data?.orderInfo ?: ""
                                                        PayUtil.aliPay(this@OrderDetailActivity, str)
                                                    } else {
                                                        PayUtil.weChatPay(data!!)
                                                    }
                                                    dismissDialog()
                                                }
                                            })
                                    }
                                }
                            })
                            // The dialog reads the amount and balance from these arguments.
                            arguments = bundleOf("money" to money, "balance" to blance)
                            show(supportFragmentManager, "pay")
                        }
                    }
                    // Runs whether or not data was present, so the loading dialog always closes.
                    dismissDialog()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes both registrations made in initView.
        PayUtil.removePayListener(this)
        PayUtil.unregisterApp()
    }

}
