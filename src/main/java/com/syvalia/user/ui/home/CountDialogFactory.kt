/*
 * Builds a person count dialog bound to ConfirmLineActivity. Confirming a value stores it in the
 * activity's count and shows it in the tv_person view.
 */
package com.syvalia.user.ui.home

import android.widget.TextView
import com.syvalia.user.R
import com.syvalia.user.dialog.SetPersonCountDialog

internal class CountDialogFactory(private val activity: ConfirmLineActivity) :
    () -> SetPersonCountDialog {
    override fun invoke(): SetPersonCountDialog {
        val dialog = SetPersonCountDialog()
        dialog.setCallbak(object : SetPersonCountDialog.Callbak {
            override fun onOk(value: Int) {
                // The stored count is then read back for the label, so a confirmed value of 3 is
                // shown as "3" plus the unit suffix.
                activity.count = value
                activity.findViewById<TextView>(R.id.tv_person).text = activity.count.toString() + "人"
            }

        })
        return dialog
    }
}
