/*
 * Binds each real-time line row: the start and end stops, the vehicle number, and a distance label
 * whose site name is styled bold and black while the rest keeps the layout's style.
 */
package com.syvalia.user.ui.realtime.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import cn.sinata.xldutils.utils.SpanBuilder

import com.syvalia.user.R
import com.syvalia.user.network.entity.RealTimeLine

class RealLineAdapter(data: ArrayList<RealTimeLine>, private val isSuggest: Boolean = true) : HFRecyclerAdapter<RealTimeLine>(data, R.layout.item_real_line) {

    override fun onBind(holder: ViewHolder, position: Int, data: RealTimeLine) {
        holder.run {
            setText(R.id.tv_start, data.start)
            setText(R.id.tv_end, data.end)
            setText(R.id.tv_car_num, data.carNum)
            val siteName = data.siteName
            val len = siteName.length
            // The span starts at 2 to skip the two-character prefix "距离". For a four-character
            // site name, the bold span covers indices 2 to 6.
            val startIndex = 2
            val endIndex = 2 + len
            // The distance is divided by 1000 and printed with two decimals. For example, 1500
            // becomes "1.50km".
            val s = String.format("距离%s%.2fkm", siteName, data.distance / 1000)
            val sp = SpanBuilder(s)
                    .bold(startIndex, endIndex)
                    .color(getContext(), startIndex, endIndex, R.color.black).build()
            setText(R.id.tv_distance, sp)
        }
    }

}
