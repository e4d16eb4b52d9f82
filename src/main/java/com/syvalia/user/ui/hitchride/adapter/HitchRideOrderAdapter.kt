/*
 * Binds each hitch-ride order row with its start and end names, time and status text, and tints
 * the status with the order's own color. When the adapter is built with the order-list flag, it
 * also shows a checkable role badge.
 */
package com.syvalia.user.ui.hitchride.adapter

import android.widget.CheckedTextView
import android.widget.TextView

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import cn.sinata.xldutils.visible

import com.syvalia.user.R
import com.syvalia.user.network.entity.HitchRideOrder

import java.util.ArrayList

import org.jetbrains.anko.textColorResource

class HitchRideOrderAdapter(
    datas: ArrayList<HitchRideOrder>,
    private val isOrderList: Boolean = false
) :
    HFRecyclerAdapter<HitchRideOrder>(datas, R.layout.item_hitch_ride_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: HitchRideOrder) {
        holder.setText(R.id.tv_start, data.startName)
        holder.setText(R.id.tv_end, data.endName)
        holder.setText(R.id.tv_time, data.addTime)
        holder.setText(R.id.tv_status, data.statusStr)
        holder.bind<TextView>(R.id.tv_status).textColorResource = data.statusColor
        // The flag is fixed per adapter, so every row either shows the badge or leaves it as the
        // layout defines.
        if (isOrderList) {
            holder.bind<CheckedTextView>(R.id.tv_cb).visible()
            // Type 1 gives "乘客" (passenger) and an unchecked badge, type 2 gives "司机" (driver)
            // checked, and any other type gives "司机" unchecked.
            holder.setText(R.id.tv_cb, if (data.type == 1) "乘客" else "司机")
            holder.bind<CheckedTextView>(R.id.tv_cb).isChecked = data.type == 2
        }
    }
}
