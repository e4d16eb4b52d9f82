/*
 * A bottom dialog that lists site names from the "data" argument in a plain ListView. Tapping a
 * row passes its position to callback and closes the dialog; the cancel view closes it without a
 * callback.
 */
package com.syvalia.user.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.syvalia.user.R
import kotlinx.android.synthetic.main.dialog_choose_real_site.*
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

/**
 * 站点列表：参数 data 为站点名列表，点选后回调其位置
 */
class ChooseRealSiteDialog : DialogFragment() {

    var callback: Callback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_choose_real_site, container, false)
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
        // bundleOf keeps the list as a Serializable ArrayList
        val data = (arguments?.get("data") as? List<*>)?.map { it.toString() } ?: emptyList()
        lv_site.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, data)
        // With no entries, tv_empty is shown in place of the list.
        lv_site.emptyView = tv_empty
        lv_site.setOnItemClickListener { _, _, position, _ ->
            callback?.onOk(position)
            dismiss()
        }
        tv_cancel.setOnClickListener { dismiss() }
    }

    interface Callback {
        fun onOk(position: Int)
    }
}
