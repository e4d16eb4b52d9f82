/*
 * Shows one manager per row with its name and service phone, taken from the constructor list; no
 * click handling is set here.
 */
package com.syvalia.user.ui.mine.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.syvalia.user.R
import com.syvalia.user.network.entity.Manager

class ManagerAdapter(datas: ArrayList<Manager>) :
        HFRecyclerAdapter<Manager>(datas,R.layout.item_manager) {
    override fun onBind(holder: ViewHolder, position: Int, data: Manager) {
        holder.setText(R.id.tv_name,data.name)
        holder.setText(R.id.tv_phone,data.servicePhone)
    }
}
