/*
 * Fills the ticket detail screen from an order detail response and then starts the map work that
 * depends on it. onSuccess writes every order field into views that it looks up on ticketActivity
 * each time, sets that activity's phone and num, and rebuilds the passenger rows. For real-time
 * orders it also requests two walking routes. It then requests the line's stop points, handing
 * itself to TicketDetailLinePointsSubscriber so that stage, and TicketDetailRouteListener after
 * it, can reach the same activity. The loading dialog is dismissed on both success and error.
 */
package com.syvalia.user.ui.ticket

import android.support.constraint.Group
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.parserTime
import cn.sinata.xldutils.utils.toTime
import cn.sinata.xldutils.utils.toWeek
import cn.sinata.xldutils.visible
import com.amap.api.services.core.LatLonPoint
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.OrderDetail
import org.jetbrains.anko.dip
import org.jetbrains.anko.find

/**
 * ticketActivity is kept public because the line-points subscriber and the route listener both
 * reach the activity through this object.
 */
class CityCountryTicketDetailSubscriber(val activity: BaseActivity, val showToast: Boolean, helper: RequestHelper, val ticketActivity: TicketDetailActivity) : ResultDataSubscriber<Any>(helper) {
    override fun isShowToast() = showToast

    /**
     * If data or its order is null, no view is touched, but the dialog is still dismissed below.
     */
    override fun onSuccess(msg: String?, data: Any?) {
        (data as OrderDetail?)?.order?.let { order ->

            if (order.isTu == 1) {
                // When isTu is 1, these views are only made visible; no branch here hides them
                // again.
                ticketActivity.findViewById<FrameLayout>(R.id.fl_tu).visible()
                ticketActivity.findViewById<TextView>(R.id.tv_past).visible()
                ticketActivity.findViewById<TextView>(R.id.tv_origin).visible()
                ticketActivity.findViewById<TextView>(R.id.tv_origin).text = order.begName
            }

            // The order of these checks matters. Full check-in wins even if tickets were also
            // refunded, so with num 3, checkNum 3 and tuiNum 0 the first branch runs. With num 3,
            // checkNum 1 and tuiNum 2 only the third branch matches. If none match, the QR and
            // cancel views are left as they were.
            if (order.checkNum == order.num) {
                ticketActivity.findViewById<TextView>(R.id.tv_all_use).visible()
                ticketActivity.findViewById<TextView>(R.id.tv_all_use).text = "车票已全部检票"
                ticketActivity.findViewById<TextView>(R.id.tv_qr).gone()
                ticketActivity.findViewById<TextView>(R.id.tv_cancel).gone()
            } else if (order.tuiNum == order.num) {
                ticketActivity.findViewById<TextView>(R.id.tv_qr).gone()
                ticketActivity.findViewById<TextView>(R.id.tv_cancel).gone()
                ticketActivity.findViewById<TextView>(R.id.tv_all_use).visible()
                ticketActivity.findViewById<TextView>(R.id.tv_all_use).text = "车票已全部取消"
            } else if (order.tuiNum + order.checkNum == order.num) {
                ticketActivity.findViewById<TextView>(R.id.tv_qr).gone()
                ticketActivity.findViewById<TextView>(R.id.tv_cancel).gone()
                ticketActivity.findViewById<TextView>(R.id.tv_all_use).visible()
                ticketActivity.findViewById<TextView>(R.id.tv_all_use).text = "订单已完成"
            }

            ticketActivity.run {
                phone = order.driverPhone
                // Counts the tickets still usable. For example, num 5 with tuiNum 1 and checkNum 2
                // gives 2.
                num = order.num - order.tuiNum - order.checkNum
                // Drop the leading zero of day and month, then append the weekday
                var time = order.busTime.parserTime("yyyy-MM-dd HH:mm").run {
                    toTime("MM月dd日").run {
                        StringBuilder(this).apply {
                            // Index 3 is the first digit of the day in the "MM月dd日" output, so
                            // "03月05日" becomes "03月5日". This must run before index 0 is removed,
                            // because that removal would shift the day digit to index 2.
                            if (this[3].toString() == "0") deleteCharAt(3)
                            if (this[0].toString() == "0") deleteCharAt(0)
                        }
                    }.append(this.toWeek("星期"))
                }
                findViewById<TextView>(R.id.tv_time).text = time
                findViewById<TextView>(R.id.tv_start).text = order.cfName
                findViewById<TextView>(R.id.tv_end).text = order.mdName
                // Takes the characters from index 11 on, which is the HH:mm part of the
                // "yyyy-MM-dd HH:mm" layout used to parse busTime above.
                findViewById<TextView>(R.id.tv_start_time).text = order.busTime.substring(11)
                findViewById<TextView>(R.id.tv_end_time).text = order.ygTime
                findViewById<TextView>(R.id.tv_car_num).text = order.carNum
                findViewById<TextView>(R.id.tv_type).text = order.carModel
                findViewById<TextView>(R.id.tv_money).text = "￥" + order.djMoney + "元"
                findViewById<TextView>(R.id.tv_order_time).text = order.addTime
                findViewById<TextView>(R.id.tv_order_num).text = order.orderNum
                findViewById<TextView>(R.id.tv_phone).text = order.lxPhone
                findViewById<TextView>(R.id.tv_count).text = order.num.toString() + "张"
                findViewById<TextView>(R.id.tv_check_count).text = order.checkNum.toString() + "张"
                findViewById<TextView>(R.id.tv_service_money).text = String.format("%.2f元", order.serviceMoney)
                // A zero coupon leaves tv_coupon_money with whatever text the layout or an earlier
                // bind gave it.
                if (order.couponMoney != 0.0) {
                    findViewById<TextView>(R.id.tv_coupon_money).text = String.format("-%.2f元", order.couponMoney)
                }
                findViewById<TextView>(R.id.tv_cancel_count).text = order.tuiNum.toString() + "张"
                findViewById<TextView>(R.id.tv_total).text = order.money.toString() + "元"
                findViewById<TextView>(R.id.tv_seat_num).text = order.seatNumber


                // The old rows are cleared first, so binding a second response does not duplicate
                // passengers.
                findViewById<LinearLayout>(R.id.ll_passenger).removeAllViews()
                order.passengerList.forEachIndexed { index, passenger ->
                    layoutInflater.inflate(R.layout.item_passener, null)
                            .apply {
                                find<TextView>(R.id.tv_name).setPadding(dip(14), 0, 0, 0)
                                // Labels are numbered from 1, so the first passenger (index 0) is
                                // shown as "乘客1".
                                find<TextView>(R.id.tv_name).text = "乘客${index + 1}"
                                find<TextView>(R.id.tv_info).text = String.format("%s %s", passenger.name, passenger.identity)
                                find<TextView>(R.id.tv_address).text = passenger.address
                            }.apply { ticketActivity.findViewById<LinearLayout>(R.id.ll_passenger).addView(this) }
                }

                findViewById<TextView>(R.id.tv_order_type).text = if (order.type == 1) "实时票务" else "城乡票务"
                // Only type 1 shows the walking group. It fills the legs from the start to the
                // boarding stop and from the drop-off stop to the end, and asks the activity for
                // one walking route per leg.
                if (order.type == 1) {
                    findViewById<Group>(R.id.group_walk).visible()
                    findViewById<TextView>(R.id.tv_step_1).text = order.startName
                    findViewById<TextView>(R.id.tv_step_2).text = order.jlStart.toString() + "m"
                    findViewById<TextView>(R.id.tv_up).text = order.cfName
                    findViewById<TextView>(R.id.tv_done).text = order.dzName
                    findViewById<TextView>(R.id.tv_step_3).text = order.jsEnd.toString() + "m"
                    findViewById<TextView>(R.id.tv_step_4).text = order.endName

                    calculateWalkRoute(LatLonPoint(order.startLat, order.startLon), LatLonPoint(order.cfLat, order.cfLon))
                    calculateWalkRoute(LatLonPoint(order.dzLat, order.dzLon), LatLonPoint(order.endLat, order.endLon))
                }

                // Inside run, this is ticketActivity, which serves as both the BaseActivity and
                // the RequestHelper for the next subscriber.
                HttpManager.linePoints(order.shiftId, order.siteId, order.endId).defaultScheduler()
                        .subscribe(TicketDetailLinePointsSubscriber(this, true, this, this@CityCountryTicketDetailSubscriber))

            }

        }
        // Runs whether or not an order was present, so the dialog never outlives the request.
        activity.dismissDialog()
    }

    override fun onError(code: Int, msg: String) {
        // super presumably handles the error report (for example a toast when isShowToast allows
        // it); the dialog is dismissed afterwards either way.
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
