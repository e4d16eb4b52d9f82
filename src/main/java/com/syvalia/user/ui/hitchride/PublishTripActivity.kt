/*
 * Collects a trip's start, destination, departure time and count, then submits it through one of
 * two requests chosen by a stored "type" setting. Inputs come from dialogs, from
 * ChoosePositionActivity results and from the phone field. Each input writes the activity's fields
 * and calls checkForm, which enables the submit button only when the fields required for that type
 * are set. For type 1, calculate fetches a fare whenever the count or a position changes, and that
 * fare must be nonzero before submitting. Confirming the submit dialog sends userAddOrder for type
 * 1 or driverAddTravel otherwise; on success it opens HitchRidePayActivity or MatchActivity and
 * closes this screen.
 */
package com.syvalia.user.ui.hitchride

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.rxutils.SystemUtil
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.utils.isValidPhone
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.visible
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.dialog.ChooseCountDialog
import com.syvalia.user.dialog.ChooseTripTimeDialog
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.taxi.ChoosePositionActivity
import kotlinx.android.synthetic.main.activity_publish_trip.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class PublishTripActivity : TransparentStatusBarActivity() {
    /**
     * Read lazily from SPUtils and defaults to 1 when absent. Any other value takes the second
     * branch everywhere: no fare, no helper choice, and driverAddTravel.
     */
    private val type by lazy { SPUtils.instance().getInt("type", 1) }
    /**
     * Passed unchanged to ChooseTripTimeDialog as its "sex" argument.
     */
    private val sex by lazy { intent.getStringExtra("sex") }
    /**
     * Used only as the first argument to driverAddTravel.
     */
    private val driverId by lazy { SPUtils.instance().getInt("driverId") }
    /**
     * Coordinates start at 0.0 until set from the intent or a position result. checkForm and
     * calculate treat an empty address, not a zero coordinate, as "not chosen".
     */
    private var startLat = 0.0
    private var startLon = 0.0
    var startAdd = ""
    private var endLat = 0.0
    private var endLon = 0.0
    var endAdd = ""
    /**
     * Holds the dialog's chooseTime value, which is what gets sent. tv_start_time shows the
     * dialog's separate time argument instead.
     */
    var time = ""
    var count = 0
    /**
     * A value of 0.0 means no fare is known, and checkForm treats it as missing for type 1.
     */
    var money = 0.0

    override fun setContentView(): Int = R.layout.activity_publish_trip

    /**
     * Seeds the start point from the launching intent's "lat", "lon" and "start" extras. The
     * destination stays empty until the user picks one.
     */
    override fun initView() {
        startLat = intent.getDoubleExtra("lat", 0.0)
        startLon = intent.getDoubleExtra("lon", 0.0)
        startAdd = intent.getStringExtra("start")

        title = "发布行程"

        tv_origin.text = startAdd

        // The helper radio group is shown only when type is 1 and SyvaliaApp.isDai() returns 1.
        // Otherwise it keeps its layout visibility.
        if (type == 1) {
            tv_count.hint = "同行几人"
            if (SyvaliaApp.isDai() == 1) {
                rg_help.visible()
            }
        }

        // Re-validates after every edit so the button tracks the phone number as it is typed; only
        // afterTextChanged does any work.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                checkForm()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Example for type 1: with a time, count 2, both addresses and a fare of 15.0 set, checking
     * rb_no enables the button, while checking rb_yes also requires et_phone to pass isValidPhone.
     * If neither radio button is checked, the button stays disabled. The else branch needs no fare
     * and ignores the radio group and phone.
     */
    private fun checkForm() {
        if (type == 1) {
            tv_action.isEnabled = time.isNotEmpty() && count != 0 && startAdd.isNotEmpty() && endAdd.isNotEmpty() && (rb_no.isChecked || (rb_yes.isChecked && et_phone.text.toString().isValidPhone())) && money != 0.0
        } else {
            tv_action.isEnabled = time.isNotEmpty() && count != 0 && startAdd.isNotEmpty() && endAdd.isNotEmpty()
        }
    }

    override fun initClick() {
        tv_start_time.setOnClickListener {
            val dialog = ChooseTripTimeDialog()
            dialog.arguments = bundleOf("sex" to sex)
            dialog.setCallback(object : ChooseTripTimeDialog.Callback {
                override fun onOk(time: String, chooseTime: String) {
                    tv_start_time.text = time
                    this@PublishTripActivity.time = chooseTime
                    checkForm()

                }

            })
            dialog.show(supportFragmentManager, "time")
        }

        tv_count.setOnClickListener {
            val dialog = ChooseCountDialog()
            // The count dialog is given a maximum of 8.
            dialog.arguments = bundleOf("max" to 8)
            dialog.setCallback(object : ChooseCountDialog.Callback {
                override fun onOk(i: Int) {
                    count = i
                    // Example: choosing 3 shows "3人" for type 1 and "3个" otherwise.
                    tv_count.text = "$i${if (type == 1) "人" else "个"}"
                    checkForm()
                    // calculate skips the request until both addresses are set, so picking a count
                    // first only stores it.
                    if (type == 1) {
                        calculate()
                    }
                }

            })
            dialog.show(supportFragmentManager, "count")
        }

        tv_origin.setOnClickListener {
            // Request code 1 marks a start pick and 2 a destination pick; onActivityResult
            // branches on these codes.
            startActivityForResult<ChoosePositionActivity>(1)
        }

        tv_destination.setOnClickListener {
            startActivityForResult<ChoosePositionActivity>(2, "isStart" to false)
        }

        // Swaps all three start values with the three end values through temporaries, so each
        // coordinate stays paired with its address. If no destination was picked, the start
        // becomes empty and checkForm disables the button.
        iv_exchange.setOnClickListener {
            val tLat = startLat
            val tLon = startLon
            val tAdd = startAdd
            startLat = endLat
            startLon = endLon
            startAdd = endAdd
            endLat = tLat
            endLon = tLon
            endAdd = tAdd

            tv_origin.text = startAdd
            tv_destination.text = endAdd

            checkForm()
            // Called for either type; calculate's guards check only the count and the addresses.
            calculate()
        }

        rg_help.setOnCheckedChangeListener { _, checkedId ->
            et_phone.visibility = if (checkedId == R.id.rb_yes) View.VISIBLE else View.GONE
            checkForm()
        }

        // Nothing is sent until the user confirms in TipDialog; onCancel does nothing.
        tv_action.setOnClickListener {
            val dialog = TipDialog()
            dialog.arguments = bundleOf("msg" to "是否确认发布行程？")
            dialog.setCallback(object : TipDialog.OnClickCallback {
                override fun onOk() {
                    // The type 1 request carries the fare and a flag that is 1 when rb_yes is
                    // checked and 2 otherwise. It sends the phone text in both cases. The other
                    // branch sends driverId and no fare.
                    if (type == 1) {
                        //发布行程
                        HttpManager.userAddOrder(userid,
                            time,
                            count,
                            startAdd,
                            endAdd,
                            money,
                            if (rb_yes.isChecked) 1 else 2,
                            et_phone.text.toString(),
                            startLat,
                            startLon,
                            endLat,
                            endLon)
                            .defaultScheduler()
                            .subscribe(object : ResultDataSubscriber<Int>(this@PublishTripActivity) {
                                override fun isShowToast() = true

                                // data is the id returned by the request. The pay screen also
                                // receives the fare, the current time from SystemUtil.getSysTime
                                // and the chosen trip time.
                                override fun onSuccess(msg: String?, data: Int?) {
                                    myToast("发布成功")
                                    startActivity<HitchRidePayActivity>("id" to data!!,
                                        "money" to money,
                                        "time" to SystemUtil.getSysTime(),
                                        "tripTime" to time,
                                        "startName" to startAdd,
                                        "endName" to endAdd)
                                    // Closing after launching the next screen keeps back
                                    // navigation from returning to this filled form.
                                    finish()
                                    dismissDialog()
                                }

                                // The form keeps its values, so the user can confirm again.
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }
                            })
                    } else {
                        //发布行程
                        HttpManager.driverAddTravel(driverId,
                            time,
                            count,
                            startAdd,
                            endAdd,
                            startLat,
                            startLon,
                            endLat,
                            endLon)
                            .defaultScheduler()
                            .subscribe(object : ResultDataSubscriber<Int>(this@PublishTripActivity) {
                                override fun isShowToast() = true

                                override fun onSuccess(msg: String?, data: Int?) {
                                    myToast("发布成功")
                                    startActivity<MatchActivity>("id" to data!!,
                                        "tripTime" to time,
                                        "startName" to startAdd,
                                        "endName" to endAdd)
                                    finish()
                                    dismissDialog()
                                }

                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }
                            })
                    }
                }

                override fun onCancel() {
                }
            })
            dialog.show(supportFragmentManager, "commit")
        }
    }

    /**
     * Requests a fare only when a count and both addresses are set; otherwise money and tv_price
     * keep their previous values. The loading dialog shown here is dismissed in both onSuccess and
     * onError.
     */
    private fun calculate() {
        if (count != 0 && startAdd.isNotEmpty() && endAdd.isNotEmpty()) {
            showDialog("获取费用")
            //计算费用
            HttpManager.orderPrice(count,
                startLat,
                startLon,
                endLat,
                endLon)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<Double>(this@PublishTripActivity) {
                    override fun isShowToast() = true

                    override fun onSuccess(msg: String?, data: Double?) {
                        // A null result becomes 0.0, which keeps type 1 from submitting.
                        money = data ?: 0.0
                        checkForm()
                        tv_price.visible()
                        val text = "行程车费：%.2f元".format(money)
                        // Enlarges and colours the characters from index 5 up to, but not
                        // including, the last one. For "行程车费：12.50元", that is "12.50", the text
                        // between the five-character label and the trailing unit.
                        tv_price.text = SpanBuilder(text).size(5, text.length - 1, 24)
                            .color(this@PublishTripActivity, 5, text.length - 1, R.color.colorOrange)
                            .build()
                        dismissDialog()
                    }

                    // The fare asked for was not had, so an earlier one no longer counts.
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        money = 0.0
                        checkForm()
                        tv_price.gone()
                        dismissDialog()
                    }
                })
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // A cancelled pick or missing data changes nothing. Any request code other than 1 is
        // treated as a destination pick.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                startLat = data.getDoubleExtra("lat", 0.0)
                startLon = data.getDoubleExtra("lon", 0.0)
                startAdd = data.getStringExtra("name")
                tv_origin.text = startAdd
            } else {
                endLat = data.getDoubleExtra("lat", 0.0)
                endLon = data.getDoubleExtra("lon", 0.0)
                endAdd = data.getStringExtra("name")
                tv_destination.text = endAdd
            }
            // checkForm runs immediately here with the old fare. calculate's onSuccess calls
            // checkForm again once the new fare arrives.
            if (type == 1) {
                calculate()
            }
            checkForm()
        }
    }
}
