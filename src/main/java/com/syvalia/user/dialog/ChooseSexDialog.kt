/*
 * Shows a full-width dialog pinned to the bottom of the screen with one WheelView holding two sex
 * options, starting on the first. When the confirm text is tapped, it passes the selected item
 * string to the registered Callback. onCreate sets the frameless style, onActivityCreated sizes
 * and places the window, and onViewCreated fills the wheel and wires the buttons.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import cn.sinata.xldutils.view.WheelView

import com.syvalia.user.R

import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ChooseSexDialog : DialogFragment() {

    /**
     * Optional listener; while it is null, confirming only dismisses the dialog.
     */
    private var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_single_wheel, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog!!.window.setLayout(matchParent, wrapContent)
        dialog!!.window.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).text = "选择性别"
        requireView().findViewById<WheelView>(R.id.wv_1).setItems(arrayListOf("男", "女"))
        requireView().findViewById<WheelView>(R.id.wv_1).setSeletion(0)
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // Reads the wheel's item at tap time, so the value sent is the last one scrolled to.
            callback?.onOk(requireView().findViewById<WheelView>(R.id.wv_1).seletedItem)
            dismiss()
        }
    }


    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    interface Callback {
        fun onOk(sex: String)
    }
}
