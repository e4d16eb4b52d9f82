/*
 * Hosts the app's four bottom tabs as fragments in a ViewPager that is kept in sync with a tab
 * bar. While it lives, it keeps a socket service running and streams the user's location to it.
 * onCreate builds the tabs, stores itself in SyvaliaApp and starts the service, and initTab then
 * starts location updates. Each update is saved in SyvaliaApp and sent as a LOCATION_USER message.
 * Page changes restyle the status bar and reload the shown fragment, activity results go to
 * fragments by request code, and onDestroy stops both the service and location.
 */
package com.syvalia.user.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import cn.sinata.rxnetty.NettyClient
import cn.sinata.xldutils.activity.BaseActivity
import cn.sinata.xldutils.utils.SPUtils
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.github.zackratos.ultimatebar.UltimateBar
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.R
import com.syvalia.user.ui.home.HomeFragment
import com.syvalia.user.ui.login.LoginActivity
import com.syvalia.user.ui.mine.MineFragment
import com.syvalia.user.ui.news.NewsFragment
import com.syvalia.user.ui.ticket.TicketFragment
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : BaseActivity() {

    // Read from the launching intent on first access only; it is false when the extra is absent.
    val isKai: Boolean by lazy {
        intent.getBooleanExtra("isKai", false)
    }

    // Index order 0 home, 1 news, 2 ticket, 3 mine must match titles, both icon lists and the
    // casts in onPageSelected and onActivityResult.
    private val fragments: ArrayList<Fragment> = ArrayList()
    val titles = arrayListOf("首页", "资讯", "车票", "我的")
    //tab选中显示的图片
    val iconChecked = arrayListOf(
            R.mipmap.tab_home_selected,
            R.mipmap.tab_news_selected,
            R.mipmap.tab_ticket_selected,
            R.mipmap.tab_me_selected
    )
    //tab未选中显示的图片
    val iconUnchecked = arrayListOf(
            R.mipmap.tab_home,
            R.mipmap.tab_news,
            R.mipmap.tab_ticket,
            R.mipmap.tab_me
    )

    // Created on first use, which happens in initLocation.
    private val aMapLocationClient: AMapLocationClient by lazy { AMapLocationClient(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        UltimateBar.with(this)
                .create()
                .immersionBar()
        initTab()
        SyvaliaApp.mainActivity = this
        NettyClient.getInstance().startService()
    }

    /**
     * 初始化底部tab导航
     */
    private fun initTab() {
        fragments.add(HomeFragment())
        fragments.add(NewsFragment())
        fragments.add(TicketFragment())
        fragments.add(MineFragment())
        // A limit of 4 with four pages keeps every other page's fragment alive, so switching back
        // does not rebuild them.
        view_pager.offscreenPageLimit = 4
        view_pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // Hands out the instances already built into fragments instead of creating new
                // ones.
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }
        }
        view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {

            override fun onPageSelected(position: Int) {
                // Keeps the tab bar in step when the user swipes rather than taps.
                tab_bar.currentTab = position
                // Home and mine use the default immersive bar; news and ticket also request dark
                // status bar icons.
                if (position == 0 || position == 3) {
                    UltimateBar.with(this@MainActivity)
                            .create()
                            .immersionBar()
                } else {
                    UltimateBar.with(this@MainActivity)
                            .statusDark(true)
                            .create()
                            .immersionBar()
                }
                // Reloads the page just shown; the ticket page (2) gets no refresh here.
                when (position) {
                    3 -> {
                        //我的
                        (fragments[3] as MineFragment).getData()
                    }
                    1 -> {
                        (fragments[1] as NewsFragment).refresh()
                    }
                    0 -> (fragments[0] as HomeFragment).getData()
                }
            }
        })
        val list = ArrayList<CustomTabEntity>()
        // Builds one tab entry per index, reading its title and icons from the parallel lists
        // through the captured i.
        for (i in 0..3) {
            val entity = object : CustomTabEntity {
                override fun getTabUnselectedIcon(): Int {
                    return iconUnchecked[i]
                }

                override fun getTabSelectedIcon(): Int {
                    return iconChecked[i]
                }

                override fun getTabTitle(): String {
                    return titles[i]
                }
            }
            list.add(entity)
        }
        tab_bar.setTabData(list)
        tab_bar.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Tab taps only move the pager, so its onPageSelected runs the same restyle and
                // refresh as a swipe.
                view_pager.currentItem = position
            }

            override fun onTabReselect(position: Int) {
            }
        })
        initLocation()
    }

    // Read from preferences once, on the first location update, and reused for every later
    // message.
    @get:JvmName("userIdValue") private val userId: Int by lazy { SPUtils.instance().getInt("userId") }

    private fun initLocation() {
        val option = AMapLocationClientOption()
        // Asks for a fix every 5000 ms in high-accuracy mode.
        option.interval = 5000
        option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        aMapLocationClient.setLocationOption(option)
        aMapLocationClient.setLocationListener {
            SyvaliaApp.lat = it.latitude
            SyvaliaApp.lon = it.longitude
            // The JSON is built by hand; with id 12 it reads
            // {"con":{"id":12,"lon":"113.2","lat":"23.1"},"method":"LOCATION_USER","code":"0","msg":"SUCCESS"},
            // so lon and lat are quoted and id is not.
            NettyClient.getInstance().sendMessage("{\"con\":{\"id\":$userId,\"lon\":\"${SyvaliaApp.lon}\",\"lat\":\"${SyvaliaApp.lat}\"},\"method\":\"LOCATION_USER\",\"code\":\"0\",\"msg\":\"SUCCESS\"" + "}")
        }
        aMapLocationClient.startLocation()
    }

    fun switchTab(index: Int) {
        view_pager.currentItem = index
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Code 1 goes to home and news, and 4 goes to mine. Code 400 with RESULT_OK opens login
        // and closes this screen. Other codes are ignored.
        when (requestCode) {
            1 -> {
                fragments[0].onActivityResult(requestCode, resultCode, data)
                fragments[1].onActivityResult(requestCode, resultCode, data)
            }
            4 -> {
                fragments[3].onActivityResult(requestCode, resultCode, data)
            }
            400 -> {//登陆
                if (resultCode == Activity.RESULT_OK) {
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                }
            }
        }

    }

    override fun onResume() {
        // Rechecks the socket connection each time the screen returns to the foreground, before
        // the base onResume runs.
        NettyClient.getInstance().checkNettyState()
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the socket service, ends location updates and releases the location client.
        NettyClient.getInstance().stopService()
        aMapLocationClient.stopLocation()
        aMapLocationClient.onDestroy()
    }
}
