/*
 * Fills each item_taxi_order row with a TaxiOrder's start and end names, added time and status
 * text, each copied straight from the order.
 */
package com.syvalia.user.ui.taxi.adapter

import android.widget.TextView

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.syvalia.user.R
import com.syvalia.user.network.entity.TaxiOrder

import org.jetbrains.anko.textColorResource

class TaxiOrdersAdapter(data:ArrayList<TaxiOrder>):HFRecyclerAdapter<TaxiOrder>(data,R.layout.item_taxi_order) {
    override fun onBind(holder: ViewHolder, position: Int, data: TaxiOrder) {
        holder.run {
            setText(R.id.tv_start,data.startName)
            setText(R.id.tv_end,data.endName)
            setText(R.id.tv_time,data.addTime)
            setText(R.id.tv_status,data.statusStr)
            // The status label's colour comes from the order's own colour resource, so each row's
            // status text and colour come from the same order.
            bind<TextView>(R.id.tv_status).textColorResource=data.statusColorRes
        }
    }

}
