/*
 * Drives the home screen, the city picker, the ride-hailing page and the "More" page through
 * Robolectric. Each test calls TestEnv.start() first, then launches MainActivity for a phone
 * number. The helpers find the HomeFragment's view and read the R.id.gl_module grid as an ordered
 * list of tile labels, so a test can compare tiles in order and click a tile by its label. The
 * located city comes from the amap.location system property, which is set before the launch it
 * should affect. The city the user chose is read back from SyvaliaApp's static fields.
 */
package com.syvalia.user.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.TestEnv
import com.syvalia.user.account.Ui
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.hitchride.HitchRideActivity
import com.syvalia.user.tickets.newPhone
import com.syvalia.user.tickets.paid
import com.syvalia.user.tickets.place
import com.syvalia.user.tickets.runOf
import com.syvalia.user.ui.home.CityCountryTicketActivity
import com.syvalia.user.ui.home.HitchRideRealNameActivity
import com.syvalia.user.ui.taxi.TaxiActivity
import com.syvalia.user.ui.home.HomeFragment
import com.syvalia.user.ui.home.MoreActivity
import com.syvalia.user.ui.home.NetCarActivity
import com.syvalia.user.ui.home.OpenCityActivity
import com.syvalia.user.ui.news.NewsFragment
import com.syvalia.user.ui.news.adapter.NewsAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home jobs H1, C1, W1, W2: the home tiles, the city choice, the ride-hailing page and "More". */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Value for the amap.location property. When set before launchMain, the home screen shows
     * Yibin's city name, banner and tiles.
     */
    private val yibin = "28.77209,104.63093,0831,宜宾市"
    /**
     * Luzhou tile labels in grid order. homeTilesFollowTheCityOfTheUser zips this list with its
     * screen names, and zip stops at the shorter list, so an added tile needs a matching screen
     * name or it goes unchecked.
     */
    private val luzhouTiles = listOf("城乡专线", "实时拼车", "出租车", "定制出行", "网约车", "顺风车", "更多")
    /**
     * Yibin has fewer tiles than Luzhou. The list is compared whole with assertEquals, so order
     * and count both matter.
     */
    private val yibinTiles = listOf("出租车", "城乡专线", "实时拼车", "顺风车", "更多")

    /**
     * Runs before every test, so each test starts from whatever state TestEnv.start() sets up.
     */
    @Before
    fun setUp() = TestEnv.start()

    /**
     * Takes the first HomeFragment attached to the activity. It throws NoSuchElementException if
     * none is attached, and the !! throws NullPointerException if the fragment has no view yet.
     */
    private fun home(main: MainActivity) = main.supportFragmentManager.fragments.first { it is HomeFragment }.view!!

    /**
     * Casts every child of the grid to TextView, so a non-text child fails with
     * ClassCastException. An empty grid gives an empty list, as on a city with no modules.
     */
    private fun tiles(home: View) = home.findViewById<ViewGroup>(R.id.gl_module).let { g ->
        (0 until g.childCount).map { (g.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Returns the first grid child whose text equals the label. A label that is not shown throws
     * NoSuchElementException instead of returning null.
     */
    private fun tile(home: View, name: String) = home.findViewById<ViewGroup>(R.id.gl_module).let { g ->
        (0 until g.childCount).map { g.getChildAt(it) }.first { (it as TextView).text == name }
    }

    /**
     * Depth-first walk that collects the text of every TextView leaf in layout order. A ViewGroup
     * adds only its children's texts, and leaves that are not TextViews add nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * findViewById returns a platform type here, so an id missing from the view fails with
     * NullPointerException when .text is read.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Opens the city picker from the home city label and returns it only after the list check,
     * because the tests go on to tap row 2.
     */
    private fun openCity(main: MainActivity): OpenCityActivity {
        home(main).findViewById<View>(R.id.tv_city).performClick()
        val open = TestEnv.follow(main, OpenCityActivity::class.java)
        Ui.rows(open.findViewById(R.id.swipeRefreshLayout), 2)
        return open
    }

    /** H1 notice: a ticket's departure time (several numbers) reaches the line and taxi screens, first number marked. */
    @Test
    fun aNoticeWithSeveralNumbersReachesTheLineAndTaxiScreens() {
        // A fresh phone keeps this test's paid ticket away from the users of the other tests.
        val phone = newPhone()
        // Places and pays an order on runOf(3) before the launch, so the app has a paid ticket to
        // announce when the home screen loads.
        paid(phone, place(phone, runOf(3)))
        val main = TestEnv.launchMain(phone)
        // tv_notice is read only once fl_msg is shown. An earlier read could capture text that is
        // not the ticket's notice.
        TestEnv.waitFor("the home notice") { main.findViewById<View>(R.id.fl_msg)?.isShown == true }
        val notice = text(home(main), R.id.tv_notice)
        // The notice is passed as the assertion message, so a failure prints the actual text.
        assertTrue(notice, notice.startsWith("您有一张2"))
        // Each tile's target screen must repeat the home notice exactly, and the check runs once
        // per tile.
        for ((name, type) in listOf("城乡专线" to CityCountryTicketActivity::class.java, "出租车" to TaxiActivity::class.java)) {
            tile(home(main), name).performClick()
            // The notice is looked up through the started screen's decor view, so tv_notice may
            // sit anywhere in that window.
            assertEquals(notice, text(TestEnv.follow(main, type).window.decorView, R.id.tv_notice))
        }
    }

    @Test
    fun homeTilesFollowTheCityOfTheUser() {
        val main = TestEnv.launchMain("13950000001")
        val home = home(main)
        // Waiting for the coupon line ensures the home data has loaded before the banner, notice
        // and tile checks that follow.
        TestEnv.waitFor("coupon line") { text(home, R.id.tv_coupon) == "您有2张优惠券，共11.00元" }
        assertTrue(home.findViewById<SimpleDraweeView>(R.id.iv_banner).uri.toString().endsWith("/stub/files/banner-1.png"))
        // This user has no paid ticket, so the notice frame stays GONE.
        assertEquals(View.GONE, home.findViewById<View>(R.id.fl_msg).visibility)
        assertEquals("泸州市", text(home, R.id.tv_city))
        assertEquals(luzhouTiles, tiles(home))
        // One screen per Luzhou tile, in the same order. The first two tiles both open
        // CityCountryTicketActivity and differ only by the realTime extra checked below.
        val screens = listOf("CityCountryTicketActivity", "CityCountryTicketActivity", "TaxiActivity", "CustomTransActivity",
            "NetCarActivity", "HitchRideActivity", "MoreActivity")
        luzhouTiles.zip(screens).forEach { (name, screen) ->
            tile(home, name).performClick()
            // Only the last segment of the class name is compared. The tile label is the assertion
            // message, so a failure names the tile.
            val started = Ui.started(main)
            assertEquals(name, screen, started.component!!.shortClassName.substringAfterLast('.'))
            // Only the real-time carpool tile is expected to carry realTime=true.
            if (name == "实时拼车") assertTrue(started.getBooleanExtra("realTime", false))
        }
        home.findViewById<View>(R.id.tv_coupon).performClick()
        assertEquals("CouponActivity", Ui.startedClass(main))

        // Set before the second launch, so only that launch sees the Yibin location.
        System.setProperty("amap.location", yibin)
        val other = home(TestEnv.launchMain("13950000002"))
        // The Yibin banner arrives asynchronously, so the test waits for banner-2.png before
        // checking the city and tiles.
        TestEnv.waitFor("Yibin banner") { other.findViewById<SimpleDraweeView>(R.id.iv_banner).uri.toString().endsWith("banner-2.png") }
        assertEquals("宜宾市", text(other, R.id.tv_city))
        assertEquals(yibinTiles, tiles(other))
    }

    @Test
    fun switchCityThenBackToTheLocatedOne() {
        val main = TestEnv.launchMain("13950000003")
        // Showing the news tab first creates the NewsFragment and its adapter, so the list can be
        // watched after the city changes.
        main.switchTab(1)
        val news = main.supportFragmentManager.fragments.first { it is NewsFragment }.view!!
        // Keeps a reference to the adapter's mData list. The later waits read this same object, so
        // they only see new news if the adapter refills it in place.
        val newsList = (news.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_news).adapter as NewsAdapter).mData
        // Four news items are expected for Luzhou, the launch city.
        TestEnv.waitFor("Luzhou news") { newsList.size == 4 }
        main.switchTab(0)
        val open = openCity(main)
        assertEquals("泸州市", Ui.text(open, R.id.tv_location))
        assertEquals(View.GONE, open.findViewById<View>(R.id.tv_unopen).visibility)
        // Row 2 of the picker is Yibin, as the following assertions confirm.
        Ui.tapRow(open.findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout).mRecyclerView, 2)
        Ui.returnTo(main, open)
        val home = home(main)
        assertEquals("宜宾市", text(home, R.id.tv_city))
        assertEquals(yibinTiles, tiles(home))
        // After choosing Yibin, cityId is 2 and (dai, needAuth) is (2, 0). These static fields
        // hold the app-wide city choice.
        assertEquals(2, SyvaliaApp.cityId)
        assertEquals(2 to 0, SyvaliaApp.dai to SyvaliaApp.needAuth)
        // The news tab reloads for the new city, and the Yibin carpool item comes first.
        TestEnv.waitFor("Yibin news") { newsList.firstOrNull()?.title == "宜宾实时拼车上线" }

        val back = openCity(main)
        // Tapping the located-city label picks the device's city, here Luzhou, instead of a list
        // row.
        Ui.click(back, R.id.tv_location)
        Ui.returnTo(main, back)
        assertEquals("泸州市", text(home, R.id.tv_city))
        assertEquals(luzhouTiles, tiles(home))
        // Luzhou restores cityId, dai and needAuth to 1 each.
        assertEquals(Triple(1, 1, 1), Triple(SyvaliaApp.cityId, SyvaliaApp.dai, SyvaliaApp.needAuth))
        TestEnv.waitFor("Luzhou news again") { newsList.size == 4 }
        tile(home, "网约车").performClick()
        val car = TestEnv.follow(main, NetCarActivity::class.java)
        // The ride-hailing page counts as loaded once the WebView's shadow records any URL.
        TestEnv.waitFor("ride-hailing page") { shadowOf(car.findViewById<WebView>(R.id.webView)).lastLoadedUrl != null }
        tile(home, "顺风车").performClick()
        val hitch = TestEnv.follow(main, HitchRideActivity::class.java)
        // tv_action is clicked only after startTip and userInfo are both set. The real-name screen
        // is expected to follow.
        TestEnv.waitFor("the start point") { hitch.startTip != null && hitch.userInfo != null }
        hitch.findViewById<View>(R.id.tv_action).performClick()
        TestEnv.follow(hitch, HitchRideRealNameActivity::class.java)
    }

    @Test
    fun pickCityForASearchLeavesTheAppCity() {
        TestEnv.launchMain("13950000004")
        // Opened directly with global=false. The assertions below show the pick comes back as a
        // result intent and leaves the app's city unchanged.
        val open = Robolectric.buildActivity(OpenCityActivity::class.java, Intent().putExtra("global", false)).setup().get()
        val list = open.findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout)
        Ui.rows(list, 2)
        Ui.tapRow(list.mRecyclerView, 2)
        val result = shadowOf(open).resultIntent
        // The result carries the city's name, id and isKai flag. For Yibin these are id 2 and
        // isKai true.
        assertEquals(listOf("宜宾市", 2, true), listOf(result.getStringExtra("name"), result.getIntExtra("id", 0), result.getBooleanExtra("isKai", false)))
        // The app city stays Luzhou (id 1) even though a row was tapped.
        assertEquals(1, SyvaliaApp.cityId)
        assertEquals("泸州市", SyvaliaApp.chooseCityName)
    }

    @Test
    fun locatedCityNotOpen() {
        // A location in a city with no modules. The home grid then holds only the "More" tile.
        System.setProperty("amap.location", "30.65000,104.07000,028,成都市")
        val main = TestEnv.launchMain("13950000005")
        val home = home(main)
        assertEquals(listOf("更多"), tiles(home))
        assertFalse(main.isKai)
        val open = Robolectric.buildActivity(OpenCityActivity::class.java, Intent().putExtra("global", false)).setup().get()
        assertEquals("成都市", Ui.text(open, R.id.tv_location))
        assertEquals(View.VISIBLE, open.findViewById<View>(R.id.tv_unopen).visibility)
        // Tapping the located but unopened city must not finish the picker.
        Ui.click(open, R.id.tv_location)
        assertFalse(open.isFinishing)

        // cityId is set directly, without the picker, so NetCarActivity is built for city 2. It is
        // expected to toast that ride-hailing is not open there and to load no URL.
        SyvaliaApp.cityId = 2
        val car = Robolectric.buildActivity(NetCarActivity::class.java).setup().get()
        Ui.seeToast("该城市暂未开通网约车")
        assertNull(shadowOf(car.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun rideHailingPage() {
        val main = TestEnv.launchMain("13950000006")
        tile(home(main), "网约车").performClick()
        val car = TestEnv.follow(main, NetCarActivity::class.java)
        assertEquals("网约车", car.titleBar.titleView.text.toString())
        val web = shadowOf(car.findViewById<WebView>(R.id.webView))
        TestEnv.waitFor("page") { web.lastLoadedUrl != null }
        assertTrue(Ui.page(web.lastLoadedUrl).contains("请点击下方图片前往下单"))
        // Only two ride-hailing images are set. The third SimpleDraweeView has no URI, so its path
        // is null.
        val images = listOf(R.id.iv_1, R.id.iv_2, R.id.iv_3).map { car.findViewById<SimpleDraweeView>(it).uri?.path }
        assertEquals(listOf("/stub/files/netcar-1.png", "/stub/files/netcar-2.png", null), images)
        // Tapping an image starts an ACTION_VIEW intent whose data URL serves the taxi fare rules
        // page.
        car.findViewById<View>(R.id.iv_2).performClick()
        val browser = Ui.started(car)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(Ui.page(browser.dataString!!).contains("出租车计价规则"))
    }

    @Test
    fun morePage() {
        val main = TestEnv.launchMain("13950000007")
        tile(home(main), "更多").performClick()
        val more = TestEnv.follow(main, MoreActivity::class.java)
        assertEquals("更多", more.titleBar.titleView.text.toString())
        // The text is found by walking the whole window, so it can sit in any view of the page.
        assertTrue(texts(more.window.decorView).contains("更多服务即将上线，敬请期待"))
    }
}
