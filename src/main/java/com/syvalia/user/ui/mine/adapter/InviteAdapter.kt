/*
 * Shows invite records in the wallet row layout: the phone passed through hidePhone, the invite
 * time, and a fixed registration-and-binding label in the price slot.
 */
package com.syvalia.user.ui.mine.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import cn.sinata.xldutils.utils.hidePhone

import com.syvalia.user.R
import com.syvalia.user.network.entity.InviteRecord

class InviteAdapter(data: ArrayList<InviteRecord>) :
        HFRecyclerAdapter<InviteRecord>(data,R.layout.item_wallet){
    override fun onBind(holder: ViewHolder, position: Int, data: InviteRecord) {
        holder.setText(R.id.tv_name, hidePhone(data.phone))
        holder.setText(R.id.tv_time,data.inviteTime)
        holder.setText(R.id.tv_price,"注册绑定")
    }
}
