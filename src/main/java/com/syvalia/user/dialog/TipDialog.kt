/*
 * Shows a centred confirm or alert box whose message and button labels come from the arguments
 * bundle, and reports OK or cancel through OnClickCallback. Any dismissal, from a button or the
 * back key, ends in onDismiss, which then notifies the OnDissmiss listener, so that listener runs
 * after onOk or onCancel.
 */
package com.syvalia.user.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_tip.*
import org.jetbrains.anko.wrapContent

/**
 * 提示弹窗：参数 msg、ok、cancel，isAlert 为 true 时只有确定按钮
 */
class TipDialog : DialogFragment() {

    var callback: OnClickCallback? = null
        /**
         * The property's JVM setter is renamed because its default name and parameter type would
         * clash with the setCallback function below.
         */
        @JvmName("setCallbackProperty") set

    private var dissmissCallback: OnDissmiss? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_tip, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.8).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        // Outside touches do not close it, so only the buttons or the back key can.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_msg.text = arguments?.getString("msg") ?: ""
        tv_ok.text = arguments?.getString("ok") ?: "确定"
        tv_cancel.text = arguments?.getString("cancel") ?: "取消"
        // Alert mode hides cancel and its divider, leaving OK as the only button; a missing flag
        // reads as false.
        if (arguments?.getBoolean("isAlert") == true) {
            tv_cancel.visibility = View.GONE
            v_line.visibility = View.GONE
        }
        tv_ok.setOnClickListener {
            callback?.onOk()
            dismiss()
        }
        tv_cancel.setOnClickListener {
            callback?.onCancel()
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        dissmissCallback?.onDismiss()
    }

    fun setCallback(callback: OnClickCallback) {
        this.callback = callback
    }

    fun setDissmissCallback(callback: OnDissmiss) {
        this.dissmissCallback = callback
    }

    interface OnClickCallback {
        fun onOk()
        fun onCancel()
    }

    interface OnDissmiss {
        fun onDismiss()
    }
}
