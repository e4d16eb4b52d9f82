/*
 * Binds each order record to one row of the order list: the ticket kind, the status text and its
 * colour, the start and end names, the time, the ticket count and the car number.
 */
package com.syvalia.user.ui.ticket.adapter

import android.widget.TextView
import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.OrderRecord
import org.jetbrains.anko.setTextColorResource

class OrderListAdapter(data: ArrayList<OrderRecord>) :
    HFRecyclerAdapter<OrderRecord>(data, R.layout.item_order_list) {

    override fun onBind(holder: ViewHolder, position: Int, data: OrderRecord) {
        // Type 1 shows as 实时票务. Every other value, including unknown ones, shows 城乡票务.
        holder.setText(
            R.id.tv_type,
            if (data.type == 1) "实时票务" else "城乡票务"
        )
        holder.setText(R.id.tv_status, data.statusStr)
        val state = data.state
        // Only states 1 and 2 are orange. For example, state 0 or 3 gets textColor99.
        holder.bind<TextView>(R.id.tv_status).setTextColorResource(
            if (state < 1 || state > 2) R.color.textColor99 else R.color
                .colorOrange
        )
        holder.setText(R.id.tv_from, data.cfName)
        holder.setText(R.id.tv_to, data.dzName)
        holder.setText(R.id.tv_time, data.formatTime())
        // The count gets the suffix 张, so 2 becomes 2张.
        holder.setText(R.id.tv_num, "${data.num}张")
        holder.setText(R.id.tv_licence, data.carNum)
    }
}
