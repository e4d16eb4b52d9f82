/*
 * Builds a new ForOhterBuyDialog on each call, with a HelpDialogCallback tied to this creator's
 * activity.
 */
package com.syvalia.user.ui.realtime

import com.syvalia.user.dialog.ForOhterBuyDialog

internal class CreateHelpDialog(val activity: ConfirmRealLineActivity) : () -> ForOhterBuyDialog {
    override fun invoke(): ForOhterBuyDialog {
        val d=ForOhterBuyDialog()
        d.setCallbak(HelpDialogCallback(this))
        return d
    }

}
