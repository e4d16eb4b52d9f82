package com.syvalia.user.ui.home.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.SearchStation

class SuggestLineDetailAdapter(data: ArrayList<SearchStation>) :
    HFRecyclerAdapter<SearchStation>(data, R.layout.item_suggest_line_detail) {

    override fun onBind(h: ViewHolder, p: Int, t: SearchStation) {
        // dis is in metres and shown in km, so 1500 gives "步行1.50公里".
        h.setText(R.id.tv_walk_dis, "步行${String.format("%.2f",(t.dis.toDouble()/1000))}公里")
        // money is printed as stored, without the two-decimal format used for distance.
        h.setText(R.id.tv_price, "${t.money}元")
        h.setText(R.id.tv_start, t.startName)
        h.setText(R.id.tv_end, t.endName)
    }

}
