/*
 * Lets the user fill in and submit a custom trip request, or, when launched with a non-zero id
 * extra, shows an existing one read-only. Pickers and dialogs write into area, num, startTime and
 * endTime and into the labels; create validates them and sends them through
 * HttpManager.createCustomOrder. In detail mode initView disables editing and calls getDetail, and
 * initClick attaches no listeners.
 */
package com.syvalia.user.ui.custom

import android.app.Activity
import android.content.Intent
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.parserTime
import com.google.gson.JsonObject
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.dialog.ChooseCountDialog
import com.syvalia.user.dialog.ChooseTimeDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.CustomOrder
import com.syvalia.user.ui.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_make_custom.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivityForResult

/**
 * 发起定制；带 id 时只读显示该定制详情
 */
class MakeCustomActivity : TransparentStatusBarActivity() {
    /**
     * 0 is the default when the extra is absent and means create mode.
     */
    private val customId by lazy { intent.getIntExtra("id", 0) }
    /**
     * Filled only by the origin result of request 1, and it may still be empty at submit time.
     */
    private var area = ""
    /**
     * 0 means no count chosen yet, which create rejects.
     */
    private var num = 0
    private var startTime = ""
    /**
     * null means one-way; it is also reset to null whenever the start time changes.
     */
    private var endTime: String? = null

    override fun setContentView(): Int = R.layout.activity_make_custom

    override fun initView() {
        if (customId == 0) {
            setTitle("发起定制")
        } else {
            setTitle("定制详情")
            et_end.isEnabled = false
            et_name.isEnabled = false
            et_phone.isEnabled = false
            tv_choose_end.gone()
            tv_action.gone()
            getDetail()
        }
    }

    override fun initClick() {
        // In detail mode no picker or submit listeners are attached, so the views stay inert.
        if (customId != 0) return
        tv_start.setOnClickListener { startActivityForResult<ChooseOriginActivity>(1) }
        tv_choose_end.setOnClickListener { startActivityForResult<ChooseOriginActivity>(2) }
        tv_count.setOnClickListener {
            val dialog = ChooseCountDialog()
            dialog.setCallback(object : ChooseCountDialog.Callback {
                override fun onOk(count: Int) {
                    num = count
                    tv_count.text = "${count}人"
                }
            })
            dialog.show(supportFragmentManager, "count")
        }
        tv_start_time.setOnClickListener {
            val dialog = ChooseTimeDialog()
            dialog.setCallback(object : ChooseTimeDialog.Callback {
                override fun onOk(s: String) {
                    startTime = s
                    tv_start_time.text = s
                    // 出发时间变了，返回时间要重新选
                    endTime = null
                    tv_end_time.text = ""
                }
            })
            dialog.show(supportFragmentManager, "start")
        }
        tv_end_time.setOnClickListener {
            if (startTime.isEmpty()) {
                myToast("请先选择出发时间")
                return@setOnClickListener
            }
            val dialog = ChooseTimeDialog()
            // The start time string is turned into a time value with the yyyy-MM-dd HH:mm pattern
            // before it goes to the dialog, so startTime must be in that form.
            dialog.arguments = bundleOf("startTime" to startTime.parserTime("yyyy-MM-dd HH:mm"))
            dialog.setCallback(object : ChooseTimeDialog.Callback {
                override fun onOk(s: String) {
                    // Picking 单程 stores null but still shows the word, matching how getDetail
                    // shows an empty end time.
                    endTime = if (s == "单程") null else s
                    tv_end_time.text = s
                }
            })
            dialog.show(supportFragmentManager, "end")
        }
        tv_action.setOnClickListener { create() }
    }

    private fun create() {
        val start = tv_start.text.toString()
        val end = et_end.text.toString().trim()
        val name = et_name.text.toString().trim()
        val phone = et_phone.text.toString().trim()
        // Checks run top to bottom and only the first failure is shown: with start and end set but
        // num 0, only the passenger count toast appears. endTime and area are not checked.
        when {
            start.isEmpty() -> myToast("请选择出发地")
            end.isEmpty() -> myToast("请输入目的地")
            num == 0 -> myToast("请选择乘车人数")
            startTime.isEmpty() -> myToast("请选择出发时间")
            name.isEmpty() -> myToast("请输入联系人姓名")
            phone.isEmpty() -> myToast("请输入联系电话")
            else -> {
                showDialog()
                HttpManager.createCustomOrder(SyvaliaApp.cityId, userid, area, start, end, num, startTime, endTime, name, phone)
                        .defaultScheduler().subscribe(object : ResultDataSubscriber<JsonObject>(this) {
                            override fun isShowToast(): Boolean = true

                            override fun onSuccess(msg: String?, data: JsonObject?) {
                                dismissDialog()
                                myToast("提交成功")
                                // Success closes the screen; on error the form stays so the user
                                // can retry.
                                finish()
                            }

                            override fun onError(code: Int, msg: String) {
                                super.onError(code, msg)
                                dismissDialog()
                            }
                        })
            }
        }
    }

    private fun getDetail() {
        showDialog()
        HttpManager.customDetail(customId).defaultScheduler().subscribe(object : ResultDataSubscriber<CustomOrder>(this) {
            override fun isShowToast(): Boolean = true

            override fun onSuccess(msg: String?, data: CustomOrder?) {
                dismissDialog()
                // Null data leaves the views blank.
                if (data == null) return
                tv_start.text = data.start
                et_end.setText(data.end)
                tv_count.text = "${data.number}人"
                tv_start_time.text = data.startTime
                tv_end_time.text = if (data.endTime.isEmpty()) "单程" else data.endTime
                et_name.setText(data.name)
                et_phone.setText(data.phone)
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or missing data changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            1 -> {
                tv_start.text = data.getStringExtra("name")
                // A missing area extra becomes empty rather than null.
                area = data.getStringExtra("area") ?: ""
                tv_area.text = area
            }
            2 -> et_end.setText(data.getStringExtra("name"))
        }
    }
}
