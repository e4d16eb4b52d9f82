/*
 * Shows plain search result strings, one per row, by putting each string into the row's name view.
 */
package com.syvalia.user.ui.home.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R

class SearchPositionAdapter(data: ArrayList<String>): HFRecyclerAdapter<String>(data, R.layout.item_search_positon) {

    override fun onBind(holder: ViewHolder, position: Int, data: String) {
        holder.setText(R.id.tv_name, data)
    }

}
