/*
 * Binds suggested route segments with walking distance, fare, and start and end names.
 */
package com.syvalia.user.ui.home.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.SearchStation

class SuggestLineDetailAdapter(data: ArrayList<SearchStation>) :
    HFRecyclerAdapter<SearchStation>(data, R.layout.item_suggest_line_detail) {

    override fun onBind(holder: ViewHolder, position: Int, data: SearchStation) {
        // dis is converted to a Double and shown in kilometres to two decimals, so 1500 becomes
        // 1.50.
        holder.setText(R.id.tv_walk_dis, "步行${String.format("%.2f",(data.dis.toDouble()/1000))}公里")
        holder.setText(R.id.tv_price, "${data.money}元")
        holder.setText(R.id.tv_start, data.startName)
        holder.setText(R.id.tv_end, data.endName)
    }

}
