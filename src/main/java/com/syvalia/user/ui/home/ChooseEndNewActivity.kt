/*
 * Lets the user search for a place by keyword within one city and hands the chosen place back to
 * the calling screen. initView copies the app's current city into cityId and runs a search when
 * the keyboard's search key is pressed. search asks HttpManager for matches on cityId and the
 * keyword, then refills positions and strings together. Tapping a row returns that Position's
 * fields as result extras. Tapping the city label opens OpenCityActivity, and its reply changes
 * cityId and empties the list.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.gone
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.utils.myToast
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.visible
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.CityCountryHome
import com.syvalia.user.network.entity.Position
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.SearchPositionAdapter
import org.jetbrains.anko.internals.AnkoInternals

class ChooseEndNewActivity : TransparentStatusBarActivity() {
    /**
     * Holds 0 until initView copies SyvaliaApp.cityId, and is replaced by the id from the city
     * picker's reply.
     */
    private var cityId = 0
    internal val strings = ArrayList<String>()
    /**
     * Row i of the adapter is strings[i], and it must stay at the same index as positions[i] so
     * that a click can look up the matching Position.
     */
    internal val adapter by lazy { SearchPositionAdapter(strings) }
    /**
     * Replaced in search at the same time as strings, so both lists always have the same length.
     */
    internal val positions = arrayListOf<Position>()

    override fun initClick() {
        findViewById<TextView>(R.id.tv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_city).setOnClickListener {
            // Uses request code 1. onActivityResult reads the reply's "name" and "id" extras.
            AnkoInternals.internalStartActivityForResult(this, OpenCityActivity::class.java, 1, arrayOf("global" to false))
        }
        findViewById<ImageView>(R.id.iv_clear).setOnClickListener {
            findViewById<EditText>(R.id.et_search).setText("")
        }
        // The result reuses the incoming intent with the extras added. cityId is the city the
        // search ran against, which may differ from SyvaliaApp.cityId if the user changed city
        // in the picker.
        adapter.setOnItemClickListener { _, i ->
            this.setResult(Activity.RESULT_OK, intent
                    .putExtra("name", positions[i].name)
                    .putExtra("lat", positions[i].lat)
                    .putExtra("lon", positions[i].lon)
                    .putExtra("id", positions[i].id)
                    .putExtra("cityId", cityId)
            )
            finish()
        }
    }

    override fun setContentView() = R.layout.activity_choose_end_new


    override fun initView() {
        titleBar.gone()
        // Copied once here, so a later city pick changes only this screen's cityId.
        cityId = SyvaliaApp.cityId
        findViewById<TextView>(R.id.tv_city).text = SyvaliaApp.chooseCityName
        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).setMode(SwipeRefreshRecyclerLayout.Mode.None)
        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false))
        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).adapter = adapter
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val imm = findViewById<EditText>(R.id.et_search).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
                val s = findViewById<EditText>(R.id.et_search).text.toString()
                // Only a fully empty field shows the toast. Text of spaces is not empty, so a
                // query like " " is sent.
                if (s.isEmpty()) {
                    myToast("请输入搜索内容")
                } else {
                    search(s)
                }
            }
            // Returning false means the action is not reported as consumed, so the editor's
            // default handling still runs.
            return@setOnEditorActionListener false
        }
    }

    private fun search(keyword: String) {
        HttpManager.getPointByAddress(cityId, keyword).defaultScheduler().subscribe(object : ResultDataSubscriber<CityCountryHome>(this) {
            override fun isShowToast() = true
            override fun onSuccess(msg: String?, data: CityCountryHome?) {
                if (data != null) {
                    // Results replace the previous ones rather than adding to them. Both lists are
                    // cleared before filling so that index i lines up in each.
                    positions.clear()
                    strings.clear()
                    positions.addAll(data.list)
                    strings.addAll(positions.map { it.name })
                    // With no matches, the title is hidden and the list's load-more text becomes
                    // the no-results message. Any match restores the title and blanks that text.
                    if (strings.isEmpty()) {
                        findViewById<TextView>(R.id.tv_title).gone()
                        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).setLoadMoreText("没有搜索到相关站点")
                    } else {
                        findViewById<TextView>(R.id.tv_title).visible()
                        findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_position).setLoadMoreText("")
                    }
                    adapter.notifyDataSetChanged()
                }
                // Runs whether or not data was null, so the loading dialog always closes on
                // success.
                dismissDialog()
            }

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            findViewById<TextView>(R.id.tv_city).text = data.getStringExtra("name")
            // Falls back to 0 if the reply has no "id" extra.
            cityId = data.getIntExtra("id", 0)
            // Only strings is cleared, and the adapter reads only strings, so the list shows no
            // rows until the next search refills both lists.
            strings.clear()
            adapter.notifyDataSetChanged()
        }
    }
}
