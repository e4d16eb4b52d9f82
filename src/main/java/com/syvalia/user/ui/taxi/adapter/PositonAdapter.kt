/*
 * Fills each item_taxi_position row from an AMap Tip with an icon, the tip's name and an address
 * line. One isSearch flag picks the icon for every row at once.
 */
package com.syvalia.user.ui.taxi.adapter

import android.widget.ImageView

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.amap.api.services.help.Tip
import com.syvalia.user.R

import org.jetbrains.anko.imageResource

class PositonAdapter(data: ArrayList<Tip>, private var isSearch: Boolean = false) : HFRecyclerAdapter<Tip>(data, R.layout.item_taxi_position) {
    override fun onBind(holder: ViewHolder, position: Int, data: Tip) {
        val imageView = holder.bind<ImageView>(R.id.iv_pic)
        // 显示最近搜索的图标与常规搜索图标
        imageView.imageResource = if (!isSearch) R.mipmap.search_record else R.mipmap.search_site
        holder.setText(R.id.tv_name, data.name)
        val address: String = data.address
        // 如果当前的搜索地址为空，则使用区域进行替换显示
        holder.setText(R.id.tv_address, if (address.isEmpty()) data.district else data.address);
    }

    /**
     * Switches every row between the record icon (false) and the site icon (true).
     * notifyDataSetChanged is needed because onBind reads the flag only when a row is bound, so
     * rows already on screen would otherwise keep the old icon.
     */
    fun isSearch(isSearch: Boolean) {
        this.isSearch = isSearch
        notifyDataSetChanged()
    }
}
