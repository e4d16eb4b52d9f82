/*
 * Shows the lines from one site, loaded once from the server, and filters them locally as the user
 * types an end-station search. ChooseRealLineSubscriber fills two shared lists: datas keeps every
 * loaded line, and lines is the filtered copy the adapter shows. Tapping a row opens
 * ConfirmRealLineActivity with that row's shift, site, stops, car and line ids.
 */
package com.syvalia.user.ui.realtime

import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible

import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.RealTimeLine
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.realtime.adapter.RealLineAdapter

import kotlinx.android.synthetic.main.activity_choose_end_station.*

import java.util.ArrayList

class ChooseRealLineActivity : TransparentStatusBarActivity() {


    /**
     * This is the unfiltered result set, and the search filter always rebuilds lines from it,
     * never from lines itself.
     */
    val datas = ArrayList<RealTimeLine>()
    val lines = ArrayList<RealTimeLine>()
    /**
     * It is lazy, so the click listener, the view setup and the subscriber all reach the one
     * adapter bound to lines.
     */
    val adapter by lazy {
        RealLineAdapter(lines)
    }

    private val sitId by lazy {
        // Falls back to 0 when the launching intent has no sitId extra.
        intent.getIntExtra("sitId",0)
    }

    override fun initClick() {

        // Indexes lines, not datas, because adapter positions follow the filtered list.
        adapter.setOnItemClickListener { view, position ->
            ConfirmRealLineActivity.start(this,lines[position].shiftId
                    ,lines[position].siteId,lines[position].start
                    ,lines[position].end,lines[position].carId,lines[position].lineId)
        }
    }

    override fun initView() {
        setTitle("选择终点")
        lv_position.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lv_position.setLayoutManager(LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false))
        lv_position.setAdapter(adapter)

        et_search.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                lines.clear()
                if (s==null || s.isEmpty()){
                    lines.addAll(datas)
                }else{
                    // keep only lines whose end station contains the search text
                    for (line in datas) {
                        // The match is a case-sensitive substring test on end: typing "Gate" keeps
                        // a line ending at "East Gate" and drops one ending at "North".
                        if(line.end.contains(s.toString())){
                            lines.add(line)
                        }
                    }
                }
                adapter.notifyDataSetChanged()
                // Runs after every text change, so the empty view covers both "no data loaded" and
                // "no line matches".
                if(lines.isEmpty()){
                    tv_empty.visible()
                }else{
                    tv_empty.gone()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        getData()
    }

    private fun getData() {
        HttpManager.clickRealLine(sitId).defaultScheduler()
                .subscribe(ChooseRealLineSubscriber(this,true,this,this))
    }

    override fun setContentView(): Int {
        return R.layout.activity_choose_end_station
    }
}
