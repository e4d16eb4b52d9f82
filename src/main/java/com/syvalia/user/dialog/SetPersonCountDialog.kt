/*
 * A bottom dialog for choosing how many people ride. Minus and plus step a count that stays at
 * least 1 and is raised only while it is below the free-seat count. On confirm the count goes to
 * callbak and the dialog closes.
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
import kotlinx.android.synthetic.main.dialog_set_person_count.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 乘车人数：参数 yu（剩余座位）、count（当前人数），人数在 1..yu 之间加减
 */
class SetPersonCountDialog : DialogFragment() {

    var callbak: Callbak? = null
        /**
         * Renames the property setter on the JVM so it does not clash with the setCallbak function
         * below, which has the same signature.
         */
        @JvmName("setCallbakProperty") set

    private var value = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_set_person_count, container, false)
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
        // Read on every show: the callers set new arguments before each show.
        val yu = arguments?.getInt("yu") ?: 0
        // A count below 1 is raised to 1; a count above yu is kept as given, and plus then refuses
        // it.
        value = Math.max(arguments?.getInt("count") ?: 1, 1)
        tv_yu.text = "剩余座位${yu}个"
        tv_count.text = value.toString()
        tv_minus.setOnClickListener {
            // The count never drops below 1.
            if (value <= 1) return@setOnClickListener
            value--
            tv_count.text = value.toString()
        }
        tv_plus.setOnClickListener {
            // With yu 3 and a count of 2, one tap gives 3 and the next shows the toast. With yu
            // missing it reads 0, and plus never raises the count.
            if (value >= yu) return@setOnClickListener myToast("剩余座位不足")
            value++
            tv_count.text = value.toString()
        }
        tv_cancel.setOnClickListener { dismiss() }
        tv_sure.setOnClickListener {
            callbak?.onOk(value)
            dismiss()
        }
    }

    fun setCallbak(callbak: Callbak) {
        this.callbak = callbak
    }

    interface Callbak {
        fun onOk(value: Int)
    }
}
