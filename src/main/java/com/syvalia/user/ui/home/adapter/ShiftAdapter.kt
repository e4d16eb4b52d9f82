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

    override fun onBind(h: ViewHolder, p: Int, t: Shift) {
        h.setText(R.id.tv_time, t.yjdd)
        h.setText(R.id.tv_start, t.siteName)
        h.setText(R.id.tv_end, t.siteNameEnd)
        h.setText(R.id.tv_car_type, t.vehicleType)
        h.setText(R.id.tv_price, "¥" + String.format("%.2f", t.money) + "元")
        h.setText(R.id.tv_surplus, "余票" + t.remainingNum + "张")
        h.setText(R.id.tv_num,t.carNum)

        if (isTu){
            h.bind<View>(R.id.ll_past).visible()
            h.setText(R.id.tv_time_past,t.yjdd)
            h.setText(R.id.tv_name, t.siteName)
        }

        // Same dimming rule as CurrentLineAdapter: past arrival, zero fare, or no seats left.
        if(t.yjddsjc.toLong() >= xtTime&&t.money!=0.0&&t.remainingNum!=0){
            h.itemView.alpha = 1f
        }else {
            h.itemView.alpha = .3f
        }

        val layoutParams = h.itemView.layoutParams
        // Past shifts are collapsed to zero height rather than removed, so adapter positions still
        // match the data list.
        if (isHide&&t.yjddsjc.toLong() < xtTime) {
            layoutParams.height = 0
            h.itemView.layoutParams = layoutParams
        } else {
            // Height is reset here since a recycled view may still be collapsed.
            layoutParams.height = wrapContent
            h.itemView.layoutParams = layoutParams
        }
    }

    /**
     * Rebinds all rows, since the alpha and height of each depend on xtTime.
     */
    fun setXttime(time: Long) {
        xtTime = time
        notifyDataSetChanged()
    }

    fun setIsHide(isHide:Boolean){
        this.isHide = isHide
        notifyDataSetChanged()
    }

}
