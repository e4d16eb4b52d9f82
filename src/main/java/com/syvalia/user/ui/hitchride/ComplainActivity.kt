/*
 * Collects a complaint and posts it to the server. A radio group choice sets reason and the send
 * button checks it before calling submit. The stored type decides the labels shown and is sent
 * along with the intent ids and the typed text. A successful request shows a tip dialog, and
 * closing that dialog finishes the screen.
 */
package com.syvalia.user.ui.hitchride

import android.widget.RadioButton

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.SPUtils

import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.TransparentStatusBarActivity

import kotlinx.android.synthetic.main.activity_tousu.*

import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.find
import org.jetbrains.anko.toast

class ComplainActivity : TransparentStatusBarActivity() {
    /**
     * Read once from shared preferences, defaulting to 1 when unset; the same value picks the
     * labels in initView and is passed to the complaints call.
     */
    private val type: Int by lazy {
        SPUtils.instance().getInt("type",1)
    }
    /**
     * Each intent extra falls back to 0 when the caller did not supply it, and 0 is then sent as
     * is.
     */
    private val id:Int by lazy {
        intent.getIntExtra("id",0)
    }
    @get:JvmName("userIdValue") private val userId:Int by lazy {
        intent.getIntExtra("userId",0)
    }
    private val driverId:Int by lazy {
        intent.getIntExtra("driverId",0)
    }
    /**
     * Stays empty until a radio button is checked, and an empty value blocks the send button.
     */
    private var reason = ""
    override fun setContentView(): Int {
        return R.layout.activity_tousu
    }

    override fun initClick() {
        rg.setOnCheckedChangeListener { group, checkedId ->
            reason =  find<RadioButton>(checkedId).text.toString()
            // For rb_8 a fixed label replaces the button's shown text, so the server gets the same
            // reason whatever the layout displays.
            if (checkedId ==R.id.rb_8) {
                reason = "其他"
            }
        }
        tv_action.setOnClickListener {
            if (reason.isEmpty()) {
                toast("请选择投诉原因")
                return@setOnClickListener
            }
            // The "other" option requires a written description
            if (rg.checkedRadioButtonId == R.id.rb_8) {
                val content = et_content.text.toString()
                if (content.isEmpty()) {
                    toast("请输入详细描述")
                    return@setOnClickListener
                }
            }
            submit()
        }
    }

    override fun initView() {
        setTitle("投诉")
        // Only type 2 rewrites rb_1 to rb_6 and hides rb_7 and view; any other value keeps the
        // layout's own texts.
        if (type == 2) {
            tv_ask.text = "您为什么要投诉乘客？"
            rb_1.text = "乘客拒付车费"
            rb_2.text = "无故取消订单"
            rb_3.text = "乘客态度不好"
            rb_4.text = "乘客迟到"
            rb_5.text = "乘客变更路线"
            rb_6.text = "恶意评价"
            rb_7.gone()
            view.gone()
        }
    }

    private fun submit() {
        // The progress dialog is dismissed in both onSuccess and onError, so it never stays up
        // after the request ends.
        showDialog()
        val content = et_content.text.toString()
        HttpManager.complaints(driverId,userId,reason,content,type,id)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<String>(this@ComplainActivity){
                    override fun onSuccess( msg: String?, data: String?) {
                        TipDialog().apply {
                            setArguments(bundleOf("msg" to "我们已收到您的投诉，\n我们会尽快安排处理，\n感谢您的投诉与建议！", "isAlert" to true,"ok" to "确定"))
                            setDissmissCallback(object : TipDialog.OnDissmiss {
                                override fun onDismiss() {
                                    finish()
                                }
                            })
                        }.show(supportFragmentManager,"tip")
                        dismissDialog()
                    }
                    // Calling super keeps the base error handling, which isShowToast set to true
                    // lets show a toast.
                    override fun onError(errorCode: Int, errorMsg: String) {
                        super.onError(errorCode, errorMsg)
                        dismissDialog()
                    }
                    override fun isShowToast(): Boolean {
                        return true
                    }
                })
    }
}
