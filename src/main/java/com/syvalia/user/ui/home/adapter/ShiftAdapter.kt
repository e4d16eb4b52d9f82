/*
 * Binds shift rows and applies two rules driven by xtTime: rows that fail the availability test
 * are dimmed, and while isHide is set, rows whose yjddsjc is below xtTime collapse to zero height.
 * setXttime and setIsHide each rebind all rows.
 */
package com.syvalia.user.ui.home.adapter

import android.view.View
import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.network.entity.Shift
import org.jetbrains.anko.wrapContent

/**
 * 存储班次数据
 * 内有yjddsjc 为该班预计到达时间
 */
class ShiftAdapter(data: ArrayList<Shift>, private val isTu: Boolean) :
    HFRecyclerAdapter<Shift>(data, R.layout.itemt_shift) {
    private var isHide = false
    private var xtTime = 0L

    override fun onBind(holder: ViewHolder, position: Int, data: Shift) {
        holder.setText(R.id.tv_time, data.yjdd)
        holder.setText(R.id.tv_start, data.siteName)
        holder.setText(R.id.tv_end, data.siteNameEnd)
        holder.setText(R.id.tv_car_type, data.vehicleType)
        holder.setText(R.id.tv_price, "¥" + String.format("%.2f", data.money) + "元")
        holder.setText(R.id.tv_surplus, "余票" + data.remainingNum + "张")
        holder.setText(R.id.tv_num,data.carNum)

        // isTu is fixed for the adapter's life, so ll_past is only ever shown here.
        if (isTu){
            holder.bind<View>(R.id.ll_past).visible()
            holder.setText(R.id.tv_time_past,data.yjdd)
            holder.setText(R.id.tv_name, data.siteName)
        }

        // A zero price or zero tickets dims a row even when its time is not past.
        if(data.yjddsjc.toLong() >= xtTime&&data.money!=0.0&&data.remainingNum!=0){
            holder.itemView.alpha = 1f
        }else {
            holder.itemView.alpha = .3f
        }

        val layoutParams = holder.itemView.layoutParams
        // Only the time test collapses rows. With xtTime 1000 and yjddsjc 900, the row collapses
        // if isHide is set and is otherwise shown at 0.3.
        if (isHide&&data.yjddsjc.toLong() < xtTime) {
            layoutParams.height = 0
            holder.itemView.layoutParams = layoutParams
        } else {
            // Restoring wrapContent is needed because recycled views may keep a zero height.
            layoutParams.height = wrapContent
            holder.itemView.layoutParams = layoutParams
        }
    }

    fun setXttime(time: Long) {
        xtTime = time
        notifyDataSetChanged()
    }

    fun setIsHide(isHide:Boolean){
        this.isHide = isHide
        notifyDataSetChanged()
    }

}
