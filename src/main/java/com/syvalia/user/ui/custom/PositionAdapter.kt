/*
 * Binds map search Tip results into item_tip rows, with the name as title and the district
 * followed by the address as detail.
 */
package com.syvalia.user.ui.custom

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.amap.api.services.help.Tip
import com.syvalia.user.R

class PositionAdapter(data: ArrayList<Tip>) : HFRecyclerAdapter<Tip>(data, R.layout.item_tip) {
    override fun onBind(holder: ViewHolder, position: Int, data: Tip) {
        holder.setText(R.id.tv_title, data.name)
        // A district of the literal text "null" is blanked on the Tip itself.
        if (data.district == "null")data.district = ""
        holder.setText(R.id.tv_detail, (data.district?:"") + (data.address?:""))
    }

}
