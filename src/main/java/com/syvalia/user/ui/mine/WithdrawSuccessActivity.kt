/*
 * Confirmation screen shown after a successful withdrawal; its action button only finishes it.
 */
package com.syvalia.user.ui.mine

import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_withdraw_success.*

class WithdrawSuccessActivity :TransparentStatusBarActivity(){

    override fun setContentView(): Int {
        return R.layout.activity_withdraw_success
    }

    override fun initView() {
        setTitle("提现")
    }
    override fun initClick() {
        tv_action.setOnClickListener{
            finish()
        }
    }

}
