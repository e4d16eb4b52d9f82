/*
 * Fills the ticket detail screen from an OrderDetail response and then starts the request that
 * draws the route. It first hides the in-transit panel and removes the previous vehicle marker. It
 * then uses the checked, cancelled and total ticket counts to choose between a final status text
 * and the in-transit panel; TicketDetailRouteSubscriber later reads that panel's visibility to
 * decide whether to draw the vehicle. After writing times, prices, counts, one row per passenger
 * and the optional walking legs, it requests the route points for the activity's id. It hands the
 * order, the full detail and itself to TicketDetailRouteSubscriber.
 */
package com.syvalia.user.ui.ticket

import android.support.constraint.Group
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.utils.parserTime
import cn.sinata.xldutils.utils.toTime
import cn.sinata.xldutils.utils.toWeek

import com.amap.api.services.core.LatLonPoint
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.OrderDetail

import org.jetbrains.anko.dip

/**
 * activity is used only to close the dialog. ticketActivity receives every view, field and route,
 * and it is exposed so that the route subscriber can reach it.
 */
class TicketDetailSubscriber(val activity: BaseActivity, val showToast: Boolean, helper: RequestHelper, val ticketActivity: TicketDetailActivity) :
    ResultDataSubscriber<Any>(helper) {
    override fun isShowToast(): Boolean = showToast
    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }

    override fun onSuccess(msg: String?, data: Any?) {
        (data as OrderDetail?)?.let { detail ->
            detail.order?.let {
                // Reset first so that a repeated refresh starts from the hidden state; only the
                // else branch below shows the panel again.
                ticketActivity.findViewById<FrameLayout>(R.id.fl_tu).gone()
                // Removes the marker left by a previous route drawing; on the first load it is
                // null and nothing happens.
                ticketActivity.busMarKer?.remove()
                // When isTu is 1, the past and origin labels are shown with begName; otherwise
                // they keep whatever visibility they already had.
                if (it.isTu == 1) {
                    ticketActivity.findViewById<TextView>(R.id.tv_past).visible()
                    ticketActivity.findViewById<TextView>(R.id.tv_origin).visible()
                    ticketActivity.findViewById<TextView>(R.id.tv_origin).text = (it.begName)
                }
                when {
                    // Branch order matters: all checked wins first, then all cancelled, then a mix
                    // that uses up every ticket. For example, num 3 with checkNum 2 and tuiNum 1
                    // reaches the third branch and shows the completed text. Each of these three
                    // branches hides the QR and cancel actions.
                    it.checkNum == it.num -> {
                        ticketActivity.findViewById<TextView>(R.id.tv_all_use).visible()
                        ticketActivity.findViewById<TextView>(R.id.tv_all_use).text = ("车票已全部检票")
                        ticketActivity.findViewById<TextView>(R.id.tv_qr).gone()
                        ticketActivity.findViewById<TextView>(R.id.tv_cancel).gone()
                    }
                    it.tuiNum == it.num -> {
                        ticketActivity.findViewById<TextView>(R.id.tv_qr).gone()
                        ticketActivity.findViewById<TextView>(R.id.tv_cancel).gone()
                        ticketActivity.findViewById<TextView>(R.id.tv_all_use).visible()
                        ticketActivity.findViewById<TextView>(R.id.tv_all_use).text = ("车票已全部取消")
                    }
                    it.checkNum + it.tuiNum == it.num -> {
                        ticketActivity.findViewById<TextView>(R.id.tv_qr).gone()
                        ticketActivity.findViewById<TextView>(R.id.tv_cancel).gone()
                        ticketActivity.findViewById<TextView>(R.id.tv_all_use).visible()
                        ticketActivity.findViewById<TextView>(R.id.tv_all_use).text = ("订单已完成")
                    }
                    else -> ticketActivity.findViewById<FrameLayout>(R.id.fl_tu).visible()
                }
                ticketActivity.phone = it.driverPhone
                // Counts the tickets still usable; 5 tickets with 1 cancelled and 2 checked leaves
                // 2.
                ticketActivity.num = it.num-it.tuiNum-it.checkNum
                val startTime = it.busTime.parserTime("yyyy-MM-dd HH:mm")
                // The month-day pattern yields text like "03月05日", where index 0 holds the month's
                // leading digit and index 3 holds the day's.
                val timeStr = StringBuilder(startTime.toTime("MM月dd日"))
                // Index 3 is removed before index 0 so that deleting the month's zero cannot shift
                // the day's digit; "03月05日" becomes "3月5日".
                if (timeStr[3].toString() == "0")
                    timeStr.deleteCharAt(3)
                if (timeStr[0].toString() == "0")
                    timeStr.deleteCharAt(0)
                timeStr.append(startTime.toWeek("星期"))
                ticketActivity.findViewById<TextView>(R.id.tv_time).text = (timeStr.toString())
                ticketActivity.findViewById<TextView>(R.id.tv_start).text = (it.cfName)
                ticketActivity.findViewById<TextView>(R.id.tv_end).text = (it.mdName)
                // Drops the first 11 characters, the "yyyy-MM-dd " date and its space, which
                // leaves the HH:mm time.
                ticketActivity.findViewById<TextView>(R.id.tv_start_time).text = (it.busTime.substring(11))
                ticketActivity.findViewById<TextView>(R.id.tv_end_time).text = (it.ygTime)
                ticketActivity.findViewById<TextView>(R.id.tv_car_num).text = (it.carNum)
                ticketActivity.findViewById<TextView>(R.id.tv_type).text = (it.carModel)
                ticketActivity.findViewById<TextView>(R.id.tv_money).text = ("￥" + it.djMoney + "元")
                ticketActivity.findViewById<TextView>(R.id.tv_order_time).text = (it.addTime)
                ticketActivity.findViewById<TextView>(R.id.tv_order_num).text = (it.orderNum)
                ticketActivity.findViewById<TextView>(R.id.tv_phone).text = (it.lxPhone)
                ticketActivity.findViewById<TextView>(R.id.tv_count).text = (it.num.toString() + "张")
                ticketActivity.findViewById<TextView>(R.id.tv_service_money).text = (String.format("%.2f元", it.serviceMoney))
                // With no coupon, the text is left as it was rather than cleared.
                if(it.couponMoney!=0.0)
                    ticketActivity.findViewById<TextView>(R.id.tv_coupon_money).text = (String.format("-%.2f元", it.couponMoney))
                ticketActivity.findViewById<TextView>(R.id.tv_check_count).text = (it.checkNum.toString() + "张")
                ticketActivity.findViewById<TextView>(R.id.tv_cancel_count).text = (it.tuiNum.toString() + "张")
                ticketActivity.findViewById<TextView>(R.id.tv_total).text = (it.money.toString() + "元")
                // A type of 1 is labelled as real-time ticketing; any other value is labelled as
                // urban-rural ticketing.
                ticketActivity.findViewById<TextView>(R.id.tv_order_type).text = (if (it.type == 1) "实时票务" else "城乡票务")
                ticketActivity.findViewById<TextView>(R.id.tv_seat_num).text = (it.seatNumber)
                ticketActivity.findViewById<LinearLayout>(R.id.ll_passenger).apply {
                    // Cleared first so that a repeated refresh does not append a second copy of
                    // each passenger row.
                    removeAllViews()
                    it.passengerList.forEachIndexed { position, passenger ->
                        val view = ticketActivity.layoutInflater.inflate(R.layout.item_passener, null)
                        // Rows are numbered from 1, so the first passenger reads 乘客1.
                        view.findViewById<TextView>(R.id.tv_name).text = ("乘客" + (position + 1))
                        view.findViewById<TextView>(R.id.tv_name).setPadding(ticketActivity.dip(14), 0, 0, 0)
                        view.findViewById<TextView>(R.id.tv_info).text = (String.format("%s %s", passenger.name, passenger.identity))
                        view.findViewById<TextView>(R.id.tv_address).text = (passenger.address)
                        addView(view)
                    }
                }
                // Both start coordinates must be non-zero for the walking section to be shown and
                // its two legs calculated.
                if (it.startLon != 0.0 && it.startLat != 0.0) {
                    //有直达步行
                    ticketActivity.findViewById<Group>(R.id.group_walk).visible()
                    ticketActivity.findViewById<TextView>(R.id.tv_step_1).text = it.startName
                    ticketActivity.findViewById<TextView>(R.id.tv_step_2).text = "${it.jlStart}m"
                    ticketActivity.findViewById<TextView>(R.id.tv_up).text = it.cfName
                    ticketActivity.findViewById<TextView>(R.id.tv_done).text = it.mdName
                    ticketActivity.findViewById<TextView>(R.id.tv_step_3).text = "${it.jsEnd}m"
                    ticketActivity.findViewById<TextView>(R.id.tv_step_4).text = it.endName
                    // The first leg runs from the rider's start point to the boarding stop, and
                    // the second from the alighting stop to the rider's end point.
                    ticketActivity.calculateWalkRoute(LatLonPoint(it.startLat, it.startLon), LatLonPoint(it.cfLat, it.cfLon))
                    ticketActivity.calculateWalkRoute(LatLonPoint(it.mdLat, it.mdLon), LatLonPoint(it.endLat, it.endLon))
                }
                // ticketActivity serves as both the BaseActivity and the RequestHelper of the
                // route subscriber, and toasts are turned on.
                HttpManager.realOrderPath(ticketActivity.id)
                    .defaultScheduler()
                    .subscribe(TicketDetailRouteSubscriber(ticketActivity, true, ticketActivity, it, detail, this))
            }
        }
        // Closes the dialog on every success, even when data or its order is null, before the
        // route request answers; the route subscriber closes it again when that request finishes.
        activity.dismissDialog()
    }

}
