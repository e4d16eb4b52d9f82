/*
 * Loads a share link when the screen opens, lets the user share it to WeChat or WeChat Moments
 * through a bottom dialog, and claims a share coupon afterwards. The `link` field connects the two
 * requests: `getLink` fills it, and the share dialog's callback reads it. When the share SDK
 * reports a result, `getCoupon` asks the server for a reward. If the server grants one, a tip
 * dialog appears that can open the coupon list.
 */
package com.syvalia.user.ui.mine

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optDouble
import cn.sinata.xldutils.utils.optInt
import cn.sinata.xldutils.utils.optString
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.dialog.ShareDialog
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.share.utils.ShareUtils
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.acitvity_share.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity

class ShareActivity : TransparentStatusBarActivity(), UMShareListener {
    /**
     * The share SDK calls this when a share finishes, and every reported result requests a coupon
     * whichever platform was chosen.
     */
    override fun onResult(platform: SHARE_MEDIA?) {
        getCoupon()
    }

    private fun getCoupon() {
        HttpManager.getShareCoupon(userid).defaultScheduler().subscribe(object :
            ResultDataSubscriber<JsonObject>(this) {
            override fun onSuccess(msg: String?, data: JsonObject?) {
                // Null data or missing keys become 0, so no dialog appears; couponNumber 1 with
                // couponMoney 5.0 shows the amount, while 3 shows only the count.
                val couponNumber = data?.optInt("couponNumber", 0) ?: 0
                val couponMoney = data?.optDouble("couponMoney",0.0) ?: 0.0
                if (couponNumber>0){
                    val d = TipDialog()
                    d.arguments = bundleOf("ok" to "确定","cancel" to "立即查看",
                        "msg" to if (couponNumber==1){
                            "恭喜您获得一张价值${couponMoney}元的\n优惠券"
                        }else{
                            "恭喜您获得${couponNumber}张优惠券"
                        })
                    // The ok button just closes the dialog, and the cancel button is the one that
                    // opens the coupon list.
                    d.callback = object :TipDialog.OnClickCallback{
                        override fun onOk() {
                        }

                        override fun onCancel() {
                            startActivity<CouponActivity>()
                        }

                    }
                    d.show(supportFragmentManager,"new")
                }
                // Runs whether or not a coupon was granted, so the loading dialog always closes
                // after a reply.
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

    override fun onCancel(platform: SHARE_MEDIA?) {
    }

    override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
    }

    override fun onStart(platform: SHARE_MEDIA?) {
    }

    /**
     * Created on the first tap and then reused, so the same dialog instance is shown each time.
     */
    private val shareDialog: ShareDialog by lazy {
        ShareDialog().apply {
            setCallbak(object : ShareDialog.Callbak {
                override fun onOk(way: String) {
                    // Until `getLink` succeeds the link is empty, and choosing a platform then
                    // does nothing.
                    if (link.isNotEmpty()) {
                        // Any label other than exactly "微信" falls through to WeChat Moments.
                        ShareUtils.share(
                            this@ShareActivity,
                            if (way == "微信") SHARE_MEDIA.WEIXIN else SHARE_MEDIA.WEIXIN_CIRCLE,
                            getString(R.string.share_content),
                            "全客通",
                            link,
                            this@ShareActivity
                        )
                    }
                }

            })
        }
    }

    override fun setContentView()=R.layout.acitvity_share

    override fun initClick() {
        tv_action.setOnClickListener {
            shareDialog.show(supportFragmentManager, "share")
        }
        tv_be_vip.setOnClickListener {
            startActivity<PublishActivity>()
        }
    }

    /**
     * Starts empty and is only written by `getLink`; the share callback reads it at the time of
     * sharing.
     */
    var link = ""

    override fun initView() {
        setTitle("分享")
        getLink()
    }

    private fun getLink() {
        HttpManager.shareLink(userid, 1).defaultScheduler()
            .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                override fun onSuccess(msg: String?, data: JsonObject?) {
                    // A null payload leaves the link empty, so sharing stays inert.
                    if (data != null) {
                        link = data.optString("url")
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

}
