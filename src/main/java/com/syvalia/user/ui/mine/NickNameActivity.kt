/*
 * Lets the user edit their nickname. The field is prefilled from the "name" extra, and the title
 * bar's save button sends the trimmed name to the server. On success, the new name goes back to
 * the caller with RESULT_OK under the "name" extra and the screen closes. On failure, the screen
 * stays open for another try.
 */
package com.syvalia.user.ui.mine

import android.app.Activity
import android.view.View
import android.widget.Toast
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_nickname.*

class NickNameActivity : TransparentStatusBarActivity() {
    override fun initClick() {
        titleBar.addRightButton("保存", onClickListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The input is trimmed so that text of only spaces counts as empty and is rejected
                // without a request.
                val name = et_name.text.toString().trim()
                if (name.isEmpty()) {
                    Toast.makeText(this@NickNameActivity, "请输入昵称", Toast.LENGTH_SHORT).show()
                } else {
                    // The "url" extra is passed along with the new name unchanged, since this
                    // screen never edits it.
                    defaultScheduler(HttpManager.updateUserInfo(userid, name, intent.getStringExtra("url")))
                            .subscribe(object : ResultDataSubscriber<JsonObject>(this@NickNameActivity) {
                                override fun onError(code: Int, msg: String) {
                                    super.onError(code, msg)
                                    dismissDialog()
                                }

                                override fun isShowToast(): Boolean {
                                    return true
                                }

                                override fun onSuccess(msg: String?, data: JsonObject?) {
                                    Toast.makeText(this@NickNameActivity, "修改成功", Toast.LENGTH_SHORT).show()
                                    // The name is put into the incoming intent, and that same
                                    // intent is returned as the result data, so the caller reads
                                    // it under "name".
                                    setResult(Activity.RESULT_OK, intent.putExtra("name", name))
                                    finish()
                                    dismissDialog()
                                }

                            })
                }
            }
        })
    }

    override fun initView() {
        setTitle("昵称")
        et_name.setText(intent.getStringExtra("name"))
        // Places the cursor after the prefilled text.
        et_name.setSelection(intent.getStringExtra("name").length)
    }

    override fun setContentView(): Int {
        return R.layout.activity_nickname
    }
}
