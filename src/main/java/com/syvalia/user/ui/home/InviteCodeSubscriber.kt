package com.syvalia.user.ui.home

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.network.HttpManager
import kotlinx.android.synthetic.main.activity_driver_auth.*

class InviteCodeSubscriber(
    private val activity: BaseActivity,
    private val showToast: Boolean,
    helper: RequestHelper,
    private val callback: InviteCodeCallback,
    private val code: String
) : ResultDataSubscriber<Int>(helper) {

    override fun onSuccess(msg: String?, data: Int?) {
        //没有该邀请码
        if(data == null || data != 1){
            callback.listener.activity.myToast("邀请码不存在，请重新填写")
        }
        else{
            // A stored driver id of 0 is sent as null. The audit result is handled by its own
            // subscriber, which closes the screen on success.
            HttpManager.driverAudit(
                if(callback.listener.activity.driverId == 0) null else callback.listener.activity.driverId, callback.listener.activity.userid,
                callback.listener.activity.tv_brand.text.toString(), callback.listener.activity.brandId,
                    callback.carNum, code, callback.license,
                    callback.listener.activity.licenseImg, callback.force,
                    callback.listener.activity.forceImg, callback.business,
                    callback.listener.activity.businessImg, callback.response,
                    callback.listener.activity.responseImg, callback.year,
                    callback.listener.activity.yearCheckImg)

                .defaultScheduler()
                .subscribe(DriverAuditSubscriber(callback.listener.activity, true, callback.listener.activity, callback))

        }
        // This runs on both branches, right after the audit request starts rather than when it
        // completes. DriverAuditSubscriber dismisses again once that request finishes.
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
