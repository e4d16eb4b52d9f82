/*
 * Binds nearby positions with name, distance in kilometres and city name.
 */
package com.syvalia.user.ui.home.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.Position

class NearbyPositionAdapter(data: ArrayList<Position>) : HFRecyclerAdapter<Position>(data, R.layout.item_nearby_postion) {

    override fun onBind(holder: ViewHolder, position: Int, data: Position) {
        holder.setText(R.id.tv_name, data.name)
        // Metres become kilometres with two decimals, so a distance of 1234 shows as 1.23km,
        // followed by the city.
        holder.setText(R.id.tv_distance, "${String.format("%.2f", (data.distance/1000))}km ${data.cityName}")
    }

}
