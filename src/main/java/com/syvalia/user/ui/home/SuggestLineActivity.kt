/*
 * Shows the lines suggested between a start and an end point and lets the user swap, re-pick or
 * open one of them. The companion start puts the names and coordinates into intent extras, and
 * initView reads them into the four coordinate fields before the first request. Each getData call
 * sends the current coordinates, the city and the realTime flag to HttpManager.suggestLine.
 * SuggestLineDataSubscriber then refills the shared lines list and refreshes the adapter. Tapping
 * a row reads the same fields and lines to open the next screen.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Line
import com.syvalia.user.network.entity.Position
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.LineAdapter
import com.syvalia.user.ui.realtime.ChooseRealSuggestActivity
import kotlinx.android.synthetic.main.activity_suggest_line.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class SuggestLineActivity : TransparentStatusBarActivity() {
    /**
     * Read once from the intent on first use and never changes afterwards; it is false when the
     * extra is absent.
     */
    private val realTime by lazy {
        intent.getBooleanExtra("realTime", false)
    }

    companion object {
        fun start(
            activity: BaseActivity,
            startName: String,
            endName: String,
            startLat: Double,
            startLon: Double,
            endLat: Double,
            endLon: Double,
            nearbys: List<Position>?,
            realTime: Boolean = false
        ) {
            // These keys must match the ones initView reads, or the coordinates silently fall back
            // to 0.0.
            activity.startActivity<SuggestLineActivity>(
                "startName" to startName,
                "endName" to endName,
                "startLat" to startLat,
                "startLon" to startLon,
                "endLat" to endLat,
                "endLon" to endLon,
                "stations" to nearbys,
                "realTime" to realTime
            )
        }
    }

    override fun setContentView(): Int = R.layout.activity_suggest_line

    /**
     * Hold the current route and change when the user swaps the ends or picks a new place, so
     * every request and every row tap uses the latest values.
     */
    private var endLat = 0.0
    private var endLon = 0.0
    private var startLat = 0.0
    private var startLon = 0.0

    override fun initClick() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_change).setOnClickListener {
            val start = tv_start.text
            val end = tv_end.text
            tv_start.text = end
            tv_end.text = start
            // The start values are saved before they are overwritten. For example, start (1, 2)
            // and end (3, 4) become start (3, 4) and end (1, 2).
            val lat = startLat
            val lon = startLon
            startLat = endLat
            startLon = endLon
            endLat = lat
            endLon = lon
            // The list is fetched again because the direction of travel has changed.
            getData()
        }
        tv_start.setOnClickListener { startActivityForResult<ChooseOriginActivity>(1) }
        tv_end.setOnClickListener { startActivityForResult<ChooseEndActivity>(2) }
        // The position indexes lines, which the subscriber replaces on each response, so a row
        // always maps to the most recent result.
        adapter.setOnItemClickListener { _, position ->
            if (realTime) {
                startActivity<ChooseRealSuggestActivity>(
                    "startLat" to startLat,
                    "startLon" to startLon,
                    "endLat" to endLat,
                    "endLon" to endLon,
                    "lineId" to lines[position].id,
                    "start" to lines[position].start,
                    "end" to lines[position].end,
                    "startName" to tv_start.text.toString(),
                    "endName" to tv_end.text.toString()
                )
            } else {
                ChooseSuggestActivity.start(
                    this, startLat, startLon, lines[position].id, lines[position].dis, endLat, endLon,
                    tv_start.text.toString(), tv_end.text.toString()
                )
            }
        }

    }


    override fun initView() {
        titleBar.gone()
        tv_start.text = intent.getStringExtra("startName")
        tv_end.text = intent.getStringExtra("endName")
        startLat = intent.getDoubleExtra("startLat", 0.0)
        startLon = intent.getDoubleExtra("startLon", 0.0)
        endLat = intent.getDoubleExtra("endLat", 0.0)
        endLon = intent.getDoubleExtra("endLon", 0.0)
        lv_line.layoutManager = LinearLayoutManager(this)
        // Mode.None appears to turn off pull-to-refresh and load-more, so new data arrives only
        // through getData.
        lv_line.mode = SwipeRefreshRecyclerLayout.Mode.None
        lv_line.setAdapter(adapter)
        getData()
    }

    /**
     * Internal so SuggestLineDataSubscriber can clear and refill it. The adapter wraps this same
     * list, which is why notifyDataSetChanged alone shows the new rows.
     */
    internal val lines = arrayListOf<Line>()
    internal val adapter by lazy { LineAdapter(lines, false) }

    private fun getData() {
        HttpManager.suggestLine(
            SyvaliaApp.cityId,
            startLat,
            startLon,
            endLat,
            endLon,
            realTime
        ).defaultScheduler()
            .subscribe(
                SuggestLineDataSubscriber(
                    this,
                    true,
                    this
                )
            )

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or a missing result leaves the route unchanged and sends no request.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1) {
                startLat = data.getDoubleExtra("lat", 0.0)
                startLon = data.getDoubleExtra("lon", 0.0)
                tv_start.text = data.getStringExtra("name")
            } else {
                endLat = data.getDoubleExtra("lat", 0.0)
                endLon = data.getDoubleExtra("lon", 0.0)
                tv_end.text = data.getStringExtra("name")
            }
            getData()
        }
    }

}
