/*
 * Drives a settings screen where each row's click listener either asks for confirmation and then
 * runs an action (logout, cache clearing) or opens another screen with extras. The three network
 * calls share one pattern: they subscribe on the default scheduler, update fields or views in
 * onSuccess, and call dismissDialog on both success and error. getData runs on every resume and
 * fills isRealName, name and idCard, which the real-name row later passes on. checkVersion
 * compares the server version with 2.3 and, when asked to, offers to download the new package
 * through downLoadApk.
 */
package com.syvalia.user.ui.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.CacheCleanUtil
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optString
import cn.sinata.xldutils.visible
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.Apis
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.UserInfo
import com.syvalia.user.ui.H5Activity
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.sinata.download.service.DownloadService
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.activity_setting.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivity

class SettingActivity : TransparentStatusBarActivity() {

    /**
     * These are filled by getData, and until its first success they keep their defaults, so the
     * real-name row then sends false and empty strings.
     */
    private var isRealName = false
    private var servicePhone = ""
    private var name = ""
    private var idCard = ""

    override fun initClick() {

        // 退出登录
        tv_logout.setOnClickListener {
            // Logout happens only after the dialog's OK. It stores -1 under userId, removes the
            // push alias and returns RESULT_OK so the calling screen can react before this one
            // finishes.
            val dialog = TipDialog()
            dialog.arguments = bundleOf("msg" to "确认退出登录？")
            dialog.setCallback(object : TipDialog.OnClickCallback {
                override fun onOk() {
                    SPUtils.instance().put("userId",-1).apply()
                    JPushInterface.deleteAlias(this@SettingActivity,0)
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun onCancel() {

                }
            })
            dialog.show(supportFragmentManager,"logout")
        }

        // 实名认证
        tv_realname.setOnClickListener {

            // Passes whatever getData last loaded, so the real-name screen opens with the status
            // shown on this screen.
            startActivity<RealNameActivity>("isRealName" to isRealName ,"name" to name, "idCard" to idCard)
        }

        // 修改手机号
        tv_modify_phone.setOnClickListener {
            startActivity<ModifyPhoneActivity>()
        }

        // 客服热线
        tv_call.setOnClickListener {
            startActivity<PhoneListActivity>()
        }

        // 常见问题
        tv_problem.setOnClickListener {
            startActivity<H5Activity>("title" to "常见问题","url" to Apis.PROBLEM)
        }

        // 法律条款与平台规则
        tv_rule.setOnClickListener {
            startActivity<H5Activity>("title" to "法律条款与平台规则 ","url" to Apis.LAW)
        }

        // 关于我们
        tv_about.setOnClickListener {
            startActivity<H5Activity>("title" to "关于我们","url" to Apis.ABOUT)
        }

        // 检查版本
        tv_version.setOnClickListener {
            checkVersion(true)
        }

        // 清理缓存
        tv_cash.setOnClickListener {
            val dialog = TipDialog()
            dialog.arguments = bundleOf("msg" to "是否清除应用缓存?")
            dialog.setCallback(object : TipDialog.OnClickCallback {
                override fun onOk() {
                    // The label is then set to a fixed zero size and is not measured again after
                    // clearing.
                    CacheCleanUtil.clearAllCache(this@SettingActivity)
                    tv_cash.text = "0.00K"
                }

                override fun onCancel() {

                }
            })
            dialog.show(supportFragmentManager,"tip")
        }

        // 注销账号
        tv_unregister.setOnClickListener {

        }
    }

    override fun initView() {
        setTitle("设置")
        tv_unregister.gone()
        getPhone()
        tv_cash.text = CacheCleanUtil.getTotalCacheSize(this)
        tv_version.text = "V2.3"
        // This check runs silently and only shows or hides the new-version mark, with no dialog or
        // toast.
        checkVersion(false)
    }

    private fun checkVersion(showUpdate : Boolean) {
        HttpManager.getVersions()
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<JsonObject>(this){
                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        data?.let {
                            // Compared part by part as numbers, so 2.10 is newer than 2.3.
                            val parts = data.optString("versions").split(".").map { it.toIntOrNull() ?: 0 }
                            // Each server part has the matching part of 2.3 subtracted, with
                            // missing local parts counted as 0, and the first non-zero difference
                            // decides. For example, 2.3.1 gives [0,0,1], so it is newer. 2.2.9
                            // gives [0,-1,9], where the first non-zero value is -1, so it is not
                            // newer. 2.3.0 gives only zeros, so it is not newer either.
                            val newer = parts.indices.map { parts[it] - listOf(2, 3).getOrElse(it) { 0 } }.firstOrNull { it != 0 }?.let { it > 0 } ?: false
                            if(newer) { //有新版本
                                new_version.visible()
                                // Only the manual check from the version row asks the user, and
                                // the download starts only after OK.
                                if(showUpdate) {
                                    val dialog = TipDialog()
                                    dialog.arguments = bundleOf("msg" to "检查到新版本，是否立即更新？")
                                    dialog.setCallback(object : TipDialog.OnClickCallback {
                                        override fun onOk() {
                                            myToast("开始更新")
                                            downLoadApk(data.optString("url"))
                                        }

                                        override fun onCancel() {
                                        }
                                    })
                                    dialog.show(supportFragmentManager,"up")
                                }
                            } else {
                                new_version.gone()
                                if(showUpdate)
                                    myToast("当前已经是最新版本了")
                            }
                        }
                        // Runs whether or not data is null, so the loading state ends on every
                        // success just as it does on error.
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

    private fun getPhone() {
        HttpManager.servicePhone()
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        data?.let {
                            // Overwritten only when the call succeeds with data, and otherwise
                            // stays the empty default.
                            servicePhone = data.optString("phone")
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

    override fun onResume() {
        super.onResume()
        // Refetching on each resume, rather than once, keeps the status label and the real-name
        // extras current after the user returns from another screen, such as after completing
        // verification.
        getData()
    }

    private fun getData() {
        HttpManager.userInfo(userid)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<UserInfo>(this) {
                    override fun onSuccess(msg: String?, data: UserInfo?) {
                        data?.let {
                            // Only the value 1 counts as verified, and any other value gives false
                            // and the unverified label.
                            isRealName = data.isAuthenticationRide == 1
                            tv_realname.text = if(data.isAuthenticationRide == 1) "已认证" else "未认证"
                            name = it.realName
                            idCard = it.identity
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

    override fun setContentView(): Int {
        return R.layout.activity_setting
    }

    fun downLoadApk(url: String) {
        // RxPermissions emits one Boolean for the whole request, true only when both storage
        // permissions are granted. In that case the download service starts with the url and the
        // type extra, and otherwise a toast asks the user to grant access in settings.
        RxPermissions(this)
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(Consumer<Boolean> { granted ->
                    if (granted) {
                        val downIntent = Intent(this, DownloadService::class.java)
                        downIntent.putExtra("url", url)
                        downIntent.putExtra("type", 3)
                        startService(downIntent)
                    } else {
                        myToast("缺少文件读写权限，请在设置中添加")
                    }
                })
    }

}
