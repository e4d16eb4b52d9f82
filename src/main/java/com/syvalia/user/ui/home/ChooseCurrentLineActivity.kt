/*
 * Shows the shifts that `HttpManager.suggestLine` returns for a city and a pair of start and end
 * coordinates, and hands a chosen shift on to `ConfirmLineActivity`. `start` packs the search
 * inputs into intent extras. The lazy fields read those extras back, and `getData` loads the
 * results into `lines`, a list the adapter shares. The click handler refuses a shift that is
 * dimmed, past its cut-off or sold out. Otherwise it forwards that shift's fields together with
 * the original extras.
 */
package com.syvalia.user.ui.home

import android.support.v7.widget.LinearLayoutManager
import android.widget.TextView

import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible

import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Shift
import com.syvalia.user.network.entity.ShiftList
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.CurrentLineAdapter

import org.jetbrains.anko.internals.AnkoInternals

class ChooseCurrentLineActivity : TransparentStatusBarActivity() {

    private val lv_line: SwipeRefreshRecyclerLayout by lazy { findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_list) }
    val tv_empty: TextView by lazy { findViewById<TextView>(cn.sinata.xldutils.R.id.tv_empty) }
    /**
     * The adapter gets this same list instance, so `getData` refills it in place instead of
     * replacing it.
     */
    val lines = ArrayList<Shift>()
    val adapter: CurrentLineAdapter by lazy { CurrentLineAdapter(lines) }
    /**
     * Any missing extra reads as 0 or 0.0, and the query goes out with that value.
     */
    private val cityId: Int by lazy { intent.getIntExtra("cityId",0) }
    private val startLat: Double by lazy { intent.getDoubleExtra("startLat",0.0) }
    private val startLon: Double by lazy { intent.getDoubleExtra("startLon",0.0) }
    private val endLat: Double by lazy { intent.getDoubleExtra("endLat",0.0) }
    private val endLon: Double by lazy { intent.getDoubleExtra("endLon",0.0) }

    override fun initClick() {
        adapter.setOnItemClickListener { view, i ->
            if(view!=null&&view.alpha==0.3f){
                myToast("该班次无法购买")
                return@setOnItemClickListener
            }

            // A shift that arrives before the stop time has passed can no longer be bought
            if(lines[i].stopTime*60*1000+System.currentTimeMillis()>lines[i].yjddsjc.toLong()){
                myToast("该班次无法购买")
                return@setOnItemClickListener
            }
            // Only an exact zero blocks the sale, so a negative count passes this check.
            if(lines[i].remainingNum==0){
                myToast("该班次已无车票")
                return@setOnItemClickListener
            }
            // The coordinates and `jlStart`/`jlEnd` are read from the intent again here, with the
            // same 0 defaults as the lazy fields. The current time is passed as one argument, and
            // `yjdd` is passed twice.
            ConfirmLineActivity.start(this,true,
                lines[i].shiftId,lines[i].siteId,lines[i].siteIdEnd,
                lines[i].yjdd,System.currentTimeMillis(),lines[i].yjddsjc,lines[i].carNum,false,
                lines[i].startName,lines[i].siteNameEnd,lines[i].siteName,lines[i].money,
                lines[i].vehicleType,lines[i].yjdd,lines[i].zdTime,lines[i].yu,lines[i].stopTime,
                lines[i].mbShiftId,intent.getStringExtra("startNameInput"),intent.getStringExtra("endNameInput"),
                intent.getDoubleExtra("startLat",0.0),intent.getDoubleExtra("startLon",0.0),
                intent.getDoubleExtra("endLat",0.0),intent.getDoubleExtra("endLon",0.0),
                    intent.getLongExtra("jlStart",0),intent.getLongExtra("jlEnd",0)
                    ,lines[i].busTime,lines[i].busStartTime,lineId = lines[i].lineId,
                    carId = lines[i].carId
            )
        }
    }

    override fun initView() {
        setTitle("查询班次")
        lv_line.setMode(SwipeRefreshRecyclerLayout.Mode.None)
        lv_line.setLayoutManager(LinearLayoutManager(this))
        lv_line.setAdapter(adapter)

        // The dialog opens before the request, and both `onSuccess` and `onError` close it.
        showDialog("查询中...")
        getData()
    }

    private fun getData() {
        HttpManager.suggestLine(cityId,startLat,startLon,endLat,endLon,true)
            .defaultScheduler()
            .subscribe(object : ResultDataSubscriber<Any>(this) {

                override fun onSuccess(msg: String?, data: Any?) {
                    (data as ShiftList?)?.let {
                        // Clearing first means a repeated load replaces the old shifts instead of
                        // adding to them.
                        lines.clear()
                        lines.addAll(it.shift)
                        adapter.setXttime(it.xtTime.toLong())
                        if (lines.isEmpty()) tv_empty.visible()
                        else tv_empty.gone()

                    }
                    dismissDialog()
                }

                override fun isShowToast(): Boolean = true

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                    dismissDialog()
                }
            })
    }

    override fun setContentView(): Int = R.layout.base_recyclerview_layout

    companion object {
        //当前班次
        fun start(act: BaseActivity, startName: String, endName: String, cityId: Int,
                  startNameInput:String?=null,endNameInput:String?=null,
                  startLat:Double?=null,startLon:Double?=null,endLat:Double?=null,endLon:Double?=null,
                  jlStart:Long?=null,jlEnd:Long?=null) {
            // These keys must match the names read by the lazy fields and by the click handler, or
            // those reads fall back to their defaults.
            AnkoInternals.internalStartActivity(
                act,
                ChooseCurrentLineActivity::class.java,
                arrayOf<Pair<String, Any?>>(
                    "startName" to startName,
                    "endName" to endName,
                    "cityId" to cityId,
                    "startNameInput" to startNameInput,
                    "endNameInput" to endNameInput,
                    "startLat" to startLat,
                    "startLon" to startLon,
                    "endLat" to endLat,
                    "endLon" to endLon,
                    "jlStart" to jlStart,
                    "jlEnd" to jlEnd
                )
            )
        }
    }
}
