/*
 * Shows the cities returned by the server in a three-column grid, with a header that holds the
 * located city's name and an "unopened" notice. Tapping the header or a grid item closes the
 * screen with an OK result that carries "isKai", "name" and "id" extras. When the "global" extra
 * is true, the choice is also written into SyvaliaApp's shared fields. The click handlers index
 * the same cities list that getData fills and the adapter displays, so that list instance must
 * stay shared.
 */
package com.syvalia.user.ui.home

import android.app.Activity
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.network.HttpManager
import com.syvalia.user.network.entity.OpenCity
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.home.adapter.CityAdapter

class OpenCityActivity : TransparentStatusBarActivity() {
    override fun initClick() {
        headerView.findViewById<TextView>(R.id.tv_location).setOnClickListener {
            // Global mode makes the located city the app-wide choice by copying its stored local
            // module flags and sort, and its id, dai and needAuth from the open-city list (id 0,
            // dai and needAuth kept, when not open). Otherwise only the result is returned and
            // shared state is untouched.
            if (global) {
                SyvaliaApp.chooseCityName = SyvaliaApp.cityName
                SyvaliaApp.cxModule = SyvaliaApp.cxModuleLocal
                SyvaliaApp.ssModule = SyvaliaApp.ssModuleLocal
                SyvaliaApp.texModule = SyvaliaApp.texModuleLocal
                SyvaliaApp.dzModule = SyvaliaApp.dzModuleLocal
                SyvaliaApp.wycModule = SyvaliaApp.wycModuleLocal
                SyvaliaApp.sfcModule = SyvaliaApp.sfcModuleLocal
                SyvaliaApp.sort = SyvaliaApp.sortLocal
                // If the fetch has not returned yet, cities is empty, so this is null: cityId
                // becomes 0, and dai and needAuth keep their previous values.
                val open = cities.firstOrNull { it.name == SyvaliaApp.cityName }
                SyvaliaApp.cityId = open?.id ?: 0
                SyvaliaApp.dai = open?.isGenerationCalling ?: SyvaliaApp.dai
                SyvaliaApp.needAuth = open?.isAuthentication ?: SyvaliaApp.needAuth

                // isKai is passed through unchanged, so a located city that is not open returns
                // isKai false together with whatever cityId was just set.
                setResult(Activity.RESULT_OK, intent.putExtra("isKai", SyvaliaApp.isKai).putExtra("name", SyvaliaApp.cityName)
                    .putExtra("id", SyvaliaApp.cityId))
            } else {
                // In non-global mode, tapping an unopened located city does nothing, and the
                // screen stays open.
                if (!SyvaliaApp.isKai) return@setOnClickListener
                setResult(Activity.RESULT_OK, intent.putExtra("isKai", SyvaliaApp.isKai).putExtra("name", SyvaliaApp.cityName)
                    .putExtra("id", SyvaliaApp.cityId))
            }
            finish()
        }
        // i is used directly as an index into cities, so the adapter's positions must match that
        // list.
        adapter.setOnItemClickListener { _, i ->
            if (global) {
                SyvaliaApp.chooseCityName = cities[i].name
                SyvaliaApp.cityId = cities[i].id
                SyvaliaApp.cxModule = cities[i].cxModule
                SyvaliaApp.ssModule = cities[i].ssModule
                SyvaliaApp.texModule = cities[i].texModule
                SyvaliaApp.dzModule = cities[i].dzModule
                SyvaliaApp.wycModule = cities[i].wycModule
                SyvaliaApp.sfcModule = cities[i].sfcModule
                SyvaliaApp.sort = cities[i].sort
                SyvaliaApp.dai = cities[i].isGenerationCalling
                SyvaliaApp.needAuth = cities[i].isAuthentication

            }
            // The result always sends isKai true, because grid items come only from the open-city
            // list; this runs in both modes.
            setResult(Activity.RESULT_OK, intent.putExtra("isKai", true).putExtra("name", cities[i].name).putExtra("id", cities[i].id))
            finish()
        }
    }

    /**
     * Defaults to true when the caller sends no "global" extra.
     */
    private val global by lazy { intent.getBooleanExtra("global", true) }
    /**
     * getData appends to this list without clearing it, so loading it a second time would
     * duplicate its entries.
     */
    internal val cities = ArrayList<OpenCity>()
    internal val adapter by lazy { CityAdapter(cities) }
    /**
     * Inflated against the refresh layout only for layout params; attachToRoot is false, so the
     * adapter's setHeaderView places it.
     */
    private val headerView: View by lazy {
        LayoutInflater.from(this).inflate(
            R.layout.layout_city_header, findViewById<SwipeRefreshRecyclerLayout>(
                R.id.swipeRefreshLayout
            ), false
        )
    }

    override fun initView() {
        setTitle("城市切换")
        findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout).setLayoutManager(GridLayoutManager(this, 3))
        // With mode None, the list is loaded only by the getData call in initView.
        findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout).setMode(SwipeRefreshRecyclerLayout.Mode.None)
        findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout).setAdapter(adapter)
        // The header shows SyvaliaApp.cityName and shows the unopened notice only when isKai is
        // false.
        adapter.setHeaderView(headerView)
        (headerView.findViewById<TextView>(R.id.tv_location)).text = SyvaliaApp.cityName
        (headerView.findViewById<TextView>(R.id.tv_unopen)).visibility = if (SyvaliaApp.isKai) View.GONE else View.VISIBLE
        getData()
    }

    private fun getData() {
        HttpManager.openCity().defaultScheduler().subscribe(object : ResultDataSubscriber<ArrayList<OpenCity>>(this) {
            override fun onSuccess(msg: String?, data: ArrayList<OpenCity>?) {
                // Null data leaves the list as it is, but the dialog is still dismissed.
                data?.let { cities.addAll(it);adapter.notifyDataSetChanged() }
                dismissDialog()
            }

            override fun isShowToast(): Boolean {
                return true
            }

            override fun onError(code: Int, msg: String) {
                // The super call keeps the subscriber's own error handling before the dialog is
                // dismissed.
                super.onError(code, msg)
                dismissDialog()
            }
        })
    }

    override fun setContentView(): Int {
        return R.layout.activity_open_city
    }
}
