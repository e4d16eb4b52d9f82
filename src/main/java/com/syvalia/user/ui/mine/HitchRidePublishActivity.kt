/*
 * Shows the user's hitch-ride promoter status and lets them apply or share an invite link.
 * initView hides the invite-list button, then starts getData and getLink; getData switches the
 * screen among promoter, under-review and apply states. Applying, and every share the share
 * listener reports as successful, call getData again, so the layout follows the server's state.
 * The share dialog reads the link field that getLink fills, so sharing does nothing until that
 * request succeeds.
 */
package com.syvalia.user.ui.mine

import android.support.constraint.ConstraintLayout
import android.widget.LinearLayout
import android.widget.TextView

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optString
import cn.sinata.xldutils.utils.hidePhone

import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.dialog.ShareDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.UserInfo
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.share.utils.ShareUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

import org.jetbrains.anko.startActivity

class HitchRidePublishActivity : TransparentStatusBarActivity(), UMShareListener {

    override fun setContentView(): Int {
        return R.layout.activity_publish
    }

    override fun onCancel(platform: SHARE_MEDIA?) {

    }

    /**
     * Called by the share library when a share completes; user info is reloaded in case the share
     * changed server-side data such as earnings.
     */
    override fun onResult(platform: SHARE_MEDIA?) {
        myToast("分享成功")
        getData()
    }

    override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {

    }

    override fun onStart(platform: SHARE_MEDIA?) {

    }

    override fun initClick() {
        findViewById<TextView>(R.id.tv_action).setOnClickListener {
            showDialog()
            // Submits the application with type 2, the same value passed to MyInviteActivity's
            // "type" extra; the dialog is dismissed on both success and error so it never stays
            // open.
            HttpManager.tobeVip(userid, 2).defaultScheduler().subscribe(object : ResultDataSubscriber<String>(this) {
                override fun onSuccess(msg: String?, data: String?) {
                    // Reloading user info lets the server decide whether the screen moves to the
                    // review or promoter state.
                    getData()
                    dismissDialog()
                }

                override fun isShowToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }
            })
        }
        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            shareDialog.show(supportFragmentManager, "share")
        }
    }

    override fun initView() {
        setTitle("顺风车司机推广大使")
        findViewById<ConstraintLayout>(R.id.root).setBackgroundResource(R.mipmap.bg_me_promote)
        titleBar.addRightButton("邀请列表") {
            this.startActivity<MyInviteActivity>("type" to 2)
        }
        // Hidden until getData finds the user is a promoter (isPromotionRide == 2).
        titleBar.getRightButton(0).gone()
        getData()
        getLink()
    }

    fun getData() {
        HttpManager.userInfo(userid).defaultScheduler().subscribe(object : ResultDataSubscriber<UserInfo>(this) {
            override fun onSuccess(msg: String?, data: UserInfo?) {
                // The promoter check comes first, so a promoter is never shown the review panel
                // even if applyStateRide is also 1.
                data.let {
                    if (null != it) run {
                        // Already a promoter: show invite code and earnings
                        if (it.isPromotionRide == 2) {
                            titleBar.getRightButton(0).visible()
                            findViewById<TextView>(R.id.tv_action).gone()
                            findViewById<LinearLayout>(R.id.ll_review).gone()
                            findViewById<ConstraintLayout>(R.id.ll_share).visible()
                            findViewById<TextView>(R.id.tv_code).text = it.inviteCodeRide
                            // Two decimals are always shown, e.g. inviteMoneyRide 12.5 becomes "已赚
                            // ¥12.50".
                            findViewById<TextView>(R.id.tv_income).text =
                                String.format("已赚 ¥%.2f", it.inviteMoneyRide)
                        } else if (it.applyStateRide == 1) {
                            // Application under review
                            findViewById<TextView>(R.id.tv_action).gone()
                            findViewById<LinearLayout>(R.id.ll_review).visible()
                            findViewById<TextView>(R.id.tv_phone).text = it.phone.hidePhone()
                        } else {
                            // Fallback when the user is neither a promoter nor under review: only
                            // the apply button is shown.
                            findViewById<LinearLayout>(R.id.ll_review).gone()
                            findViewById<TextView>(R.id.tv_action).visible()
                        }
                    }
                }
                dismissDialog()
            }

            override fun isShowToast(): Boolean {
                return true
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    private fun getLink() {
        // Type 3 selects which share link the server returns; the result only fills link and
        // changes no view.
        HttpManager.shareLink(userid, 3).defaultScheduler().subscribe(object : ResultDataSubscriber<JsonObject>(this) {
            override fun onSuccess(msg: String?, data: JsonObject?) {
                data.let {
                    if (null != it)
                        // If the response has no "url", link is filled from optString's result for
                        // a missing key.
                        link = it.optString("url")
                }
                dismissDialog()
            }

            override fun isShowToast(): Boolean {
                return true
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    /**
     * Lazy, so the dialog and its callback are built on the first share tap, not when the activity
     * starts.
     */
    private val shareDialog: ShareDialog by lazy {
        ShareDialog().apply {
            setCallbak(object : ShareDialog.Callbak {
                override fun onOk(way: String) {
                    // Skips sharing while link is still empty, e.g. when the user taps before
                    // getLink returns; "微信" selects WEIXIN and any other choice selects
                    // WEIXIN_CIRCLE.
                    if (link.isNotEmpty()) ShareUtils.share(
                        this@HitchRidePublishActivity,
                        if (way == "微信") SHARE_MEDIA.WEIXIN else SHARE_MEDIA.WEIXIN_CIRCLE,
                        getString(R.string.share_content_hitch),
                        "示例出行",
                        link,
                        this@HitchRidePublishActivity
                    )
                }

            })
        }

    }

    /**
     * Empty until getLink succeeds; read by the share dialog each time a share option is chosen.
     */
    var link = ""
}
