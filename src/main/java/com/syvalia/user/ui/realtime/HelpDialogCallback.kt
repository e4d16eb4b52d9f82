/*
 * When the dialog confirms, it sets the activity's isDai to 1 and shows the entered phone in the
 * help-other field.
 */
package com.syvalia.user.ui.realtime

import android.widget.TextView

import com.syvalia.user.R
import com.syvalia.user.dialog.ForOhterBuyDialog

class HelpDialogCallback internal constructor(private val creator: CreateHelpDialog) : ForOhterBuyDialog.Callbak {
    override fun onOk(phone: String) {
        creator.activity.isDai = 1
        creator.activity.findViewById<TextView>(R.id.tv_help_other).text = phone

    }


}
