/*
 * Shows each message's title, its context field as the body, and its add time as text in the
 * item_msg layout.
 */
package com.syvalia.user.ui.mine.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.syvalia.user.R
import com.syvalia.user.network.entity.Msg

class MsgAdapter(data: ArrayList<Msg>) : HFRecyclerAdapter<Msg>(data, R.layout.item_msg) {
    override fun onBind(holder: ViewHolder, position: Int, data: Msg) {
        holder.setText(R.id.tv_title, data.title)
        holder.setText(R.id.tv_content, data.context)
        holder.setText(R.id.tv_time, data.addTime)
    }
}
