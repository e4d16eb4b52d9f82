/*
 * Takes the passenger's name and phone number and checks them when tv_action is tapped. The checks
 * run in order: empty name, empty phone, then an invalid phone. The first one that fails shows a
 * toast, and the screen stays open. When all pass, the activity finishes with RESULT_OK.
 */
package com.syvalia.user.ui.taxi

import android.app.Activity
import cn.sinata.xldutils.utils.isValidPhone
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_edit_passenger.*

/**
 * 填写乘车人姓名和手机号，返回 name、phone
 */
class EditPassengerActivity : TransparentStatusBarActivity() {
    override fun setContentView(): Int = R.layout.activity_edit_passenger

    override fun initView() {
        setTitle("乘车人")
    }

    override fun initClick() {
        tv_action.setOnClickListener {
            // Both values are trimmed, so input of only spaces counts as empty.
            val name = et_name.text.toString().trim()
            val phone = et_phone.text.toString().trim()
            if (name.isEmpty()) {
                myToast("请输入乘车人姓名")
                return@setOnClickListener
            }
            if (phone.isEmpty()) {
                myToast("请输入乘车人手机号")
                return@setOnClickListener
            }
            if (!phone.isValidPhone()) {
                myToast("请输入正确的手机号")
                return@setOnClickListener
            }
            // The extras go on the activity's own launching intent, so any extras the caller sent
            // come back with name and phone.
            setResult(Activity.RESULT_OK, intent.putExtra("name", name).putExtra("phone", phone))
            finish()
        }
    }
}
