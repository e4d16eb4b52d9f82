/*
 * Binds each CustomOrder into an item_custom_order row, showing only its start and end text.
 * MyCustomActivity builds it from its order list and handles the item clicks.
 */
package com.syvalia.user.ui.custom.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.CustomOrder

class CustomOrderAdapter(data: ArrayList<CustomOrder>):HFRecyclerAdapter<CustomOrder>(data, R.layout.item_custom_order){
    override fun onBind(holder: ViewHolder, position: Int, data: CustomOrder) {
        holder.setText(R.id.tv_start, data.start)
        holder.setText(R.id.tv_end, data.end)
    }
}
