/*
 * Screen for cancelling a taxi order. The user picks a reason from a radio group and, for the
 * "other" option, must type details. Submitting first requests the cancellation fee.
 * SubmitRequestSubscriber shows the fee in a confirmation dialog, and confirming calls cancel(),
 * which sends the actual cancellation. CancelRequestSubscriber then sets the result and finishes
 * this screen.
 */
package com.syvalia.user.ui.taxi

import android.view.View
import android.widget.RadioButton
import android.widget.Toast

import cn.sinata.xldutils.defaultScheduler

import com.syvalia.user.R
import com.syvalia.user.network.Apis
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.H5Activity
import com.syvalia.user.ui.TransparentStatusBarActivity

import kotlinx.android.synthetic.main.activity_cancel_order.*

import org.jetbrains.anko.internals.AnkoInternals

class CancelOrderActivity : TransparentStatusBarActivity() {
    /**
     * This is the order id from the launching intent. It falls back to 0 when the extra is absent.
     */
    private val id: Int by lazy { intent.getIntExtra("id", 0) }
    /**
     * Stays empty until a radio button is checked, and the submit button refuses to proceed while
     * it is empty.
     */
    private var reason: String = ""

    override fun setContentView(): Int {
        return R.layout.activity_cancel_order
    }

    override fun initView() {
        setTitle("取消订单")
        titleBar.addRightButton(null, R.mipmap.explain, View.OnClickListener {
            AnkoInternals.internalStartActivity(this, H5Activity::class.java, arrayOf("title" to "取消说明", "url" to Apis.CALCEL_RULE))
        })
    }


    override fun initClick() {
        rg.setOnCheckedChangeListener { _, checkedId ->
            reason = findViewById<RadioButton>(checkedId).text.toString()
            // For rb_8 the stored reason is replaced by the fixed text "其他", whatever the button's
            // label says.
            if (checkedId == R.id.rb_8) {
                reason = "其他"
            }
        }
        tv_action.setOnClickListener {
            if (reason.isEmpty()) {
                Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()

                return@setOnClickListener
            }

            // Detail text is required only when rb_8 is selected.
            if (rg.checkedRadioButtonId == R.id.rb_8) {
                if (et_content.text.toString().isEmpty()) {
                    Toast.makeText(this, "请输入详细描述", Toast.LENGTH_SHORT).show()

                    return@setOnClickListener
                }
            }
            submit()
        }
    }

    /**
     * 取消订单
     */
    private fun submit() {

        // The loading dialog shown here is dismissed by SubmitRequestSubscriber on both success
        // and error.
        showDialog()
        HttpManager.cancelMoney(id)
                .defaultScheduler()
                .subscribe(SubmitRequestSubscriber(this, true, this, this))
    }

    /**
     * Called from the confirmation dialog's OK button rather than from this screen. The detail
     * text is sent even when no detail was required.
     */
    fun cancel() {
        HttpManager.cancelTaxiOrder(id, reason, et_content.text.toString())
                .defaultScheduler()
                .subscribe(CancelRequestSubscriber(this, true, this, this))
    }
}
