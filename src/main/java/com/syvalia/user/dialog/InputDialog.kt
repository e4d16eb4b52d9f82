/*
 * A centred dialog that reads an amount from a text field and hands it to the callback only when
 * it is a positive number. Otherwise it shows a toast and stays open.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_input.*
import org.jetbrains.anko.wrapContent

/**
 * 输入金额
 */
class InputDialog : DialogFragment() {

    private var callback: OnClickCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_input, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // 85% of the screen width: on a 1080 px wide screen the dialog is 918 px wide.
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_cancel.setOnClickListener { dismiss() }
        tv_ok.setOnClickListener {
            // Text that does not parse, such as an empty field, gives null; null, zero and
            // negative amounts are all rejected. "12.5" is passed on as 12.5 and the dialog
            // closes.
            val money = et_money.text.toString().toDoubleOrNull()
            if (money == null || money <= 0) return@setOnClickListener myToast("请输入正确的金额")
            callback?.onOk(money)
            dismiss()
        }
    }

    fun setCallback(callback: OnClickCallback) {
        this.callback = callback
    }

    interface OnClickCallback {
        fun onOk(money: Double)
    }
}
