/*
 * Runs a two-step phone number change, with the same activity launched once per step via the
 * "step" intent extra. In step 1 the user gets an SMS code for a number, which
 * HttpManager.verifyCode checks, and the screen then starts a fresh copy of itself with step 2. In
 * step 2 the code is sent to the new number, and HttpManager.updatePhone binds it. On success the
 * number is saved in SPUtils and SettingActivity opens. Each button is disabled while its request
 * runs and re-enabled on failure, and a shared countdown timer throttles repeat code requests.
 */
package com.syvalia.user.ui.mine

import android.os.CountDownTimer
import android.util.Log

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.isValidPhone
import cn.sinata.xldutils.utils.myToast

import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity

import kotlinx.android.synthetic.main.activity_modify.*

import org.jetbrains.anko.startActivity

class ModifyPhoneActivity : TransparentStatusBarActivity() {
    /**
     * Counts down 60 seconds in 1-second ticks and is only created on first use; on finish it
     * restores the code button.
     */
    private val timer by lazy {
        object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                tv_get_code.text = "获取验证码"
                tv_get_code.isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division gives whole seconds, e.g. 45300 ms remaining shows 45.
                tv_get_code.text = "已发送${millisUntilFinished.div(1000)}s"
            }
        }
    }

    // 1: verify the current phone number, 2: bind the new phone number
    private val step by lazy {
        // A launch without the extra defaults to 1, so it is treated as the verification step.
        intent.getIntExtra("step", 1)
    }


    override fun initView() {
        setTitle("修改手机号")
        // Both steps share one layout; step 2 only relabels the title, hint and action button.
        if (step == 2) {
            tv_title.text = "新手机号"
            et_phone.hint = "输入新手机号"
            tv_action.text = "确认"
        }
    }

    override fun setContentView(): Int = R.layout.activity_modify

    override fun initClick() {
        tv_get_code.setOnClickListener {
            if (!et_phone.text.toString().isValidPhone()) {
                myToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            // Disabled before the request so repeated taps cannot send several SMS; it is
            // re-enabled by sendMsg's onError or by the timer's onFinish.
            tv_get_code.isEnabled = false
            sendMsg()
        }

        tv_action.setOnClickListener {

            if (!et_phone.text.toString().isValidPhone()) {
                myToast("请输入正确的手机号码")
                return@setOnClickListener
            }

            val code = et_code.text.toString()
            // Only a minimum length is checked, so codes longer than 6 characters still go to the
            // server.
            if (code.length < 6) {
                myToast("请输入6位数验证码")
                return@setOnClickListener
            }
            // Re-enabled in each step's onError and on step 1 success; after step 2 succeeds it
            // stays disabled.
            tv_action.isEnabled = false
            if (step == 1) {
                val phone = et_phone.text.toString()
                HttpManager.verifyCode(phone, 3, code)
                        .defaultScheduler()
                        .subscribe(object : ResultDataSubscriber<String>(this@ModifyPhoneActivity) {
                            override fun isShowToast(): Boolean {
                                return true
                            }

                            override fun onSuccess(msg: String?, data: String?) {
                                Log.e("mmp", "验证通过")
                                tv_action.isEnabled = true
                                // This step 1 screen is not finished, so it stays on the back
                                // stack beneath step 2.
                                startActivity<ModifyPhoneActivity>("step" to 2)
                                dismissDialog()
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                tv_action.isEnabled = true
                                dismissDialog()
                            }
                        })
            } else {
                val phone = et_phone.text.toString()
                HttpManager.updatePhone(userid, 3, phone,code)
                        .defaultScheduler()
                        .subscribe(object : ResultDataSubscriber<JsonObject>(this@ModifyPhoneActivity) {
                            override fun isShowToast(): Boolean {
                                return true
                            }

                            override fun onSuccess(msg: String?, data: JsonObject?) {
                                // The local copy of the phone is updated only after the server
                                // accepts the change.
                                SPUtils.instance().put("userPhone", phone).apply()
                                startActivity<SettingActivity>()
                                dismissDialog()
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                tv_action.isEnabled = true
                                dismissDialog()
                            }
                        })
            }
        }
    }

    private fun sendMsg() {
        // The user id is sent only for the step 1 request; step 2 passes null.
        HttpManager.sendSms(et_phone.text.toString(), 3,if (step == 2)null else userid)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<String>(this) {
                    override fun isShowToast(): Boolean {
                        return true
                    }

                    override fun onSuccess(msg: String?, data: String?) {
                        myToast("发送成功")
                        // The countdown starts only after the server confirms sending, keeping the
                        // button disabled for the full 60 seconds.
                        timer.start()
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        tv_get_code.isEnabled = true
                        dismissDialog()
                    }
                })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks from writing to views after destruction; if the timer was
        // never used, this access creates it, and cancelling an unstarted timer does nothing.
        timer.cancel()
    }
}
