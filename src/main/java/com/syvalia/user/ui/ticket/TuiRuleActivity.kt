/*
 * Shows the ticket refund rules (titled 退票机制) for one order. On setup it requests the rules
 * through HttpManager.tuiFl with the order id from the intent. It then writes the four returned
 * text fields into a single text view.
 */
package com.syvalia.user.ui.ticket

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.optString
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_tui_rul.*

class TuiRuleActivity : TransparentStatusBarActivity() {


    override fun setContentView(): Int {
        return R.layout.activity_tui_rul
    }

    override fun initView() {
        setTitle("退票机制")
        getData()
    }

    override fun initClick() {
    }

    private fun getData() {
        // An intent without an orderId extra sends 0 as the id.
        HttpManager.tuiFl(intent.getIntExtra("orderId", 0))
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                override fun isShowToast(): Boolean {
                    return true
                }

                override fun onSuccess(msg: String?, data: JsonObject?) {
                    data?.let {
                        // Puts fields one to four on separate lines. A null data leaves the view
                        // unchanged, but the dialog is still dismissed.
                        tv_rule.text = it.optString("one") + "\n" + it.optString("two") + "\n" + it.optString(
                            "three"
                        ) + "\n" + it.optString("four")
                    }
                    dismissDialog()
                }

                // Both success and error must call dismissDialog, or the loading dialog stays on
                // screen.
                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }
            })
    }

}
