/*
 * Shows a full-screen QR code for the order number passed in the intent. The screen is green, with
 * a transparent title bar, white title text and a white back arrow.
 */
package com.syvalia.user.ui.ticket

import cn.sinata.xldutils.utils.StatusBarUtil
import com.syvalia.user.R
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.uuzuche.lib_zxing.activity.CodeUtils
import kotlinx.android.synthetic.main.activity_qr_code.*
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.setTextColorResource

class TicketQrCodeActivity : TransparentStatusBarActivity() {

    /**
     * Read on first use in initView. If the extra is missing this is null, and the string template
     * below then encodes the text "null".
     */
    private val orderNum: String? by lazy {
        intent.getStringExtra("orderNum")
    }

    override fun initView() {
        title = "订单详情"
        rootLayout.setBackgroundColorResource(R.color.colorLittleGreen)
        titleBar.setBackgroundColorResource(R.color.transparent)
        titleBar.titleView.setTextColorResource(R.color.white)
        titleBar.leftView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back_white, 0, 0, 0)
        StatusBarUtil.initStatus2(window)
        // The fixed prefix is joined to the order number before it is encoded into a square image.
        iv_code.setImageBitmap(CodeUtils.createImage("qkt${orderNum}", 150, 150, null))
    }

    /**
     * There are no click handlers to register on this screen.
     */
    override fun initClick() {

    }

    override fun setContentView(): Int = R.layout.activity_qr_code
}
