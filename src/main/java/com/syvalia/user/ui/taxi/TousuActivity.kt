/*
 * Collects a complaint about the order whose id comes in the intent. The user picks a reason from
 * a radio group and may add a description. initClick keeps reason in step with the checked button,
 * and the action button checks the input before calling submit. TousuSubmitSubscriber then closes
 * the activity once the request succeeds.
 */
package com.syvalia.user.ui.taxi

import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import cn.sinata.xldutils.defaultScheduler
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity

class TousuActivity : TransparentStatusBarActivity() {
    private val id by lazy {
        // This is 0 when the intent carries no "id" extra.
        intent.getIntExtra("id", 0)
    }
    /**
     * An empty value means no reason has been chosen yet, and the action button refuses to submit
     * in that case.
     */
    private var reason = ""
    override fun setContentView(): Int {
        return R.layout.activity_tousu
    }

    override fun initView() {
        setTitle("投诉")
    }

    override fun initClick() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        rg.setOnCheckedChangeListener { _, checkedId ->
            reason = findViewById<RadioButton>(checkedId).text.toString()
            // For rb_8, a fixed reason text replaces the button's label.
            if (checkedId == R.id.rb_8) {
                reason = "其他"
            }
        }
        findViewById<TextView>(R.id.tv_action).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (reason.isEmpty()) {
                    Toast.makeText(this@TousuActivity, "请选择投诉原因", Toast.LENGTH_SHORT).show()
                    return
                }
                // Only rb_8 requires a description; the other reasons can be sent with empty
                // content.
                if (rg.checkedRadioButtonId == R.id.rb_8) {
                    if (findViewById<EditText>(R.id.et_content).text.toString().isEmpty()) {
                        Toast.makeText(this@TousuActivity, "请输入详细描述", Toast.LENGTH_SHORT).show()
                        return
                    }
                }
                submit()
            }

        })
    }

    private fun submit() {
        // TousuSubmitSubscriber closes this loading dialog on both success and error.
        showDialog()
        val content = findViewById<EditText>(R.id.et_content).text.toString()
        HttpManager.tousu(id, userid, reason, content)
                .defaultScheduler()
                .subscribe(TousuSubmitSubscriber(this, true, this, this))
    }
}
