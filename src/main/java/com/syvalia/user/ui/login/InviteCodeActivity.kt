/*
 * Screen where a user either submits an invite code or skips it; both paths end by showing the
 * rule dialog, and that dialog's onOk or onCancel sets RESULT_OK or RESULT_CANCELED and closes the
 * screen. The submit button is enabled only when the field holds exactly six characters. The
 * server call sends the code together with userid, and the success and error handlers both call
 * dismissDialog.
 */
package com.syvalia.user.ui.login

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.R
import com.syvalia.user.dialog.UserRuleDialog
import com.syvalia.user.network.Apis
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_invite_code.*
import org.jetbrains.anko.bundleOf

class InviteCodeActivity : TransparentStatusBarActivity() {
    override fun initClick() {
        tv_action.setOnClickListener {
            val code = et_code.text.toString()
            // Blocks an empty code from reaching the server and shows a toast instead.
            if (code.isEmpty()) {
                myToast("请填写邀请码")
                return@setOnClickListener
            }
            // Only success or failure matters here; the returned String data is never read.
            HttpManager.addInviter(code, userid).defaultScheduler().subscribe(object : ResultDataSubscriber<String>(this) {
                override fun onSuccess(msg: String?, data: String?) {
                    myToast("提交成功")
                    // The rule dialog appears only after the server accepts the code, so the
                    // caller learns the user's choice from the activity result.
                    UserRuleDialog().apply {
                        arguments = bundleOf("content" to Apis.RULE)
                        setCallback(object : UserRuleDialog.OnClickCallback {
                            override fun onOk() {
                                setResult(Activity.RESULT_OK)
                                finish()
                            }

                            override fun onCancel() {
                                setResult(Activity.RESULT_CANCELED)
                                finish()
                            }

                        })
                    }.show(supportFragmentManager, "rule")
                    // dismissDialog runs in both onSuccess and onError, so it happens whichever
                    // way the request ends.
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

    override fun initView() {
        setTitle("")
        // With the title cleared and the left button hidden, the right-hand skip button and the
        // submit action are the in-screen ways forward.
        titleBar.showLeft(false)
        // Skipping makes no server call but shows the same rule dialog with the same result codes.
        titleBar.addRightButton("跳过", object : View.OnClickListener {
            override fun onClick(v: View?) {
                UserRuleDialog().apply {
                    arguments = bundleOf("content" to Apis.RULE)
                    setCallback(object : UserRuleDialog.OnClickCallback {
                        override fun onOk() {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }

                        override fun onCancel() {
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }

                    })
                }.show(supportFragmentManager, "rule")
            }

        })
        et_code.addTextChangedListener(object : TextWatcher {
            // For example, five characters keep the button disabled, a sixth enables it, and a
            // seventh disables it again.
            override fun afterTextChanged(s: Editable?) {
                // Invite codes are six characters long
                tv_action.isEnabled = s?.length == 6
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * This layout holds et_code and tv_action, which the synthetic imports reference.
     */
    override fun setContentView() = R.layout.activity_invite_code
}
