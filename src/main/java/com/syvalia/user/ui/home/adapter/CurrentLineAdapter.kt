package com.syvalia.user.ui.home.adapter

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import com.syvalia.user.R
import com.syvalia.user.network.entity.Shift

class CurrentLineAdapter(lines: ArrayList<Shift>) : HFRecyclerAdapter<Shift>(lines, R.layout.item_realtime_line) {
    private var isHide = false
    private var xtTime = 0L

    override fun onBind(h: ViewHolder, p: Int, t: Shift) {
        val driverInfo = String.format("%s %s", t.driverName, t.carNum)
        h.setText(R.id.tv_name, driverInfo)
        h.setText(R.id.tv_car_type, t.vehicleType)
        h.setText(R.id.tv_start, t.startName)
        h.setText(R.id.tv_end, t.siteNameEnd)
        h.setText(R.id.tv_price, "¥" + String.format("%.2f", t.money) + "元")
        h.setText(R.id.tv_surplus, "余票${t.remainingNum}张")
        // Distance is in metres, so 2350.0 shows as 2.35km.
        val status2 = "车辆离${t.siteName}站${String.format("%.2f", t.distance / 1000)}km，预计${t.duration}分钟后到达"
        h.setText(R.id.tv_status, status2)

        // Row is dimmed to 30% when the estimated arrival timestamp is before xtTime, the fare is
        // zero, or no seats remain.
        if(t.yjddsjc.toLong() >= xtTime&&t.money!=0.0&&t.remainingNum!=0){
            h.itemView.alpha = 1f
        }else {
            h.itemView.alpha = .3f
        }
    }

    /**
     * Every row's alpha depends on xtTime, so all rows are rebound.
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
