/*
 * Builds the buy-for-another-person dialog for ConfirmLineActivity. Confirming stores the flag
 * isDai = 1 and shows the entered phone number in tv_help_other.
 */
package com.syvalia.user.ui.home

import android.widget.TextView
import com.syvalia.user.R
import com.syvalia.user.dialog.ForOhterBuyDialog

internal class HelpDialogFactory(private val activity: ConfirmLineActivity) :
    () -> ForOhterBuyDialog {
    override fun invoke(): ForOhterBuyDialog {
        val dialog = ForOhterBuyDialog()
        dialog.setCallbak(object : ForOhterBuyDialog.Callbak {
            override fun onOk(phone: String) {
                // The flag is only ever set to 1 here; the dialog has no path that sets it back.
                activity.isDai = 1
                activity.findViewById<TextView>(R.id.tv_help_other).text = phone
            }

        })
        return dialog
    }
}
