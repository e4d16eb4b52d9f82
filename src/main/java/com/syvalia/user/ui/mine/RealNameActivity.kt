/*
 * Lets the user submit a name and ID card number for real-name verification, or shows an already
 * verified identity read-only. initView reads the isRealName, name and idCard extras from the
 * launching intent. If the user is verified, it hides the submit button, disables both fields and
 * shows the ID number masked by hideIdCard. initClick validates the inputs locally before calling
 * HttpManager.certification, and only an auditState of 1 in the response locks the form the same
 * way.
 */
package com.syvalia.user.ui.mine

import android.widget.EditText
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.hideIdCard
import cn.sinata.xldutils.utils.isValidIdCard
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.optInt
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity

class RealNameActivity : TransparentStatusBarActivity() {
    override fun setContentView(): Int = R.layout.activity_realname

    override fun initView() {
        setTitle("实名认证")
        // Defaults to false, so a launch without the extra leaves the form editable.
        if (intent.getBooleanExtra("isRealName", false)) {
            findViewById<TextView>(R.id.tv_action).gone()
            findViewById<TextView>(R.id.tv_state).text = "已认证"
            findViewById<EditText>(R.id.et_name).isEnabled = false
            findViewById<EditText>(R.id.et_name).setText(intent.getStringExtra("name"))
            findViewById<EditText>(R.id.et_id_card).isEnabled = false
            findViewById<EditText>(R.id.et_id_card).setText(hideIdCard(intent.getStringExtra("idCard")))
        }
    }

    override fun initClick() {

        findViewById<TextView>(R.id.tv_action).setOnClickListener {
            val name = findViewById<EditText>(R.id.et_name).text.toString()
            // Only an empty name is rejected here, so whitespace-only text is still sent.
            if (name.isEmpty()) {
                myToast("请输入真实姓名")
                return@setOnClickListener
            }
            val idcard = findViewById<EditText>(R.id.et_id_card).text.toString()
            if (!idcard.isValidIdCard()) {
                myToast("请输入正确的身份证号")
                return@setOnClickListener
            }
            // Sends the unmasked number. Masking is applied to the field only after a confirmed
            // success.
            HttpManager.certification(userid, name, idcard)
                    .defaultScheduler()
                    .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                        override fun onSuccess(msg: String?, data: JsonObject?) {
                            // optInt defaults to 0 here, so a null body, a missing auditState or
                            // any value other than 1 counts as failure and the form stays
                            // editable.
                            if (data != null && data.optInt("auditState", 0) == 1) {
                                myToast("实名认证成功")
                                findViewById<TextView>(R.id.tv_action).gone()
                                findViewById<TextView>(R.id.tv_state).text = "已认证"
                                findViewById<EditText>(R.id.et_name).isEnabled = false
                                findViewById<EditText>(R.id.et_id_card).isEnabled = false
                                // Masks the number already typed into the field. The name field
                                // keeps its plain text.
                                findViewById<EditText>(R.id.et_id_card).setText(hideIdCard(findViewById<EditText>(R.id.et_id_card).text.toString()))
                            } else {
                                myToast("认证失败，请重新填写")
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
}
