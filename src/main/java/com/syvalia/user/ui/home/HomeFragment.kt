/*
 * Runs the home screen: once the fragment is first visible it wires the service tiles and notice
 * bar, then getData shows the chosen city, rebuilds the module grid and requests home data.
 * showData applies the response's banner, notice and coupon fields. It also keeps the notice text
 * and orderType in msg and msgType, which later clicks pass to the ticket and taxi screens and use
 * to route the notice bar. The city picker is started from the host activity with request code 1,
 * and when that result is handed back OK, getData runs again.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.HomeData
import com.syvalia.user.ui.custom.CustomTransActivity
import com.syvalia.user.ui.hitchride.HitchRideActivity
import com.syvalia.user.ui.mine.CouponActivity
import com.syvalia.user.ui.mine.MyTripActivity
import com.syvalia.user.ui.taxi.TaxiActivity
import kotlinx.android.synthetic.main.fragment_home.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.startActivity

/**
 * 首页：城市、banner、消息通知、优惠券提示和各业务入口
 */
class HomeFragment : BaseFragment() {
    /**
     * Notice text from the last home response, empty until one arrives; it is sent as the "msg"
     * extra.
     */
    private var msg = ""
    /**
     * orderType from the last response; 1 sends a notice tap to tab 2, and any other value opens
     * MyTripActivity.
     */
    private var msgType = 0

    override fun contentViewId(): Int = R.layout.fragment_home

    override fun onFirstVisibleToUser() {
        tv_city.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.unfold, 0)
        // 从Activity发起，MainActivity收到请求码1后转给首页和资讯
        tv_city.setOnClickListener { activity?.startActivityForResult<OpenCityActivity>(1) }
        // Both ticket tiles open the same screen and differ only in the realTime extra.
        tv_cx.setOnClickListener {
            startActivity<CityCountryTicketActivity>("msg" to msg, "msgType" to msgType, "realTime" to false)
        }
        tv_ss.setOnClickListener {
            startActivity<CityCountryTicketActivity>("msg" to msg, "msgType" to msgType, "realTime" to true)
        }
        tv_tex.setOnClickListener { startActivity<TaxiActivity>("msg" to msg, "msgType" to msgType) }
        tv_dz.setOnClickListener { startActivity<CustomTransActivity>() }
        tv_wyc.setOnClickListener { startActivity<NetCarActivity>() }
        tv_sfc.setOnClickListener { startActivity<HitchRideActivity>() }
        tv_more.setOnClickListener { startActivity<MoreActivity>() }
        tv_coupon.setOnClickListener { startActivity<CouponActivity>() }
        fl_msg.setOnClickListener {
            if (msgType == 1) SyvaliaApp.mainActivity?.switchTab(2) else startActivity<MyTripActivity>()
        }
        // Listeners are set before the first load, so the tiles already respond while the request
        // is pending.
        getData()
    }

    fun getData() {
        // The synthetic view lookups need an inflated view, so calls before creation or after the
        // view is destroyed do nothing.
        if (view == null) return
        tv_city.text = SyvaliaApp.chooseCityName
        // City label and grid come from SyvaliaApp values, so they update even if the request
        // below fails.
        showModules()
        HttpManager.homeData(userId).defaultScheduler().subscribe(object : ResultDataSubscriber<HomeData>(this) {
            // Failures are not toasted, so a home load error stays silent.
            override fun isShowToast(): Boolean = false

            override fun onSuccess(msg: String?, data: HomeData?) {
                dismissDialog()
                // The view is checked again because it may be destroyed while the request is in
                // flight.
                if (data != null && view != null) showData(data)
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    private fun showData(data: HomeData) {
        // An empty image URL hides the banner instead of showing an empty slot.
        if (data.banner.img.isEmpty()) {
            iv_banner.gone()
        } else {
            iv_banner.visible()
            iv_banner.setImageURI(data.banner.img)
        }
        // Saved before the visibility choice, so an empty notice also resets what the tiles pass
        // on.
        msg = data.msg
        msgType = data.orderType
        if (msg.isEmpty()) {
            fl_msg.gone()
        } else {
            tv_notice.text = msg
            fl_msg.visible()
        }
        // For example, couponNumber 3 and couponMoney 20 give "您有3张优惠券，共20元"; zero or less hides
        // the label.
        if (data.couponNumber > 0) {
            tv_coupon.text = "您有${data.couponNumber}张优惠券，共${data.couponMoney}元"
            tv_coupon.visible()
        } else {
            tv_coupon.gone()
        }
    }

    /**
     * sort里的1..6依次对应 城乡、实时、出租车、定制、网约车、顺风车；模块值为2时表示开通
     */
    private fun showModules() {
        // Tiles and module flags share positions, so sort value k uses index k - 1 in both lists.
        val tiles = arrayListOf<TextView>(tv_cx, tv_ss, tv_tex, tv_dz, tv_wyc, tv_sfc)
        val modules = arrayListOf(SyvaliaApp.cxModule, SyvaliaApp.ssModule, SyvaliaApp.texModule,
                SyvaliaApp.dzModule, SyvaliaApp.wycModule, SyvaliaApp.sfcModule)
        val more = tv_more
        // Clearing first keeps repeated calls from adding tiles twice; tv_more is always appended
        // last.
        gl_module.removeAllViews()
        // For example, sort "3, 1,abc,3,7" becomes 3, 1: tv_tex is added if texModule is 2, then
        // tv_cx if cxModule is 2; "abc" is dropped and 7 fails the range check.
        SyvaliaApp.sort.split(",").mapNotNull { it.trim().toIntOrNull() }.distinct().forEach {
            if (it in 1..6 && modules[it - 1] == 2) gl_module.addView(tiles[it - 1])
        }
        gl_module.addView(more)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 matches the city picker launch.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getData()
        }
    }
}
