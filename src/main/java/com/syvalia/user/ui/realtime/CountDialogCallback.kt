/*
 * Applies the passenger count chosen in SetPersonCountDialog to the activity held by its
 * CreateCountDialog.
 */
package com.syvalia.user.ui.realtime

import android.widget.TextView

import com.syvalia.user.R
import com.syvalia.user.dialog.SetPersonCountDialog
import cn.sinata.xldutils.utils.myToast

class CountDialogCallback internal constructor(private val host: CreateCountDialog) : SetPersonCountDialog.Callbak {
    override fun onOk(i: Int) {
        host.activity.apply {
            // A yu of 0 only shows a toast; the count is still stored and displayed below.
            if (yu == 0) {
                myToast("剩余车票不足")
            }
            count = i
            findViewById<TextView>(R.id.tv_person).text = "$count"+"人"
        }

    }


}
