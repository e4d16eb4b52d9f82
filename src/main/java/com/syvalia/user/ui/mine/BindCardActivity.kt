/*
 * Collects a bank card number, account holder name and opening bank, and submits them with the
 * user id and type through HttpManager.binding. An intent flag isChange picks the title and, when
 * true, prefills the three fields from HttpManager.userInfo so an existing account can be edited.
 * A successful submission shows a toast and closes the screen.
 */
package com.syvalia.user.ui.mine

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.utils.myToast

import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.UserInfo
import com.syvalia.user.ui.TransparentStatusBarActivity

import kotlinx.android.synthetic.main.activity_bind_card.*

/**
 * @des 绑定银行卡
 */

class BindCardActivity : TransparentStatusBarActivity() {

    override fun initClick() {
        // The checks run in order: card number, then name, then bank. The first empty field shows
        // its toast and ends the click, so a request is sent only when all three hold text.
        // Whitespace-only input is not empty and passes.
        tv_action.setOnClickListener {
            val account = et_account.text.toString()
            if (account.isEmpty()) {
                myToast("请输入银行卡号")
                return@setOnClickListener
            }
            val name = et_name.text.toString()
            if (name.isEmpty()) {
                myToast("请输入开户人姓名")
                return@setOnClickListener
            }
            val bank = et_bank.text.toString()
            if (bank.isEmpty()) {
                myToast("请输入开户行")
                return@setOnClickListener
            }
            // In this class type stays 1 because nothing here assigns it, so every binding is sent
            // with type 1.
            HttpManager.binding(userid, type, account, bank, name)
                    .defaultScheduler()
                    .subscribe(object : ResultDataSubscriber<String>(this@BindCardActivity) {
                        override fun onSuccess(msg: String?, data: String?) {
                            myToast("绑定成功")
                            finish()
                            dismissDialog()
                        }

                        override fun isShowToast(): Boolean {
                            return true
                        }

                        // The base error handling runs first, then the dialog is dismissed so it
                        // does not stay open after a failed request.
                        override fun onError(code: Int, msg: String) {
                            super.onError(code, msg)
                            dismissDialog()
                        }
                    })
        }
    }

    // The extra is read on first use and defaults to false when the intent lacks it, which gives
    // the bind title and no prefill.
    private val isChange by lazy {
        intent.getBooleanExtra("isChange", false)
    }

    override fun initView() {
        setTitle(if (isChange) "修改提现账号" else "绑定提现账号")
        // The marker at index 0 is coloured and enlarged by the 0..1 ranges. The bold range 1..9
        // ends at the string's length of 9 characters.
        tv_account_title.text = SpanBuilder("※ 输入银行卡账号")
                .color(this, 0, 1, R.color.colorOrange)
                .size(0, 1, 18)
                .bold(1, 9)
                .build()
        tv_name_title.text = SpanBuilder("※ 输入开户人姓名")
                .color(this, 0, 1, R.color.colorOrange)
                .size(0, 1, 18)
                .bold(1, 9)
                .build()
        // This title has only 7 characters, so its bold range ends at 7 instead of 9.
        tv_bank_title.text = SpanBuilder("※ 输入开户行")
                .color(this, 0, 1, R.color.colorOrange)
                .size(0, 1, 18)
                .bold(1, 7)
                .build()
        if (isChange) {
            getData()
        }
    }

    private fun getData() {
        HttpManager.userInfo(userid)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<UserInfo>(this) {
                    override fun onSuccess(msg: String?, data: UserInfo?) {
                        // When data is null the fields stay as they are, but the dialog is still
                        // dismissed.
                        data?.let {
                            et_account.setText(it.cardNumber)
                            et_name.setText(it.nameBank)
                            et_bank.setText(it.openingBank)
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

    var type = 1
    override fun setContentView() = R.layout.activity_bind_card

}
