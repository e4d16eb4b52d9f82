/*
 * Builds one passenger form per "count" intent extra and lets the user pick each passenger's sex
 * from a dialog. It prefills the first form from the server's default real-name info, then
 * validates every form and returns them as a JSON array string. initView adds the rows to
 * ll_passenger in loop order, so child index i is passenger i+1. initClick and getRealName both
 * find rows by that index.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.isValidIdCard
import cn.sinata.xldutils.utils.myToast
import com.syvalia.user.R
import com.syvalia.user.dialog.ChooseSexDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.RealName
import com.syvalia.user.ui.TransparentStatusBarActivity
import org.json.JSONArray
import org.json.JSONObject

class InputPassengerActivity : TransparentStatusBarActivity() {
    /**
     * Read lazily from the launching intent and defaults to 0. With 0, no rows are built, the
     * prefill is skipped and submitting returns an empty array.
     */
    private val count by lazy {
        intent.getIntExtra("count", 0)
    }

    override fun initView() {
        setTitle("实名认证")
        for (i in 0 until count) {
            val view = layoutInflater.inflate(R.layout.item_real_name, null)
            // Labels count from 1, so i = 0 shows "乘客1".
            view.findViewById<TextView>(R.id.tv_sort).text = "乘客" + (i + 1).toString()
            // The listener captures this row's own view, so a sex chosen in the dialog updates
            // only the row that was tapped.
            view.findViewById<TextView>(R.id.tv_sex).setOnClickListener {
                val dialog = ChooseSexDialog()
                dialog.setCallback(object : ChooseSexDialog.Callback {
                    override fun onOk(sex: String) {
                        view.findViewById<TextView>(R.id.tv_sex).text = sex
                    }
                })
                dialog.show(supportFragmentManager, "d")
            }
            findViewById<LinearLayout>(R.id.ll_passenger).addView(view)
        }
        // Called after all rows exist, because onSuccess writes into child 0.
        getRealName()
    }

    override fun initClick() {
        findViewById<TextView>(R.id.tv_action).setOnClickListener {
            val array = JSONArray()
            // Rows are checked in order. The first empty or invalid field shows a toast and leaves
            // the listener without setting a result, so nothing partial is returned.
            for (i in 0 until count) {
                val childAt = findViewById<LinearLayout>(R.id.ll_passenger).getChildAt(i)
                val name = childAt.findViewById<EditText>(R.id.et_name).text.toString()
                if (name.isEmpty()) {
                    myToast("姓名不能为空")
                    return@setOnClickListener
                }
                val idCard = childAt.findViewById<EditText>(R.id.et_id_card).text.toString()
                if (idCard.isEmpty()) {
                    myToast("身份证号不能为空")
                    return@setOnClickListener
                }
                // The format check runs after the empty check, so an empty field gets its own
                // message.
                if (!idCard.isValidIdCard()) {
                    myToast("身份证号不正确")
                    return@setOnClickListener
                }
                val address = childAt.findViewById<EditText>(R.id.et_address).text.toString()
                if (address.isEmpty()) {
                    myToast("所住地不能为空")
                    return@setOnClickListener
                }
                // Sex is read from the TextView text set by the dialog or the prefill. Empty text
                // blocks submission.
                val sex = childAt.findViewById<TextView>(R.id.tv_sex).text.toString()
                if (sex.isEmpty()) {
                    myToast("请选择性别")
                    return@setOnClickListener
                }
                val passenger = JSONObject()
                passenger.put("name", name)
                passenger.put("identity", idCard)
                passenger.put("address", address)
                passenger.put("sex", sex)
                array.put(passenger)
            }
            // The array goes back in the same launching intent under "data". For example, two rows
            // give two objects, each with name, identity, address and sex.
            setResult(Activity.RESULT_OK, intent.putExtra("data", array.toString()))
            finish()
        }
    }

    private fun getRealName() {
        HttpManager.getDefaultInfo(userid).defaultScheduler()
            .subscribe(object : ResultDataSubscriber<RealName>(this) {
                override fun isShowToast() = false
                override fun onSuccess(msg: String?, data: RealName?) {
                    // Only the first row is prefilled. The count > 0 guard keeps getChildAt(0)
                    // from running when no rows were added.
                    if (data != null && count > 0) {
                        val childAt = findViewById<LinearLayout>(R.id.ll_passenger).getChildAt(0)
                        childAt.findViewById<EditText>(R.id.et_name).setText(data.userName)
                        childAt.findViewById<EditText>(R.id.et_id_card).setText(data.identity)
                        childAt.findViewById<EditText>(R.id.et_address).setText(data.address)
                        childAt.findViewById<TextView>(R.id.tv_sex).text = data.gender
                    }
                    // Both the success and error paths call dismissDialog, so neither leaves it
                    // pending.
                    dismissDialog()
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }
            })
    }

    override fun setContentView() = R.layout.activity_input_passenger

}
