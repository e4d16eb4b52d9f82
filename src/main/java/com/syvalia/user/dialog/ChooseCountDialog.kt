/*
 * Bottom-sheet dialog with one wheel listing the counts 1 through max, which reports the chosen
 * count to a registered Callback when the user confirms. The max comes from the arguments, and the
 * wheel index maps to a count as index plus one. The cancel button or a touch outside closes it
 * without calling back.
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

class ChooseCountDialog:DialogFragment(){

    /**
     * Falls back to 999 when the arguments or the "max" key are missing.
     */
    private val max by lazy { arguments?.getInt("max",999)?:999 }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.dialog_single_wheel, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Full width and wrapped height, anchored to the bottom of the screen.
        dialog!!.window.setLayout(matchParent, wrapContent)
        dialog!!.window.setGravity(Gravity.BOTTOM)
        dialog!!.setCanceledOnTouchOutside(true)
    }

    private var callback : Callback?=null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The items are the labels "1" through max, so max 5 gives five entries, and a max below 1
        // gives an empty list.
        requireView().findViewById<WheelView>(R.id.wv_1).setItems((1..max).map { it.toString() })
        // Starts on the first entry, which is count 1.
        requireView().findViewById<WheelView>(R.id.wv_1).setSeletion(0)
        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            // The index is zero-based, so index 4 reports count 5; with no callback set, the
            // dialog only dismisses.
            callback?.onOk(requireView().findViewById<WheelView>(R.id.wv_1).seletedIndex+1)
            dismiss()
        }
    }

    fun setCallback(callback :Callback){
        this.callback = callback
    }

    interface Callback{
        /**
         * count is always one of the wheel labels, between 1 and max.
         */
        fun onOk(count:Int)
    }
}
