/*
 * Binds coupon rows whose look follows the adapter-wide type: type 1 enables the title and price
 * and shows the check box when chooseable, and type 2 shows the tag. A tap on any row calls
 * choose, which stores the position in index and redraws all rows so only that row is checked.
 */
package com.syvalia.user.ui.mine.adapter

import android.view.View
import android.widget.CheckedTextView

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder

import com.syvalia.user.R
import com.syvalia.user.network.entity.Coupon

class CouponAdapter(data: ArrayList<Coupon>, var type: Int = 1, var chooseable: Boolean = false) :
        HFRecyclerAdapter<Coupon>(data, R.layout.item_coupon) {

    /**
     * Selected row position; -1 matches no row, so nothing is checked until choose is called.
     */
    var index: Int = -1
    override fun onBind(holder: ViewHolder, position: Int, data: Coupon) {
        val check = holder.bind<CheckedTextView>(R.id.iv_check)
        //是否可选择,未使用状态
        check.visibility = if (chooseable && type == 1) View.VISIBLE else View.GONE
        holder.bind<View>(R.id.tv_title).isEnabled = type == 1
        holder.bind<View>(R.id.tv_price).isEnabled = type == 1

        holder.bind<View>(R.id.iv_tag).visibility = if (type == 2) View.VISIBLE else View.GONE
        holder.setText(R.id.tv_price, "%.2f元".format(data.usableMoney))
        holder.setText(R.id.tv_condition, "满%.2f可用".format(data.money))
        holder.setText(R.id.tv_deadline, "到期时间  ${data.pastTime}")
        check.isChecked = position == index
        holder.itemView.setOnClickListener {
            choose(position)
        }
    }

    fun choose(i: Int) {
        index = i
        notifyDataSetChanged()
    }
}
