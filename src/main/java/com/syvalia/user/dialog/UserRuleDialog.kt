/*
 * Shows the user agreement page named by the content argument in a WebView inside a centred dialog
 * that only its agree and disagree buttons can close, and reports the choice through
 * OnClickCallback.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_user_rule.*
import org.jetbrains.anko.wrapContent

/**
 * 用户协议：参数 content 为协议网页地址，同意或不同意后关闭
 */
class UserRuleDialog : DialogFragment() {

    private var callback: OnClickCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_user_rule, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
        // With isCancelable false, neither the back key nor an outside touch dismisses it, so the
        // user must answer.
        isCancelable = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Width is 90% of the screen, e.g. 972 px on a 1080 px wide display.
        dialog?.window?.setLayout((resources.displayMetrics.widthPixels * 0.9).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        wv_rule.loadUrl(arguments?.getString("content") ?: "")
        tv_agree.setOnClickListener {
            // The callback fires before dismiss; with no callback set, the dialog still closes.
            callback?.onOk()
            dismiss()
        }
        tv_disagree.setOnClickListener {
            callback?.onCancel()
            dismiss()
        }
    }

    fun setCallback(callback: OnClickCallback) {
        this.callback = callback
    }

    interface OnClickCallback {
        fun onOk()
        fun onCancel()
    }
}
