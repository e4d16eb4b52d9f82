/*
 * Binds matched hitch-ride candidates, showing avatar, name, start with distance, end, departure
 * time, trip count and seat count. The constructor's type picks the row action. Type 1 shows an
 * invite button that opens one shared confirmation dialog; on confirm, it posts an invite with the
 * stored user id and the row's order id, showing a progress dialog until the request finishes. Any
 * other type shows the price instead. The context must be a MatchActivity.
 */
package com.syvalia.user.ui.hitchride.adapter

import android.widget.CheckedTextView
import android.widget.TextView

import cn.sinata.xldutils.adapter.HFRecyclerAdapter
import cn.sinata.xldutils.adapter.util.ViewHolder
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.defaultScheduler

import com.facebook.drawee.view.SimpleDraweeView
import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.HitchRideOrder
import com.syvalia.user.ui.hitchride.MatchActivity

import java.util.ArrayList

import org.jetbrains.anko.bundleOf

class MatchAdapter(datas: ArrayList<HitchRideOrder>, private val type: Int) :
    HFRecyclerAdapter<HitchRideOrder>(datas, R.layout.item_match) {
    override fun onBind(holder: ViewHolder, position: Int, data: HitchRideOrder) {
        holder.bind<SimpleDraweeView>(R.id.iv_head).setImageURI(data.headImg)
        holder.setText(R.id.tv_name, data.name)
        // Divides the distance by 1000 and rounds it to two decimals, so 2345 shows as "2.35"
        // kilometres after the start name.
        val distance = String.format("%s 距我%.2f公里", data.startName, data.distance / 1000)
        holder.setText(R.id.tv_start, distance)
        holder.setText(R.id.tv_end, data.endName)
        holder.setText(R.id.tv_time, data.startTime)
        val trip = String.format("顺风车出行%d次", data.totalOrders)
        holder.setText(R.id.tv_trip, trip)
        val num = String.format("%d人", data.num)
        holder.setText(R.id.tv_num, num)
        // The name view is checked only when sex equals "男" (male), so its checked state marks
        // gender.
        holder.bind<CheckedTextView>(R.id.tv_name).isChecked = data.sex == "男"
        if (type == 1) {
            val invite = holder.bind<TextView>(R.id.tv_invite)
            invite.visible()
            invite.setOnClickListener {
                // The callback is replaced on each click, so the shared dialog always acts on the
                // row tapped last.
                tipDialog.callback = object : TipDialog.OnClickCallback {
                    override fun onOk() {
                        (context as MatchActivity).showDialog("发送中")
                        // Both casts throw if the adapter is used outside a MatchActivity.
                        val activity = context as MatchActivity
                        HttpManager.userInvite(
                            SPUtils.instance().getInt("userId"),
                            data.id
                        )
                            .defaultScheduler()
                            .subscribe(object : ResultDataSubscriber<String>(activity) {
                                // On success, shows a confirmation toast and closes the progress
                                // dialog opened before the request.
                                override fun onSuccess(msg: String?, data: String?) {
                                    context.myToast("邀请已发送")
                                    activity.dismissDialog()
                                }

                                override fun isShowToast(): Boolean = true

                                // Lets the base subscriber handle the error first, then closes the
                                // progress dialog so it doesn't stay open.
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    activity.dismissDialog()
                                }
                            })
                    }

                    override fun onCancel() {

                    }
                }
                tipDialog.show(
                    (context as MatchActivity).supportFragmentManager,
                    "invite"
                )
            }
        } else {
            // Any type other than 1 takes this branch and shows the money with a yen sign and two
            // decimals.
            holder.bind<TextView>(R.id.tv_price)
                .visible()
            holder.setText(R.id.tv_price, String.format("¥%.2f", data.money))
        }
    }

    /**
     * Created on the first invite click and reused for every later row; its message asks whether
     * to invite this driver.
     */
    private val tipDialog: TipDialog by lazy {
        TipDialog().apply {
            arguments = bundleOf("msg" to "是否邀请该司机接单？")
        }
    }
}
