/*
 * Shows a centred dialog for picking a red-package amount from three preset buttons or from a
 * typed number, and hands the resulting integer to the Callback on OK. onCreateView inflates the
 * view, onActivityCreated sizes the window and onViewCreated wires the buttons. The Callback is
 * registered through setCallback; if none is set, OK just closes the dialog.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_set_red_package.*
import org.jetbrains.anko.wrapContent

/**
 * 红包金额：选一个金额或输入其他金额，0 为不加红包
 */
class SetRedPackageDialog : DialogFragment() {

    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_set_red_package, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Width is 85% of the screen, e.g. 918 px on a 1080 px wide display; height follows the
        // content.
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.85).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A chosen amount clears the typed one; a typed amount wins over the chosen one.
        rg_amount.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId != -1) et_amount.setText("")
        }
        tv_cancel.setOnClickListener { dismiss() }
        tv_ok.setOnClickListener {
            // Text that isn't an integer, including an empty field, parses to null and falls back
            // to the buttons: empty text with rb_5 checked gives 5, "8" with rb_5 checked gives 8,
            // and nothing typed or checked gives 0.
            val typed = et_amount.text.toString().toIntOrNull()
            val amount = typed ?: when (rg_amount.checkedRadioButtonId) {
                R.id.rb_2 -> 2
                R.id.rb_5 -> 5
                R.id.rb_10 -> 10
                else -> 0
            }
            callback?.onOk(amount)
            dismiss()
        }
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onOk(amount: Int)
    }
}
