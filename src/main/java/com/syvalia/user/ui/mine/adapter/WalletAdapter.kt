/*
 * Shows wallet records with their type label and time, and the amount formatted to two decimals
 * with a sign.
 */
package com.syvalia.user.ui.mine.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.syvalia.user.R
import com.syvalia.user.network.entity.WalletRecord

class WalletAdapter(data: ArrayList<WalletRecord>) :
        HFRecyclerAdapter<WalletRecord>(data,R.layout.item_wallet){
    override fun onBind(holder: ViewHolder, position: Int, data: WalletRecord) {
        holder.setText(R.id.tv_name, data.typeStr)
        holder.setText(R.id.tv_time,data.addTime)
        // Only type 2 gets a plus; any other type gets a minus, so money 5 reads "+5.00" for type
        // 2 and "-5.00" otherwise.
        holder.setText(R.id.tv_price,"${if (data.type == 2) "+" else "-"}%.2f".format(data.money))
    }
}
