/*
 * Binds line rows with start and end, and only when isSuggest is false shows xybTime above a
 * second text line.
 */
package com.syvalia.user.ui.home.adapter

import android.view.View
import android.widget.TextView
import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.Line

class LineAdapter(data: ArrayList<Line>, private val isSuggest:Boolean = true) :HFRecyclerAdapter<Line>(data, R.layout.item_line) {

    override fun onBind(holder: ViewHolder, position: Int, data: Line) {
        holder.setText(R.id.tv_start, data.start)
        holder.setText(R.id.tv_end, data.end)
        // Both branches set visibility because recycled rows may carry the other state; the text
        // is filled before the view is shown.
        holder.bind<TextView>(R.id.tv_next_current).visibility = if(isSuggest){
            View.GONE
        }else{
            holder.setText(R.id.tv_next_current, data.xybTime+"\n下一班")
            View.VISIBLE
        }
    }

}
