/*
 * Binds each open city's name into the single text view of the item_city row, using the header and
 * footer base adapter.
 */
package com.syvalia.user.ui.home.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.OpenCity

class CityAdapter(data: ArrayList<OpenCity>): HFRecyclerAdapter<OpenCity>(data, R.layout.item_city) {

    override fun onBind(holder: ViewHolder, position: Int, data: OpenCity) {
        holder.setText(R.id.tv_name, data.name)
    }

}
