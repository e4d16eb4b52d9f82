/*
 * Handles the invite-code check made before submission. A data value of 1 means the code exists,
 * and only then is the driver audit sent, built from the form and the activity's brand and image
 * fields, with DriverAuditSubscriber handling its result. Any other value, including null, only
 * shows a toast.
 */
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
    private val form: DriverAuthForm,
    private val code: String
) : ResultDataSubscriber<Int>(helper) {

    override fun onSuccess(msg: String?, data: Int?) {
        //没有该邀请码
        if(data == null || data != 1){
            form.listener.activity.myToast("邀请码不存在，请重新填写")
        }
        else{
            // A driverId of 0 is sent as null, so a driver with no stored id is submitted without
            // one.
            HttpManager.driverAudit(
                if(form.listener.activity.driverId == 0) null else form.listener.activity.driverId, form.listener.activity.userid,
                form.listener.activity.tv_brand.text.toString(), form.listener.activity.brandId,
                    form.carNum, code, form.license,
                    form.listener.activity.licenseImg, form.force,
                    form.listener.activity.forceImg, form.business,
                    form.listener.activity.businessImg, form.response,
                    form.listener.activity.responseImg, form.year,
                    form.listener.activity.yearCheckImg)

                .defaultScheduler()
                .subscribe(DriverAuditSubscriber(form.listener.activity, true, form.listener.activity, form))

        }
        // Runs in both branches, even while the audit request is still pending;
        // DriverAuditSubscriber dismisses the dialog again when that request ends.
        activity.dismissDialog()
    }

    override fun isShowToast(): Boolean = showToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
        activity.dismissDialog()
    }
}
