/*
 * Adds an Activity extension that builds and shows an alert dialog in one call, with defaults for
 * the title, the button labels and whether it can be cancelled.
 */
package cn.sinata.xldutils.utils

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.text.TextUtils

/**
 * 弹出对话框
 */
fun Activity.alertDialog(title: String = "请注意",
                         message: String, outCancel: Boolean = true,
                         positive: String = "确定", negative: String? = null,
                         pListener: DialogInterface.OnClickListener? = null,
                         nListener: DialogInterface.OnClickListener? = null) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setMessage(message)


    builder.setCancelable(outCancel)
    // A button is added only when its label is non-empty. Negative defaults to null, so a default
    // call shows only the positive button. A null listener still lets the button close the dialog.
    if (!TextUtils.isEmpty(positive)) builder.setPositiveButton(positive, pListener)
    if (!TextUtils.isEmpty(negative)) builder.setNegativeButton(negative, nListener)

    builder.create().show()


}
