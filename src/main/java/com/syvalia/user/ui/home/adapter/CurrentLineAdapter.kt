/*
 * Shows live shift rows with driver, route, price, remaining tickets and distance to the station,
 * and dims rows against a threshold set through setXttime.
 */
package com.syvalia.user.ui.home.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.Shift

class CurrentLineAdapter(lines: ArrayList<Shift>) : HFRecyclerAdapter<Shift>(lines, R.layout.item_realtime_line) {
    private var isHide = false
    private var xtTime = 0L

    override fun onBind(holder: ViewHolder, position: Int, data: Shift) {
        val driverInfo = String.format("%s %s", data.driverName, data.carNum)
        holder.setText(R.id.tv_name, driverInfo)
        holder.setText(R.id.tv_car_type, data.vehicleType)
        holder.setText(R.id.tv_start, data.startName)
        holder.setText(R.id.tv_end, data.siteNameEnd)
        holder.setText(R.id.tv_price, "¥" + String.format("%.2f", data.money) + "元")
        holder.setText(R.id.tv_surplus, "余票${data.remainingNum}张")
        // The distance is divided by 1000 and shown with two decimals, so 2500 shows as 2.50.
        holder.setText(R.id.tv_status, "车辆离${data.siteName}站${String.format("%.2f", data.distance / 1000)}km，预计${data.duration}分钟后到达")

        // A row stays opaque only when yjddsjc as a Long is at least xtTime, money is non-zero and
        // tickets remain; otherwise its alpha is 0.3.
        if(data.yjddsjc.toLong() >= xtTime&&data.money!=0.0&&data.remainingNum!=0){
            holder.itemView.alpha = 1f
        }else {
            holder.itemView.alpha = .3f
        }
    }

    /**
     * Rebinds every row because the opacity rule reads xtTime.
     */
    fun setXttime(time: Long) {
        xtTime = time
        notifyDataSetChanged()
    }

    fun setIsHide(isHide:Boolean){
        this.isHide = isHide
        notifyDataSetChanged()
    }
}
