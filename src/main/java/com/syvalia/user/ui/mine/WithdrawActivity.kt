/*
 * Shows the user's withdrawable balance and bound bank card, limits the typed amount to that
 * balance, and submits a withdrawal. Each resume reloads user info into `balance` and the account
 * text. `updateBtnState` then sets the card controls and the submit button from that text and the
 * amount field. A successful withdrawal opens `WithdrawSuccessActivity` and finishes this screen.
 */
package com.syvalia.user.ui.mine

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SpanBuilder
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.UserInfo
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.jetbrains.anko.startActivity

class WithdrawActivity :TransparentStatusBarActivity(){

    /**
     * Last balance loaded by `getData`; it stays 0.0 until the first response, so until then any
     * positive amount typed is trimmed away.
     */
    var balance = 0.0

    override fun setContentView(): Int {
        return R.layout.activity_withdraw
    }

    override fun initView() {
        setTitle("提现")

        updateBtnState()
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the card shown after returning from
        // `BindCardActivity`.
        getData()
    }

    private fun getData() {
        HttpManager.userInfo(userid)
                .defaultScheduler()
                .subscribe(object :ResultDataSubscriber<UserInfo>(this){
                    override fun onSuccess(msg: String?, data: UserInfo?) {
                        data?.let {
                            balance = it.balance
                            // Two decimals, so a balance of 12.5 shows as 12.50.
                            tv_enable.text = "最高可提%.2f元".format(it.balance)
                            // Without a card number the account text is left unchanged.
                            if(!it.cardNumber.isNullOrEmpty()) {
                                // Bank name on the first line at size 18, card number on the
                                // second.
                                tv_account.text = SpanBuilder("${it.nameBank}\n${it.cardNumber}").size(0, it.nameBank.length, 18).build()
                            }
                            // Run again because the account text may have just been filled.
                            updateBtnState()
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

    override fun initClick() {
        et_money.addTextChangedListener(object : TextWatcher{
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                //drop the last typed character when the amount exceeds the balance
                if(s?.isNotEmpty() == true && (s.toString().toDoubleOrNull() ?: 0.0) > balance){
                    et_money.setText(s.subSequence(0,s.length - 1).toString())
                    et_money.setSelection(et_money.text.length)
                }
                updateBtnState()
            }
        })

        tv_change.setOnClickListener {
            // Opens the binding screen with `isChange` set to true, for replacing an existing
            // card.
            startActivity<BindCardActivity>("isChange" to true)
        }

        tv_account.setOnClickListener{
            startActivity<BindCardActivity>()
        }

        tv_action.setOnClickListener{
            // Reached only when `updateBtnState` has enabled the button, that is, a card is shown
            // and the amount parses to a positive number.
            val amount = et_money.text.toString().toDouble()
            HttpManager.withdrawal(userid,amount).defaultScheduler()
                    .subscribe(object :ResultDataSubscriber<JsonObject>(this){
                        override fun onSuccess(msg: String?, data: JsonObject?) {
                            startActivity<WithdrawSuccessActivity>()
                            finish()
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
    }

    /**
     * Treats the account text as the card-bound flag. When it is empty, the account row stays
     * tappable for binding and the change link is hidden. Once it is filled, the row is disabled
     * and the change link appears.
     */
    fun updateBtnState(){
        tv_account.isEnabled = tv_account.text.isNullOrEmpty()
        tv_change.visibility = if(tv_account.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        if(tv_account.text.isNullOrEmpty()){
            tv_action.isEnabled = false
            tv_action.alpha = 0.5f
        }else{
            val money = et_money.text.toString()
            // Empty input, unparsable input or zero dims the submit button to half opacity; only a
            // positive amount enables it.
            if(money.isNullOrEmpty() || (money.toDoubleOrNull() ?: 0.0) <= 0){
                tv_action.isEnabled = false
                tv_action.alpha = 0.5f
            }else{
                tv_action.isEnabled = true
                tv_action.alpha = 1f
            }
        }
    }

}
