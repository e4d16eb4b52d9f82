/*
 * Shows the bookable shifts for one day and lets the user step forward up to 14 days from today
 * and back again. The next and previous buttons change the day held in timeLong and timeOffset,
 * redraw the date label, then call getData. getData refills the datas list that the adapter shares
 * and hands the server time to the adapter. Tapping a row runs the purchase checks first, then
 * forwards the shift and the caller's location extras to ConfirmLineActivity. The two companion
 * launchers differ: start sends lineId and isTu, and startNew sends cityId.
 */
package com.syvalia.user.ui.home

import android.support.v7.widget.LinearLayoutManager
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.utils.toTime
import cn.sinata.xldutils.utils.toWeek
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.Shift
import com.syvalia.user.network.entity.ShiftList
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.ShiftAdapter
import kotlinx.android.synthetic.main.activity_choose_line.*
import org.jetbrains.anko.startActivity

/**
 * 描述：查询班次
 */

class ChooseLineActivity : TransparentStatusBarActivity() {


    /**
     * Only start() puts "isTu"; startNew() does not, so on that path this reads false.
     */
    private val isTu: Boolean by lazy { intent.getBooleanExtra("isTu", false) }

    val datas = ArrayList<Shift>()

    /**
     * The adapter is built over the same datas instance, so getData's clear and addAll change the
     * rows without a new adapter.
     */
    val adapter by lazy { ShiftAdapter(datas, isTu) }

    override fun initClick() {
        iv_back.setOnClickListener { finish() }
        tv_next.setOnClickListener {
            // One day is 86,400,000 ms, which fits in an Int. Adding it keeps the time of day, so
            // timeLong always equals launch time plus timeOffset days.
            timeLong += 24 * 60 * 60 * 1000
            timeOffset++
            showDate()
            // Hiding next at 14 caps the window at 15 days, today through today+14.
            if (timeOffset == 14) {
                tv_next.gone()
            }
            tv_pre.visible()
            getData()
        }
        tv_pre.setOnClickListener {
            timeLong -= 24 * 60 * 60 * 1000
            timeOffset--
            showDate()
            // Hiding previous at 0 stops the user paging to days before launch.
            if (timeOffset == 0) {
                tv_pre.gone()
            }
            tv_next.visible()
            getData()
        }
        tv_early.setOnClickListener {
            tv_early.isChecked = true
            tv_near.isChecked = false
            adapter.setIsHide(false)
        }
        tv_near.setOnClickListener {
            tv_early.isChecked = false
            tv_near.isChecked = true
            adapter.setIsHide(true)
        }
        adapter.setOnItemClickListener { view, position ->
            if (view?.alpha == 0.3f) {
                myToast("该班次无法购买")
            } else if (datas[position].stopTime * 60 * 1000 + System.currentTimeMillis() > datas[position].yjddsjc.toLong()) {
                myToast("该班次无法购买")
            } else if (datas[position].remainingNum == 0) {
                myToast("该班次已无车票")
            } else {
                // timeLong carries the chosen day. The coordinate and distance extras are read
                // from this intent and default to 0 when absent.
                ConfirmLineActivity.start(this, false, datas[position].shiftId, datas[position].siteId, datas[position].siteIdEnd, datas[position].startTime, timeLong, datas[position].yjddsjc
                        , datas[position].carNum, isTu, datas[position].siteName, datas[position].siteNameEnd, datas[position].siteName, datas[position].money, datas[position].vehicleType, datas[position].yjdd, datas[position].zdTime, datas[position].yu, datas[position].stopTime
                        , datas[position].mbShiftId, intent.getStringExtra("startNameInput"), intent.getStringExtra("endNameInput"),
                        intent.getDoubleExtra("startLat", 0.0), intent.getDoubleExtra("startLon", 0.0), intent.getDoubleExtra("endLat", 0.0)
                        , intent.getDoubleExtra("endLon", 0.0), intent.getLongExtra("jlStart", 0), intent.getLongExtra("jlEnd", 0))
            }

        }
    }

    override fun setContentView(): Int {
        return R.layout.activity_choose_line
    }

    /**
     * timeOffset counts days from launch, and the buttons keep it within 0..14.
     */
    private var timeOffset = 0
    private var timeLong = System.currentTimeMillis()
    override fun initView() {
        setTitle("查询班次")
        cl_title.gone()
        showDate()
        lv_line.mode = SwipeRefreshRecyclerLayout.Mode.None
        lv_line.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        lv_line.adapter = adapter
        getData()
    }


    private fun showDate() {
        // For 5 March this yields "03月05日 " plus the weekday, which becomes "3月05日 …"; only the
        // month's zero is dropped.
        val timestr = timeLong.toTime("MM月dd日 ") + timeLong.toWeek()
        // 去掉月份的前导零
        tv_date.text = if (timestr.startsWith("0")) timestr.substring(1) else timestr
    }

    /**
     * These default to 0 when the extra is absent. start() passes no cityId, so the chosen city is
     * used on that path.
     */
    private val cityId: Int by lazy { intent.getIntExtra("cityId", SyvaliaApp.cityId) }
    private val siteId: Int by lazy { intent.getIntExtra("siteId", 0) }
    private val startLat: Double by lazy { intent.getDoubleExtra("startLat", 0.0) }
    private val startLon: Double by lazy { intent.getDoubleExtra("startLon", 0.0) }
    private fun getData() {
        // The day is sent as yyyy-MM-dd. siteId, startLat and startLon fall back to 0 when the
        // launcher gave none.
        HttpManager.shiftList(cityId, timeLong.toTime("yyyy-MM-dd"), siteId, startLat, startLon)
                .defaultScheduler()
                .subscribe(object : ResultDataSubscriber<ShiftList>(this) {
                    override fun onSuccess(msg: String?, data: ShiftList?) {
                        // Replacing rather than appending keeps each day's list limited to that
                        // day's shifts.
                        datas.clear()
                        datas.addAll(data!!.shift)
                        adapter.setXttime(data.xtTime.toLong())
                        dismissDialog()
                    }

                    override fun isShowToast(): Boolean = true

                    // Both outcomes dismiss the dialog. On error the previous day's rows stay in
                    // datas.
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        dismissDialog()
                    }
                })
    }
    companion object {
        fun start(act: BaseActivity, startName: String, endName: String,
                  lineId: Int, siteId: Int, isTu: Boolean, startNameInput: String? = null, endNameInput: String? = null, startLat: Double? = null, startLon: Double? = null, endLat: Double? = null, endLon: Double? = null, jlStart: Long? = null, jlEnd: Long? = null) {
            // cityId is not sent here, so the cityId property falls back to SyvaliaApp.cityId.
            act.startActivity<ChooseLineActivity>("startName" to startName, "endName" to endName, "lineId" to lineId, "siteId" to siteId, "isTu" to isTu, "startNameInput" to startNameInput, "endNameInput" to endNameInput
                    , "startLat" to startLat, "startLon" to startLon, "endLat" to endLat, "endLon" to endLon, "jlStart" to jlStart, "jlEnd" to jlEnd)
        }

        fun startNew(act: BaseActivity, startName: String, endName: String,
                     cityId: Int, siteId: Int, startNameInput: String? = null,
                     endNameInput: String? = null, startLat: Double? = null,
                     startLon: Double? = null, endLat: Double? = null, endLon: Double? = null, jlStart: Long? = null, jlEnd: Long? = null) {
            // isTu is not sent here, so this screen and ConfirmLineActivity receive false.
            act.startActivity<ChooseLineActivity>("startName" to startName, "endName" to endName, "cityId" to cityId, "siteId" to siteId, "startNameInput" to startNameInput, "endNameInput" to endNameInput
                    , "startLat" to startLat, "startLon" to startLon, "endLat" to endLat, "endLon" to endLon, "jlStart" to jlStart, "jlEnd" to jlEnd)
        }
    }
}
