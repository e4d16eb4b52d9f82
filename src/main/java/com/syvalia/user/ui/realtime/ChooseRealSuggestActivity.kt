/*
 * Lists suggested lines between a start and an end taken from the intent. They are requested with
 * the app's current city and position plus a lineId extra. ChooseRealSuggestSubscriber appends the
 * response to datas and refreshes the shared adapter. A tap opens ConfirmRealLineActivity with the
 * row's shift, car and line ids, plus the start and end names and coordinates forwarded from this
 * intent.
 */
package com.syvalia.user.ui.realtime

import android.support.v7.widget.LinearLayoutManager

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout

import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.SuggestRealLine
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.realtime.adapter.RealSuggestAdapter

import kotlinx.android.synthetic.main.activity_choose_suggest_real_line.*

import java.util.ArrayList

class ChooseRealSuggestActivity : TransparentStatusBarActivity() {
    val datas = ArrayList<SuggestRealLine>()

    val adapter by lazy {
        RealSuggestAdapter(datas)
    }

    private val start by lazy {
        // getStringExtra returns null when the extra is absent, so start, end and the header texts
        // built from them may be null.
        intent.getStringExtra("start")
    }

    private val end by lazy {
        intent.getStringExtra("end")
    }

    override fun initClick() {
        // The site id is fixed at 0 here, and any missing coordinate extra is passed on as 0.0.
        adapter.setOnItemClickListener { view, position -> ConfirmRealLineActivity.start(this,datas[position].shiftId,0, start, end,
                datas[position].carId,datas[position].lineId
                ,intent.getStringExtra("startName"),intent.getStringExtra("endName"),intent.getDoubleExtra("startLat",0.0)
                ,intent.getDoubleExtra("startLon",0.0),intent.getDoubleExtra("endLat",0.0),intent.getDoubleExtra("endLon",0.0)) }
    }

    override fun initView() {
        setTitle("选择线路")
        lv_line.setLayoutManager(LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false))
        lv_line.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lv_line.setAdapter(adapter)

        getData()

        tv_start.text = start
        tv_end.text = end
    }

    private fun getData() {
        // lineId defaults to 0 when the intent lacks it.
        HttpManager.suggestRealLineDetail(SyvaliaApp.cityId,SyvaliaApp.lat,SyvaliaApp.lon,intent.getIntExtra("lineId",0))
                .defaultScheduler()
                .subscribe(ChooseRealSuggestSubscriber(this,true,this,this))
    }

    override fun setContentView(): Int {
        return R.layout.activity_choose_suggest_real_line
    }
}
