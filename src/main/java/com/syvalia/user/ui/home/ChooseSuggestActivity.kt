/*
 * Lists the stations suggested for one line and lets the user pick one. A caller opens the screen
 * through the companion's start, which puts the start and end coordinates, the names, the line id
 * and a distance into the intent. initView sets up the list and fetches the stations once,
 * appending them to the list the adapter shows. Tapping a row sends that row's station data and
 * the intent values on to ChooseLineActivity.
 */
package com.syvalia.user.ui.home

import android.support.v7.widget.LinearLayoutManager
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.SearchStation
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.SuggestLineDetailAdapter
import org.jetbrains.anko.find
import org.jetbrains.anko.setBackgroundColorResource
import org.jetbrains.anko.startActivity

class ChooseSuggestActivity : TransparentStatusBarActivity() {

    companion object {

        /**
         * All nine values go into intent extras under the keys this class reads back; dis is
         * stored as a Long.
         */
        fun start(activity: BaseActivity
                  , startLat: Double, startLon: Double, lineId: Int, dis: Long,
                  endLat: Double, endLon: Double,
                  startName: String, endName: String) {
            activity.startActivity<ChooseSuggestActivity>(
                    "startLat" to startLat, "startLon" to startLon
                    , "endLat" to endLat, "endLon" to endLon
                    , "lineId" to lineId, "dis" to dis
                    , "startName" to startName, "endName" to endName
            )
        }
    }

    /**
     * The adapter and the click handler share this list, so an index from the adapter points
     * straight at the matching station.
     */
    internal val datas = ArrayList<SearchStation>()

    internal val adapter: SuggestLineDetailAdapter by lazy {
        SuggestLineDetailAdapter(datas)
    }

    /**
     * Read once on first use; it is 0 if the extra is absent.
     */
    private val dis: Long by lazy {
        intent.getLongExtra("dis", 0)
    }

    override fun setContentView() = R.layout.base_recyclerview_layout

    override fun initClick() {

        // The distance passed is the station's dis minus this screen's dis, e.g. 1500 - 400 =
        // 1100, followed by the unchanged dis; istu equal to 1 becomes true.
        adapter.setOnItemClickListener { _, i ->
            ChooseLineActivity.start(this, datas[i].startName, datas[i].endName,
                    datas[i].lineId, datas[i].siteId, datas[i].istu == 1,
                    intent.getStringExtra("startName"),
                    intent.getStringExtra("endName"),
                    intent.getDoubleExtra("startLat", 0.0),
                    intent.getDoubleExtra("startLon", 0.0),
                    intent.getDoubleExtra("endLat", 0.0),
                    intent.getDoubleExtra("endLon", 0.0),
                    datas[i].dis - dis, dis)
        }
    }

    override fun initView() {
        setTitle("选择站点")
        val slrl: SwipeRefreshRecyclerLayout = find(R.id.lv_list)
        slrl.setBackgroundColorResource(R.color.page_bg)
        slrl.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        slrl.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        slrl.setAdapter(adapter)
        // Stations are requested only here, so the list is filled once per screen.
        getData()
    }

    private fun getData() {
        HttpManager.suggestLineDetail(SyvaliaApp.cityId, intent.getDoubleExtra("startLat", 0.0),
                intent.getDoubleExtra("startLon", 0.0), intent.getIntExtra("lineId", 0), dis)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<ArrayList<SearchStation>>(this) {
                    override fun onSuccess(msg: String?, data: ArrayList<SearchStation>?) {
                        // A null result adds nothing, but the dialog is still dismissed.
                        if (data != null) {
                            datas.addAll(data)
                            adapter.notifyDataSetChanged()
                        }
                        dismissDialog()
                    }

                    override fun onError(code: Int, msg: String) {
                        // Both outcomes call dismissDialog, so neither success nor error leaves it
                        // open.
                        super.onError(code, msg)
                        dismissDialog()
                    }

                    override fun isShowToast() = true
                })

    }
}
