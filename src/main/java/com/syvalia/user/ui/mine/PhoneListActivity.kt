/*
 * Lists customer service contacts, loaded once from the server with refresh and load-more turned
 * off. Tapping a row with a non-empty service phone opens a confirmation dialog showing the
 * number, and the call is placed only through onOk. Rows without a number ignore taps. The datas
 * list is shared by the adapter and the click handler, which indexes it by the tapped position.
 */
package com.syvalia.user.ui.mine

import android.support.v7.widget.LinearLayoutManager
import android.view.View
import cn.sinata.xldutils.callPhone
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.R
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Manager
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.mine.adapter.ManagerAdapter
import org.jetbrains.anko.bundleOf

class PhoneListActivity : TransparentStatusBarActivity() {
    override fun initClick() {
        // The handler reads datas when a row is tapped, not when the listener is attached, so rows
        // added later by getData are covered.
        adapter.setOnItemClickListener { view, i ->
            if (datas[i].servicePhone.isNotEmpty()) {
                val dialog = TipDialog()
                // The dialog receives its text through arguments under "msg", with the number on a
                // second line.
                dialog.arguments = bundleOf("msg" to "确认拨打客服电话\n${datas[i].servicePhone}")
                dialog.setCallback(object : TipDialog.OnClickCallback {
                    override fun onOk() {
                        callPhone(datas[i].servicePhone)
                    }

                    // Cancelling does nothing here.
                    override fun onCancel() {
                    }

                })
                dialog.show(supportFragmentManager, "call")
            }
        }
    }

    override fun initView() {
        setTitle("客服电话")
        // Mode.None fits because the whole list comes back from a single request, so there is no
        // page counter.
        lvList.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lvList.layoutManager = LinearLayoutManager(this)
        lvList.adapter = adapter
        getData()
    }

    override fun setContentView(): Int {
        return R.layout.base_recyclerview_layout
    }

    private fun getData() {
        defaultScheduler(HttpManager.getPhoneList()).subscribe(object : ResultDataSubscriber<java.util.ArrayList<Manager>>(this) {
            override fun isShowToast(): Boolean {
                return true
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }

            override fun onSuccess(msg: String?, data: ArrayList<Manager>?) {
                if (data != null) {
                    // Rows are appended without clearing, since getData is called only once, from
                    // initView.
                    datas.addAll(data)
                    adapter.notifyDataSetChanged()
                }
                dismissDialog()
            }

        })
    }

    private val lvList: SwipeRefreshRecyclerLayout by lazy {
        findViewById<View>(R.id.lv_list) as SwipeRefreshRecyclerLayout
    }
    val datas = ArrayList<Manager>()
    /**
     * The adapter is built at construction around the still-empty datas list, and getData fills
     * that same list later.
     */
    val adapter = ManagerAdapter(datas)
}
