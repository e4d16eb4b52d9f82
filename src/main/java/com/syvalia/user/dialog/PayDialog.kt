/*
 * A bottom dialog that shows the amount due and the balance, lets the user pick a payment method
 * from a radio group and passes that method's code to the callback. The balance option is disabled
 * when the balance is below the amount.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_pay.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 选择支付方式：1 支付宝，2 微信，3 余额（余额不足时不可选）。确认后弹窗不关闭，由调用方在支付成功后关闭
 */
class PayDialog : DialogFragment() {

    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pay, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Missing arguments read as 0.0, so with none the amount is 0 and balance payment stays
        // available.
        val money = arguments?.getDouble("money") ?: 0.0
        val balance = arguments?.getDouble("balance") ?: 0.0
        tv_money.text = String.format("¥%.2f", money)
        // A balance equal to the amount is enough. With 25.00 due and 20.00 available, the option
        // is disabled and shows 20.00.
        if (balance < money) {
            rb_balance.isEnabled = false
            rb_balance.text = String.format("余额支付（余额不足，可用¥%.2f）", balance)
        } else {
            rb_balance.text = String.format("余额支付（可用¥%.2f）", balance)
        }
        tv_cancel.setOnClickListener { dismiss() }
        tv_pay.setOnClickListener {
            // rb_wechat gives 2 and rb_balance gives 3; any other id, including -1 when nothing is
            // checked, gives 1.
            val way = when (rg_way.checkedRadioButtonId) {
                R.id.rb_wechat -> 2
                R.id.rb_balance -> 3
                else -> 1
            }
            callback?.onOk(way)
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onOk(way: Int)
    }
}
