/*
 * Shows the user's promotion status and lets them apply for it or share an invite link. On start,
 * initView calls getData and getLink. getData fetches the user's info and switches between the
 * apply button, the under-review panel and the promoter panel. getLink stores the share URL in
 * link. Applying posts tobeVip and then reruns getData so the panels show the new state. Sharing
 * opens a lazily built ShareDialog whose callback shares link through ShareUtils with this
 * activity as the listener, and a successful share also reruns getData.
 */
package com.syvalia.user.ui.mine

import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.visible
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.utils.hidePhone
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optString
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

class PublishActivity : TransparentStatusBarActivity(), UMShareListener {
    /**
     * Only a completed share refreshes the status. The cancel, error and start callbacks are
     * empty, so those outcomes change nothing on screen.
     */
    override fun onResult(platform: SHARE_MEDIA?) {
        myToast("分享成功")
        getData()
    }

    override fun onCancel(platform: SHARE_MEDIA?) {
    }

    override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
    }

    override fun onStart(platform: SHARE_MEDIA?) {
    }

    override fun setContentView(): Int = R.layout.activity_publish
    override fun initClick() {

        // The progress dialog is shown before the request, and both the success and error paths
        // dismiss it.
        findViewById<TextView>(R.id.tv_action).setOnClickListener {
            showDialog()
            HttpManager.tobeVip(userid, 1)
                    .defaultScheduler()
                    .subscribe(object : ResultDataSubscriber<String>(this) {
                        override fun onSuccess(msg: String?, data: String?) {
                            getData()
                            dismissDialog()
                        }

                        override fun isShowToast(): Boolean = true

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

    /**
     * Built on first tap and reused afterwards, so the same dialog and callback are shown each
     * time.
     */
    private val shareDialog: ShareDialog by lazy {
        ShareDialog().apply {
            setCallbak(object : ShareDialog.Callbak {
                override fun onOk(way: String) {
                    // Share only once the link has been loaded
                    if (link.isNotEmpty())
                        // Any way other than the exact string compared here falls back to
                        // SHARE_MEDIA.WEIXIN_CIRCLE. The URL shared is whatever getLink last
                        // stored.
                        ShareUtils.share(this@PublishActivity, if (way == "微信") SHARE_MEDIA.WEIXIN else SHARE_MEDIA.WEIXIN_CIRCLE, getString(R.string.share_content), "全客通", link, this@PublishActivity)
                }
            })
        }
    }
    /**
     * Stays empty until getLink succeeds with a url field. While it is empty, confirming the share
     * dialog does nothing.
     */
    var link: String = ""
    override fun initView() {
        setTitle("推广大使")
        titleBar.addRightButton("邀请列表", 0, View.OnClickListener {
            startActivity<MyInviteActivity>()
        })
        // The invite-list button stays hidden until getData finds isPromotion == 2.
        titleBar.getRightButton(0).gone()
        // The two requests run independently, so the link may arrive before or after the panels
        // are filled.
        getData()
        getLink()
    }

    fun getData() {
        HttpManager.userInfo(userid)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<UserInfo>(this) {
                    override fun onSuccess(msg: String?, data: UserInfo?) {
                        // A null data leaves every view as it was but still dismisses the dialog.
                        data?.let {
                            // 2: already a promoter; applyState 1: application under review
                            if (it.isPromotion == 2) {
                                titleBar.getRightButton(0).visible()
                                findViewById<TextView>(R.id.tv_action).gone()
                                findViewById<LinearLayout>(R.id.ll_review).gone()
                                findViewById<ConstraintLayout>(R.id.ll_share).visible()
                                findViewById<TextView>(R.id.tv_code).text = it.inviteCode
                                // Formats to two decimals: for example, an inviteMoney of 12.5
                                // shows as 12.50 after the prefix.
                                findViewById<TextView>(R.id.tv_income).text = "已赚 ¥" + String.format("%.2f", it.inviteMoney)

                            } else if (it.applyState == 1) {
                                findViewById<TextView>(R.id.tv_action).gone()
                                findViewById<LinearLayout>(R.id.ll_review).visible()
                                findViewById<TextView>(R.id.tv_phone).text = hidePhone(it.phone)
                            } else {
                                // Any other state falls back to the apply button. The promoter
                                // panel and the invite-list button are not hidden in this branch.
                                findViewById<LinearLayout>(R.id.ll_review).gone()
                                findViewById<TextView>(R.id.tv_action).visible()
                            }


                        }
                        dismissDialog()
                    }

                    override fun isShowToast(): Boolean = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }

                })
    }

    private fun getLink() {
        HttpManager.shareLink(userid, 2)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        data?.let {
                            // Overwritten on each success. A null data keeps the previous value.
                            link = it.optString("url")
                        }
                        dismissDialog()
                    }

                    override fun isShowToast(): Boolean = true

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }

                })
    }
}
