/*
 * Centered dialog fragment that asks how many of a given number of tickets to cancel, and shows
 * that count and a refund percentage taken from its arguments. Minus and plus buttons change a
 * pending count that stays between zero and the ticket count. Confirming passes that count to the
 * registered OnClickCallback and then dismisses. Cancel and the rule icon also report through that
 * callback, so setCallback must be called before any click reaches the host.
 */
package com.syvalia.user.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.screenWidth
import com.syvalia.user.R
import org.jetbrains.anko.wrapContent

class CancelDialog : DialogFragment() {

    /**
     * Ticket count from the "num" argument, or 0 when there are no arguments; it is lazy, so it is
     * first read in onViewCreated.
     */
    private val num by lazy { arguments?.getInt("num") ?: 0 }
    /**
     * Refund percentage from "fl", shown as the raw double, so 80.0 displays as 80.0 followed by
     * %.
     */
    private val fl by lazy { arguments?.getDouble("fl") ?: 0.0 }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_cancel, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built from it.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Width is 85% of the screen, so 1080 px gives 918, and the height wraps the content; the
        // dialog's window exists by this point in the lifecycle.
        dialog!!.window.setLayout((screenWidth() * 0.85).toInt(), wrapContent)
        dialog!!.window.setGravity(Gravity.CENTER)
        dialog!!.setCanceledOnTouchOutside(false)
    }

    private var callback: OnClickCallback? = null
    /**
     * Pending cancel count, which starts at 1 and is held only by this instance.
     */
    private var tuiNum = 1
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_msg).text = "有" + num + "张车票，请输入取消数量"
        requireView().findViewById<TextView>(R.id.tv_tip).text = "取消退还"+fl+"%金额"
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            callback?.onCancel()
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            // A count of zero is refused with a toast, and the dialog stays open.
            if (tuiNum==0){
                myToast("请设置退票数量")
                return@setOnClickListener
            }
            callback?.onOk(tuiNum)
            dismiss()
        }
        requireView().findViewById<ImageView>(R.id.iv_rule).setOnClickListener {
            callback?.onRule()
        }

        requireView().findViewById<ImageView>(R.id.iv_jian).setOnClickListener {
            // The lower bound is 0: from 1, one tap gives 0 and a second tap does nothing.
            if (tuiNum==0)return@setOnClickListener
            tuiNum--
            requireView().findViewById<TextView>(R.id.tv_count).text = tuiNum.toString()
        }
        requireView().findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            // The upper bound is num: with num 3, the count stops at 3.
            if (tuiNum==num)return@setOnClickListener
            tuiNum++
            requireView().findViewById<TextView>(R.id.tv_count).text = tuiNum.toString()
        }
    }

    private var dissmissCallbak : OnDissmiss?=null

    /**
     * Runs after the base class on every dismissal, including those from the button handlers
     * above.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
       dissmissCallbak?.onDismiss()
    }

    fun setCallback(callback: OnClickCallback) {
        this.callback = callback
    }


    /**
     * onOk receives the pending count, while onCancel and onRule carry no data.
     */
    interface OnClickCallback {
        fun onCancel()
        fun onOk(num: Int)
        fun onRule()
    }

    interface OnDissmiss{
        fun onDismiss()
    }
}
