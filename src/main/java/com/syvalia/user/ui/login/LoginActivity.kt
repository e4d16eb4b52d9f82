/*
 * Runs a phone-number login screen: the user requests an SMS code, types it, agrees to the terms
 * and taps the action button, which verifies the code and then logs in. The two text watchers and
 * the countdown timer share the timerEnd flag to decide when the get-code and action buttons are
 * enabled. A successful login copies the response into SyvaliaApp fields and SPUtils, then opens
 * either InviteCodeActivity or MainActivity. onActivityResult finishes the invite branch by either
 * entering MainActivity or clearing the stored login.
 */
package com.syvalia.user.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.animation.AnimationUtils

import cn.jpush.android.api.JPushInterface
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.StatusBarUtil
import cn.sinata.xldutils.utils.isValidPhone
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.visible

import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.Apis
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.LoginData
import com.syvalia.user.ui.H5Activity
import com.syvalia.user.ui.MainActivity

import kotlinx.android.synthetic.main.activity_login.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class LoginActivity : BaseActivity() {

    /**
     * Set true when a login attempt starts and reset only by the error handlers of verify or
     * login; while true, further taps on tv_action do nothing.
     */
    var isHandleApi = false

    /**
     * Loaded on first use, started on iv_load when a login attempt begins and cancelled when
     * either request fails.
     */
    private val animation by lazy { AnimationUtils.loadAnimation(this, R.anim.rotate) }

    /**
     * Holds the response iskai value (0 when absent); comparing it with 2 builds the boolean extra
     * passed to MainActivity here and in onActivityResult.
     */
    var isKai = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        StatusBarUtil.initStatus(window)
        initView()
    }

    private fun initView() {
        // The get-code button needs exactly 11 characters and no running countdown; the action
        // button needs 11 phone characters and 6 code characters. Typing the 11th digit during a
        // countdown leaves get-code disabled.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                tv_get_code.isEnabled = timerEnd && s != null && s.length == 11
                tv_action.isEnabled = s != null && s.length == 11 && et_code.text.length == 6
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Repeats the action-button rule so editing either field updates it.
        et_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                tv_action.isEnabled = s != null && s.length == 6 && et_phone.text.length == 11
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // The watchers check only length, so the phone format is checked here. The button is
        // disabled and timerEnd cleared before the timer starts, so the phone watcher cannot
        // re-enable it mid-countdown; the countdown runs whatever the request's outcome.
        tv_get_code.setOnClickListener {
            if (et_phone.text.toString().isValidPhone()) {
                tv_get_code.isEnabled = false
                timerEnd = false
                timer.start()
                sendMsg()
            } else {
                myToast("请输入正确的手机号码")
            }
        }
        // Checks run in order: agreement checkbox, phone format, a non-empty SyvaliaApp.cityCode
        // (which the login call sends), then the in-flight guard.
        tv_action.setOnClickListener {
            if (!cb_rule.isChecked) {
                myToast("请仔细阅读并同意用户协议和隐私政策")
                return@setOnClickListener
            }
            val phone = et_phone.text.toString()
            if (!phone.isValidPhone()) {
                myToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            if (SyvaliaApp.cityCode.isEmpty()) {
                myToast("没有定位权限，请在设置中打开定位权限并重启应用")
                return@setOnClickListener
            }
            if (!isHandleApi) {
                iv_load.visible()
                iv_load.startAnimation(animation)
                isHandleApi = true
                verifyCode(phone, 1, et_code.text.toString())
            }
        }
        tv_rule.setOnClickListener {
            startActivity<H5Activity>("title" to "用户协议和隐私政策", "url" to Apis.RULE)
        }
    }

    /**
     * True when no countdown is running; the phone watcher reads it, the get-code click clears it
     * and onFinish sets it again.
     */
    var timerEnd = true

    /**
     * Created once on first use and reused: 60 seconds in 1-second ticks.
     */
    private val timer by lazy {
        object : CountDownTimer(60 * 1000L, 1000) {
            override fun onFinish() {
                tv_get_code.text = "获取验证码"
                // Re-enabled only if the phone field still holds 11 characters.
                tv_get_code.isEnabled = et_phone.text.length == 11
                timerEnd = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // millisUntilFinished of 59400 shows 59 because of integer division.
                tv_get_code.text = "已发送${millisUntilFinished / 1000}s"
            }

        }
    }

    private fun sendMsg() {
        // Requests a code with type 1; the response arrives through defaultScheduler, a success
        // shows a toast and failures are handled by the superclass before the dialog is dismissed.
        HttpManager.sendSms(et_phone.text.toString(), 1)
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<String>(this) {
                override fun onSuccess(msg: String?, data: String?) {
                    myToast("发送成功")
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

    // Checks the SMS code, then logs in and stores the returned user settings.
    private fun verifyCode(
        phone: String,
        type: Int,
        code: String
    ) {
        // The login request is only made from this request's success callback, so a rejected code
        // never reaches login.
        HttpManager.verifyCode(phone, type, code)
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<String>(this) {
                override fun onSuccess(msg: String?, data: String?) {
                    Log.e("mmp", "验证通过")
                    HttpManager.login(phone, SyvaliaApp.cityCode)
                        .defaultScheduler()
                        .subscribe(object : ResultDataSubscriber<LoginData>(this@LoginActivity) {
                            override fun onSuccess(msg: String?, data: LoginData?) {
                                // The push alias is the userId as text, or "-1" when the response
                                // or its userId is missing.
                                JPushInterface.setAlias(this@LoginActivity, 0, (data?.userId ?: -1).toString())
                                SPUtils.instance().put("userId", data?.userId ?: -1)
                                    .put("userPhone", phone).apply()
                                // Each module value is written to both its plain and its Local
                                // field, falling back to 2 when the response or field is null;
                                // sort falls back to "1,2,3,4,5,6".
                                SyvaliaApp.isKai = data?.iskai == 2
                                SyvaliaApp.cxModule = data?.cxModule ?: 2
                                SyvaliaApp.ssModule = data?.ssModule ?: 2
                                SyvaliaApp.texModule = data?.texModule ?: 2
                                SyvaliaApp.dzModule = data?.dzModule ?: 2
                                SyvaliaApp.wycModule = data?.wycModule ?: 2
                                SyvaliaApp.sfcModule = data?.sfcModule ?: 2
                                SyvaliaApp.cxModuleLocal = data?.cxModule ?: 2
                                SyvaliaApp.ssModuleLocal = data?.ssModule ?: 2
                                SyvaliaApp.texModuleLocal = data?.texModule ?: 2
                                SyvaliaApp.dzModuleLocal = data?.dzModule ?: 2
                                SyvaliaApp.wycModuleLocal = data?.wycModule ?: 2
                                SyvaliaApp.sfcModuleLocal = data?.sfcModule ?: 2
                                SyvaliaApp.cityId = data?.cityId ?: 0
                                SyvaliaApp.sort = data?.sort ?: "1,2,3,4,5,6"
                                SyvaliaApp.sortLocal = data?.sort ?: "1,2,3,4,5,6"
                                SyvaliaApp.dai = data?.isGenerationCalling ?: 1
                                SyvaliaApp.needAuth = data?.isAuthentication ?: 1
                                isKai = data?.iskai ?: 0
                                // An isInvite of 1 opens InviteCodeActivity with request code 1,
                                // and onActivityResult continues from there; any other value goes
                                // straight to MainActivity and closes this screen.
                                if (data?.isInvite == 1) {
                                    startActivityForResult<InviteCodeActivity>(1)
                                } else {
                                    startActivity<MainActivity>("isKai" to (isKai == 2))
                                    finish()
                                }
                                dismissDialog()
                            }

                            override fun isShowToast(): Boolean {
                                return true
                            }

                            // Hides the spinner, cancels the animation and clears isHandleApi so
                            // the user can try again.
                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                iv_load.gone()
                                animation.cancel()
                                isHandleApi = false
                                dismissDialog()
                            }
                        })
                    dismissDialog()
                }

                override fun isShowToast(): Boolean {
                    return true
                }

                // Same reset as the login failure handler, for a rejected or failed code check.
                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    iv_load.gone()
                    animation.cancel()
                    isHandleApi = false
                    dismissDialog()
                }
            })

    }

    /**
     * requestCode is not checked. RESULT_OK enters MainActivity; RESULT_CANCELED sets the stored
     * userId back to -1 and deletes the push alias, undoing the login, before closing. Any other
     * result code leaves this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            startActivity<MainActivity>("isKai" to (isKai == 2))
            finish()
        } else if (resultCode == RESULT_CANCELED) {
            SPUtils.instance().put("userId", -1).apply()
            JPushInterface.deleteAlias(this, 0)
            finish()
        }

    }


    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown so onTick and onFinish do not touch views after the activity is
        // destroyed; if the timer was never used, this access creates it first.
        timer.cancel()
    }
}
