package com.syvalia.user.ui.home.adapter

import android.view.View
import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import cn.sinata.xldutils.invisible
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.network.entity.Brand

/**
 * Index letter shows only on each initial's first row, so data must arrive sorted by initial.
 */
class BrandAdapter(datas: ArrayList<Brand>): HFRecyclerAdapter<Brand>(datas, R.layout.item_brand){

    override fun onBind(h: ViewHolder, p: Int, t: Brand) {
        h.setText(R.id.tv_index, t.initial)
        if(p == 0 || t.initial != mData[p-1].initial){
            h.bind<View>(R.id.tv_index).visible()
        }else{
            // Invisible keeps row alignment.
            h.bind<View>(R.id.tv_index).invisible()
        }
        h.setText(R.id.tv_name, t.name)
    }

}
