/*
 * Binds brand rows into a list where each initial header shows only on the first row of its group,
 * so rows must arrive grouped by initial.
 */
package com.syvalia.user.ui.home.adapter

import android.view.View
import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import cn.sinata.xldutils.invisible
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.network.entity.Brand

class BrandAdapter(datas: ArrayList<Brand>): HFRecyclerAdapter<Brand>(datas, R.layout.item_brand){

    override fun onBind(holder: ViewHolder, position: Int, data: Brand) {
        holder.setText(R.id.tv_index, data.initial)
        // Initials A, A, B give shown, hidden, shown; invisible keeps the space so the names stay
        // aligned.
        if(position == 0 || data.initial != mData[position-1].initial){
            holder.bind<View>(R.id.tv_index).visible()
        }else{
            holder.bind<View>(R.id.tv_index).invisible()
        }
        holder.setText(R.id.tv_name, data.name)
    }

}
