/*
 * Shows the user's wallet: a balance loaded from the server each time the screen resumes, a set of
 * preset top-up amounts plus a custom amount, and buttons that open recharge, withdrawal and
 * consumption-record screens. The seven amount views share a single selection, and the chosen
 * value is kept in `money`. Tapping a preset unchecks every item, checks the tapped one and parses
 * its label. The custom item instead opens an input dialog, whose callback does the same with the
 * entered amount. The recharge button passes whichever amount was selected last.
 */
package com.syvalia.user.ui.mine

import android.os.Bundle
import android.view.View
import android.widget.CheckedTextView
import android.widget.TextView
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.utils.SpanBuilder
import cn.sinata.xldutils.utils.optDouble
import cn.sinata.xldutils.view.TitleBar
import com.google.gson.JsonObject
import com.github.zackratos.ultimatebar.UltimateBar
import com.syvalia.user.R
import com.syvalia.user.dialog.InputDialog
import com.syvalia.user.network.HttpManager
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColorResource

class WalletActivity : BaseActivity() {
    private var balance = 0.0 //余额
    private val items = ArrayList<CheckedTextView>()
    /**
     * Amount sent to recharge if the user never taps an amount.
     */
    private var money = 10.0
    private val inputDialog by lazy {
        InputDialog().apply {
            setCallback(object : InputDialog.OnClickCallback {
                override fun onOk(money: Double) {
                    findViewById<CheckedTextView>(R.id.tv_custom).text = String.format("%.2f", money)
                    // The amount is read back from the two-decimal text, so it is rounded. For
                    // example, an entry of 7.126 is shown as "7.13" and stored as 7.13.
                    this@WalletActivity.money = findViewById<CheckedTextView>(R.id.tv_custom).text.toString().toDouble()
                    // Every item, including the custom one, is unchecked before the custom one is
                    // checked, so exactly one stays selected.
                    items.forEach { it.isChecked = false }
                    findViewById<CheckedTextView>(R.id.tv_custom).isChecked = true
                }

            })
        }
    }
    /**
     * Read once on first use and then reused for every balance request in onResume.
     */
    @get:JvmName("userIdValue") private val userId by lazy { SPUtils.instance().getInt("userId") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        UltimateBar.with(this).create().immersionBar()
        findViewById<TitleBar>(R.id.titleBar).titleView.text = "我的钱包"
        findViewById<TitleBar>(R.id.titleBar).addRightButton("消费记录", 0, View.OnClickListener {
            startActivity<RecordActivity>()
        })
        findViewById<TitleBar>(R.id.titleBar).getRightButton(0)?.textColorResource = R.color.white
        findViewById<TitleBar>(R.id.titleBar).setTitleColor(R.color.white)
        findViewById<TitleBar>(R.id.titleBar).leftView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.back_white, 0, 0, 0)

        findViewById<TextView>(R.id.tv_unit).text = SpanBuilder("余额（元）").size(0, 2, 14).build()
        // The order matters, because the click handler treats index 6 as the custom item, so
        // tv_custom must stay last.
        items.addAll(arrayOf<CheckedTextView>(
                findViewById(R.id.tv_10),
                findViewById(R.id.tv_20),
                findViewById(R.id.tv_50),
                findViewById(R.id.tv_100),
                findViewById(R.id.tv_200),
                findViewById(R.id.tv_500),
                findViewById(R.id.tv_custom)
        ))
        items.forEachIndexed { index, checkedTextView ->
            checkedTextView.setOnClickListener {
                // The last item opens the dialog for a custom amount
                if (index == 6) {
                    inputDialog.show(supportFragmentManager, "money")
                } else {
                    items.forEach { it.isChecked = false }
                    checkedTextView.isChecked = true
                    // Label ends with a unit character, drop it before parsing
                    money = checkedTextView.text.substring(0, checkedTextView.text.length - 1).toDouble()
                }
            }
        }

        findViewById<TextView>(R.id.tv_action).setOnClickListener {
            startActivity<RechargeActivity>("money" to money)
        }
        findViewById<TextView>(R.id.tv_withdraw).setOnClickListener {
            startActivity<WithdrawActivity>()
        }
    }

    override fun onResume() {
        super.onResume()
        // The balance is re-fetched on every resume, so it updates after returning from the
        // recharge or withdrawal screens opened here.
        HttpManager.balance(userId).defaultScheduler()
                .subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                    override fun onSuccess(msg: String?, data: JsonObject?) {
                        data?.let {
                            // A missing field gives 0.0. A null data object leaves the balance
                            // already on screen unchanged.
                            balance = it.optDouble("balanc", 0.0)
                            findViewById<TextView>(R.id.tv_money).text = String.format("%.2f", balance)
                        }
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        // dismissDialog runs on the error path as well as on success.
                        dismissDialog()
                    }

                    override fun isShowToast(): Boolean {
                        return true
                    }
                })

    }

}
