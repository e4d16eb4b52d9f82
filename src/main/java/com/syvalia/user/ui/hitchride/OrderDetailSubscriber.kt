/*
 * Copies a fetched HitchRideOrder into HitchRideOrderDetailActivity's views and stores the user
 * and driver ids that the activity later sends with ratings and complaints. The stored role type
 * chooses the layout. Type 1 shows the driver's car, score and order count and can show the rating
 * panel. Other types show the name, sex and trip count instead. The progress dialog is dismissed
 * after success, including null data, and after errors.
 */
package com.syvalia.user.ui.hitchride

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.callPhone
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.visible
import com.syvalia.user.network.entity.HitchRideOrder
import kotlinx.android.synthetic.main.activity_hitch_order_detail.*

class OrderDetailSubscriber(private val activity: BaseActivity, private val showToast: Boolean, helper: RequestHelper, private val detail: HitchRideOrderDetailActivity) : ResultDataSubscriber<HitchRideOrder>(helper) {

    override fun isShowToast(): Boolean {
        return showToast
    }

    override fun onSuccess(msg: String?, data: HitchRideOrder?) {
        if (data != null) {
            detail.userId = data.userId
            detail.driverId = data.driverId
            detail.iv_avatar.setImageURI(data.headImg)
            // Two decimals are always shown, so a money value of 12.5 becomes ¥12.50.
            detail.tv_money.text = "¥%.2f".format(data.money)
            if (detail.type == 1) {
                // Requires a non-null, non-empty name, since both !! and substring(0, 1) depend on
                // it. Only the first character is kept, followed by the suffix.
                detail.tv_name.text = "${data.name!!.substring(0, 1)}师傅"
                detail.tv_car_num.text = data.carNum
                detail.tv_trip_count.text = data.carType
                detail.tv_score.text = data.evaluateScore.toString()
                detail.tv_driver_count.text = "%d单".format(data.totalOrders)
            } else {
                detail.tv_name.text = data.name
                // isChecked is true only when sex equals that exact literal.
                detail.tv_name.isChecked = data.sex == "男"
                detail.tv_trip_count.text = "顺风车出行%d次".format(data.totalOrders)
            }

            detail.iv_call.setOnClickListener { detail.callPhone(data.phone) }
            // State 5 opens the rating panel for type 1. If isEvaluate is 2, the earlier score and
            // text are shown read-only and the submit button is hidden. State 6 only changes the
            // status text, and any other state leaves the layout unchanged.
            when (data.state) {
                5 -> {
                    if (detail.type == 1) {
                        detail.cl_evaluate.visible()
                        if (data.isEvaluate == 2) {
                            detail.rating.isClickable = false
                            detail.tv_action.gone()
                            detail.rating.setStar(data.evaluateScoreUser)
                            detail.et_content.setText(data.content)
                            detail.et_content.hint = "暂无内容"
                            detail.et_content.isEnabled = false
                        }
                    }
                }
                6 -> {
                    detail.tv_state.text = "订单状态：已取消"
                }
            }
        }
        // This is outside the null check, so the dialog opened before the request also closes when
        // data is null.
        activity.dismissDialog()
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }

}
