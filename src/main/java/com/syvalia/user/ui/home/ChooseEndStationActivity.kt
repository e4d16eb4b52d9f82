/*
 * Lists the lines served from the station given by the "sitId" intent extra and filters them by
 * destination text. Tapping a line opens ChooseLineActivity. getData fetches the lines once into
 * datas, the full set, and into lines, the shown set. Each edit of the search field rebuilds lines
 * from datas. The adapter shows lines, so a clicked row index refers to lines.
 */
package com.syvalia.user.ui.home

import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Line
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.LineAdapter

class ChooseEndStationActivity : TransparentStatusBarActivity() {
    /**
     * The unfiltered list from the server. It is never shown directly and is the source for every
     * filter pass.
     */
    internal val datas = arrayListOf<Line>()
    internal val lines = arrayListOf<Line>()
    internal val adapter by lazy { LineAdapter(lines,false) }
    /**
     * Read lazily from the starting intent. It is 0 if the extra is missing.
     */
    private val sitId by lazy { intent.getIntExtra("sitId",0) }
    override fun initClick() {
        // istu is turned into a boolean, true only when it equals 1.
        adapter.setOnItemClickListener { _, position ->
            ChooseLineActivity.start(this, lines[position].start, lines[position].end, lines[position].id,sitId,lines[position].istu==1)
        }
    }

    override fun initView() {
        setTitle("选择终点")
        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).setMode(SwipeRefreshRecyclerLayout.Mode.None)
        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).adapter = adapter
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                lines.clear()
                // A cleared field restores every fetched line.
                if (s == null || s.isEmpty()) {
                    lines.addAll(datas)
                } else {
                    // Plain case-sensitive substring match on the end name. For example, typing
                    // "Park" keeps "Central Park" but not "central park".
                    datas
                            .filterTo(lines) { it.end.contains(s.toString()) }
                }
                adapter.notifyDataSetChanged()
                // The empty label is updated after every edit, so it shows only while the filter
                // matches nothing.
                if (lines.isEmpty()) {
                    findViewById<TextView>(R.id.tv_empty).visible()
                } else {
                    findViewById<TextView>(R.id.tv_empty).gone()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        getData()
    }

    private fun getData() {
        // Appends the result to both lists as is. Text already typed before the reply arrives is
        // not applied to it.
        HttpManager.clickLine(sitId).defaultScheduler().subscribe(object : ResultDataSubscriber<ArrayList<Line>>(this) {
            override fun isShowToast() = true
            override fun onSuccess(msg: String?, data: ArrayList<Line>?) {
                if (data != null) {
                    datas.addAll(data)
                    lines.addAll(data)
                    adapter.notifyDataSetChanged()
                    // The label is only made visible here and never hidden, so its state before
                    // this call is whatever the layout sets.
                    if (lines.isEmpty()) {
                        findViewById<TextView>(R.id.tv_empty).visible()
                    }
                }
                // Closes the loading dialog on success even when data is null. onError closes it
                // too.
                dismissDialog()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    override fun setContentView() = R.layout.activity_choose_end_station
}
