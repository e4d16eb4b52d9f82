/*
 * Shows the user's profile: user info is requested when the fragment first becomes visible and
 * again on each later resume, saved in userInfo and drawn by showInfo. The inited flag stops
 * onResume from loading before the listeners and the first request are set up. The nickname and
 * settings screens are started from the host activity, and a request code 4 result handed back
 * here updates the name.
 */
package com.syvalia.user.ui.mine

import android.app.Activity
import android.content.Intent
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.UserInfo
import kotlinx.android.synthetic.main.fragment_mine.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.startActivity

/**
 * 我的：头像、昵称、余额、未读消息和各入口
 */
class MineFragment : BaseFragment() {
    /**
     * Starts as a default UserInfo, so tapping the name before the first response passes its
     * defaults to NickNameActivity.
     */
    private var userInfo = UserInfo()
    /**
     * Set only on first visibility; until then onResume skips loading.
     */
    private var inited = false

    override fun contentViewId(): Int = R.layout.fragment_mine

    override fun onFirstVisibleToUser() {
        inited = true
        // 昵称和设置从Activity发起，MainActivity按请求码4、400处理
        tv_name.setOnClickListener {
            activity?.startActivityForResult<NickNameActivity>(4, "name" to userInfo.nickName, "url" to userInfo.headImg)
        }
        ll_wallet.setOnClickListener { startActivity<WalletActivity>() }
        tv_trip.setOnClickListener { startActivity<MyTripActivity>() }
        tv_coupon.setOnClickListener { startActivity<CouponActivity>() }
        ll_msg.setOnClickListener { startActivity<MsgActivity>() }
        tv_share.setOnClickListener { startActivity<ShareActivity>() }
        tv_promote.setOnClickListener { startActivity<HitchRidePublishActivity>() }
        tv_setting.setOnClickListener { activity?.startActivityForResult<SettingActivity>(400) }
        getData()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made on the wallet, coupon and message
        // screens.
        if (inited) getData()
    }

    fun getData() {
        if (view == null) return
        HttpManager.userInfo(userId).defaultScheduler().subscribe(object : ResultDataSubscriber<UserInfo>(this) {
            override fun isShowToast(): Boolean = false

            override fun onSuccess(msg: String?, data: UserInfo?) {
                dismissDialog()
                // Data is kept only while the view exists, so a late response after the view is
                // destroyed is dropped.
                if (data != null && view != null) {
                    userInfo = data
                    showInfo()
                }
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    private fun showInfo() {
        iv_head.setImageURI(userInfo.headImg)
        tv_name.text = userInfo.nickName
        tv_phone.text = userInfo.phone
        // Two decimals, so a balance of 12.5 shows as "12.50元".
        tv_balance.text = String.format("%.2f元", userInfo.balance)
        // The badge shows only for a positive count; zero hides it.
        if (userInfo.isReadCount > 0) {
            tv_unread.text = userInfo.isReadCount.toString()
            tv_unread.visible()
        } else {
            tv_unread.gone()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result without an Intent is ignored even if it is OK.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK && data != null) {
            // The returned name shows at once, and getData then reloads everything from the
            // server.
            tv_name.text = data.getStringExtra("name")
            getData()
        }
    }
}
