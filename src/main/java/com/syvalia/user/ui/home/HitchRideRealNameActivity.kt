/*
 * Collects a real name and ID card number, checks them on the device, then submits them with the
 * current userid through HttpManager.certification. The layout and title come from setContentView
 * and initView, and initClick wires the action button. If the response has auditState 1, the
 * activity returns RESULT_OK to its caller and finishes. Any other state, or an empty payload,
 * shows a failure toast and leaves the form open for another try.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.isValidIdCard
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optInt
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_hitch_ride_realname.*

class HitchRideRealNameActivity :TransparentStatusBarActivity() {

    override fun setContentView(): Int =R.layout.activity_hitch_ride_realname


    override fun initView() {
        setTitle("实名认证")
    }

    override fun initClick() {
        tv_action.setOnClickListener{
            val name=et_name.text.toString()
            if (name.isEmpty()){
                myToast("请输入真实姓名")
                return@setOnClickListener
            }
            val idCard=et_id_card.text.toString()
            // The name only has to be non-empty, while isValidIdCard decides whether the ID format
            // is acceptable; either failure returns before any request is sent.
            if (!idCard.isValidIdCard()){
                myToast("请输入正确的身份证号")
                return@setOnClickListener
            }
            HttpManager.certification(userid,name,idCard).defaultScheduler()
                .subscribe(object :ResultDataSubscriber<JsonObject>(this){
                    override fun isShowToast(): Boolean =true

                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        data?.let {
                            // A missing auditState defaults to 0, so it counts as a failure.
                            val auditState = it.optInt("auditState", 0)
                            if (auditState==1){
                                myToast("实名认证成功")
                                setResult(Activity.RESULT_OK)
                                finish()
                            }else{
                                myToast("认证失败，请重新填写")
                            }
                        }?:let {
                            myToast("认证失败，请重新填写")
                        }
                        // This runs after every success branch, including the null-data branch.
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        // The superclass handling runs first, and then the dialog is dismissed.
                        super.onError(code, msg)
                        dismissDialog()
                    }
                })
        }
    }

}
