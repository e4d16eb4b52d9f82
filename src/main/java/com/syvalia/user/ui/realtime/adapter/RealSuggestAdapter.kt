/*
 * Binds each suggested-vehicle row: vehicle number, model, and a distance label relative to the
 * user.
 */
package com.syvalia.user.ui.realtime.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.syvalia.user.R
import com.syvalia.user.network.entity.SuggestRealLine

class RealSuggestAdapter(data: ArrayList<SuggestRealLine>) : HFRecyclerAdapter<SuggestRealLine>(data, R.layout.item_suggest_real_line) {

    override fun onBind(holder: ViewHolder, position: Int, data: SuggestRealLine) {
        holder.run {
            setText(R.id.tv_car_num, data.carNum)
            setText(R.id.tv_car_model, data.carModel)
            // The distance is divided by 1000 and shown with one decimal. For example, 2340
            // becomes "距离您2.3km".
            setText(R.id.tv_distance, String.format("距离您%.1fkm", data.distance / 1000))
        }
    }

}
