/*
 * Builds a new SetPersonCountDialog on each call, wired to a CountDialogCallback that reaches back
 * to this creator's activity.
 */
package com.syvalia.user.ui.realtime

import com.syvalia.user.dialog.SetPersonCountDialog

internal class CreateCountDialog(val activity: ConfirmRealLineActivity) : () -> SetPersonCountDialog {
    override fun invoke(): SetPersonCountDialog {
        val dialog=SetPersonCountDialog()
        dialog.callbak=CountDialogCallback(this)
        return dialog
    }

}
