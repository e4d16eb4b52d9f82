/*
 * Shows one hitch-ride order and lets the user rate the other party or file a complaint. initView
 * sets up the layout for the stored role type and starts getData. OrderDetailSubscriber then fills
 * the views and sets userId and driverId. Those ids stay 0 until that fetch succeeds, and both the
 * complaint button and the rating submission read them. Moving the rating bar sets score, and
 * tv_action sends it through EvaluateSubscriber, which reloads the order.
 */
package com.syvalia.user.ui.hitchride

import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.visible
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_hitch_order_detail.*
import org.jetbrains.anko.startActivity

class HitchRideOrderDetailActivity : TransparentStatusBarActivity() {

    val id: Int by lazy { intent.getIntExtra("id", 0) }
    val userOrderId: Int by lazy { intent.getIntExtra("userOrderId", 0) }
    /**
     * Read from shared preferences with a default of 1. It selects which order id goes to evaluate
     * and complaint calls and which second argument orderInfo receives.
     */
    val type: Int by lazy { SPUtils.instance().getInt("type", 1) }
    private val goHomePage: Boolean by lazy { intent.getBooleanExtra("goHomePage", true) }

    var driverId = 0
    var score = 0
    @get:JvmName("userIdValue") @set:JvmName("userIdValue") var userId = 0

    override fun initClick() {
        rating.setOnRatingChangeListener {
            // Rating changes are ignored while the bar's clickable flag is false.
            if (!rating.clickable) return@setOnRatingChangeListener
            tv_action.visible()
            score = it.toInt()
        }

        tv_action.setOnClickListener {
            // score stays 0 until the user moves the bar, so 0 means nothing has been rated yet.
            if (score == 0) {
                myToast("请打分")
            } else {
                HttpManager.evaluate(driverId, userId, et_content.text.toString(), score, if (type == 1) userOrderId else id)
                        .defaultScheduler()
                        .subscribe(EvaluateSubscriber(this, true, this, this))
            }
        }
    }

    override fun initView() {
        setTitle("订单详情")
        titleBar.addRightButton("投诉", onClickListener = View.OnClickListener {
            // For types 1 and 2 this picks the same id as the evaluate call: userOrderId for type
            // 1, id for type 2.
            startActivity<ComplainActivity>(Pair("id", if (type == 2) id else userOrderId),
                    Pair("userId", userId),
                    Pair("driverId", driverId))
        })

        if (type == 1) {
            tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            tv_car_num.gone()
            tv_score.gone()
            tv_driver_count.gone()
        }
        showDialog()
        getData()
    }

    fun getData() {
        HttpManager.orderInfo(id, if (type == 1) 2 else 1, SyvaliaApp.lon, SyvaliaApp.lat)
                .defaultScheduler()
                .subscribe(OrderDetailSubscriber(this, true, this, this))
    }

    override fun onBackPressed() {
        // goHomePage defaults to true, so unless the launcher passes false, going back also opens
        // HitchRideActivity.
        if (goHomePage)
            startActivity<HitchRideActivity>()
        super.onBackPressed()
    }

    override fun setContentView() = R.layout.activity_hitch_order_detail
}
