/*
 * Shows a full-width sheet at the bottom of the screen with two share targets and reports the
 * picked one to Callbak as a fixed label, 微信 or 朋友圈. Cancel and touching outside close it without
 * any callback.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_share.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 分享方式：微信或朋友圈
 */
class ShareDialog : DialogFragment() {

    private var callbak: Callbak? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Match-parent width with bottom gravity makes the sheet span the screen edge to edge.
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tv_wechat.setOnClickListener {
            // The receiver gets this exact label string, so any code comparing on it must use the
            // same text.
            callbak?.onOk("微信")
            dismiss()
        }
        tv_circle.setOnClickListener {
            callbak?.onOk("朋友圈")
            dismiss()
        }
        tv_cancel.setOnClickListener { dismiss() }
    }

    fun setCallbak(callbak: Callbak) {
        this.callbak = callbak
    }

    interface Callbak {
        fun onOk(way: String)
    }
}
