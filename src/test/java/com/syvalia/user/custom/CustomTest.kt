/*
 * Tests the custom-bus screens against StubServer. These are the hub CustomTransActivity opened
 * from the main screen, MakeCustomActivity for a new request or a read-only detail, the paged list
 * in MyCustomActivity, and ChooseOriginActivity, which finds an origin by nearby places, by
 * keyword or in another city. Each step clicks a view, then picks up the started screen with
 * TestEnv.follow, and later hands a result back with Screen.returnTo, so every step relies on the
 * previous screen having started the next one. addShifts seeds requests straight through
 * HttpManager before any screen opens, and the customShifts map in StubServer.store is what
 * submissions are checked against.
 */
package com.syvalia.user.custom

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.view.WheelView
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.TestEnv
import com.syvalia.user.dialog.ChooseCountDialog
import com.syvalia.user.dialog.ChooseTimeDialog
import com.syvalia.user.mine.Screen
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.custom.ChooseOriginActivity
import com.syvalia.user.ui.custom.CustomTransActivity
import com.syvalia.user.ui.custom.MakeCustomActivity
import com.syvalia.user.ui.custom.MyCustomActivity
import com.syvalia.user.ui.home.OpenCityActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

/** Custom bus (定制): the hub, a new request, my requests, one request, the origin on the map. */
@RunWith(RobolectricTestRunner::class)
class CustomTest {

    @Before
    fun setUp() = TestEnv.start()

    /**
     * Logs in through the main screen, lets it settle for 500 ms and taps the custom entry; the
     * tests that begin at the hub start from the screen this returns.
     */
    private fun hub(phone: String): CustomTransActivity {
        val main = TestEnv.launchMain(phone)
        TestEnv.settle(500)
        Screen.click(main, R.id.tv_dz)
        return TestEnv.follow(main, CustomTransActivity::class.java)
    }

    private fun list(a: MyCustomActivity) = a.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_list)

    private fun tip(a: ChooseOriginActivity) = a.findViewById<RecyclerView>(R.id.lv_tip)

    /**
     * Creates n requests for userId, request k dated k + 1 days ahead at 08:00 and named 起点k and
     * 终点k. blockingFirst finishes each request before the next starts, so with n = 22 request 0 is
     * stored first and request 21 last. A null endTime gives a request whose detail shows 单程, as
     * aRequestOpensReadOnlyWithItsDetail checks.
     */
    private fun addShifts(userId: Int, n: Int, endTime: String?) = repeat(n) {
        // 86400000 ms is one day; 08:00 contains no pattern letters, so SimpleDateFormat copies it
        // as it stands after the date.
        val at = SimpleDateFormat("yyyy-MM-dd 08:00").format(Date(System.currentTimeMillis() + 86400000L * (it + 1)))
        HttpManager.createCustomOrder(1, userId, "四川省泸州市江阳区", "起点$it", "终点$it", 2, at, endTime, "王五", "13700000000")
            .blockingFirst()
    }

    @Test
    fun hubShowsTheCityAndSwitchesIt() {
        val hub = hub("13912000001")
        // The hub's title shows the current city name, 泸州市 by default here.
        assertEquals("泸州市", hub.titleBar.titleView.text.toString())
        hub.titleBar.titleView.performClick()
        val city = TestEnv.follow(hub, OpenCityActivity::class.java)
        val grid = city.findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout)
        TestEnv.waitFor("cities") { city.cities.size == 2 }
        // The 1 + index treats the city list as having one row before the cities, so the row
        // tapped is the city's place in cities plus one.
        Screen.tapRow(grid.mRecyclerView, 1 + city.cities.indexOfFirst { it.name == "宜宾市" })
        // Returning the chosen city must change the hub's title to it.
        Screen.returnTo(hub, city)
        assertEquals("宜宾市", hub.titleBar.titleView.text.toString())
        Screen.click(hub, R.id.fl_my)
        TestEnv.follow(hub, MyCustomActivity::class.java)
    }

    /** The origin picker with no place near the map centre: it says so and keeps no worker waiting. */
    @Test
    fun originPickerWithNoPlaceNearby() {
        // The location passed here has no place near the map centre, so the picker finds nothing
        // nearby.
        TestEnv.locatedAt("28.50000,105.00000,0830,泸州市") {
            val hub = hub("13912000009")
            Screen.click(hub, R.id.btn_action)
            val make = TestEnv.follow(hub, MakeCustomActivity::class.java)
            Screen.click(make, R.id.tv_start)
            TestEnv.follow(make, ChooseOriginActivity::class.java)
            TestEnv.waitFor("the notice") { Screen.toast() == "附近无可用地点" }
            TestEnv.settle(300)
            // After the notice and a 300 ms settle, no background worker may still be looping, so
            // an empty search must not leave one running.
            assertFalse(TestEnv.ioWorkerLooping())
        }
    }

    @Test
    fun createsARequestFromTypedInput() {
        val hub = hub("13912000002")
        Screen.click(hub, R.id.btn_action)
        val make = TestEnv.follow(hub, MakeCustomActivity::class.java)
        Screen.click(make, R.id.tv_action)
        // Submitting with nothing filled in is refused on the origin first.
        assertEquals("请选择出发地", Screen.toast())

        Screen.click(make, R.id.tv_start)
        val origin = TestEnv.follow(make, ChooseOriginActivity::class.java)
        TestEnv.waitFor("nearby places") { origin.tips.size > 3 }
        // Both the name and the typeCode of the tapped tip come back to the form: the name goes
        // into tv_start and the typeCode into tv_area.
        Screen.tapRow(tip(origin), 2)
        val picked = origin.tips[2].name
        Screen.returnTo(make, origin)
        assertEquals(picked, Screen.text(make, R.id.tv_start))
        val area = origin.tips[2].typeCode
        assertEquals(area, Screen.text(make, R.id.tv_area))

        make.findViewById<EditText>(R.id.et_end).setText("泸州云龙机场")
        Screen.click(make, R.id.tv_count)
        val count = Screen.dialog<ChooseCountDialog>(make, "count")
        // Position 2 on the count wheel must read as 3人, so the wheel does not begin at zero
        // people.
        Screen.spin(count.view!!.findViewById(R.id.wv_1), 2)
        count.view!!.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("3人", Screen.text(make, R.id.tv_count))

        Screen.click(make, R.id.tv_start_time)
        val start = Screen.dialog<ChooseTimeDialog>(make, "start")
        // Hour-wheel position 9 must give 09:00; only the end of the text is checked because the
        // date part depends on the current day.
        Screen.spin(start.view!!.findViewById(R.id.wv_2), 9)
        start.view!!.findViewById<View>(R.id.tv_sure).performClick()
        val startTime = Screen.text(make, R.id.tv_start_time)
        assertTrue(startTime, startTime.endsWith(" 09:00"))
        Screen.click(make, R.id.tv_end_time)
        val back = Screen.dialog<ChooseTimeDialog>(make, "end")
        // The return dialog sets its day wheel to 2 and its hour wheel to 18, and only the 18:00
        // ending is checked for the same reason.
        val days = back.view!!.findViewById<WheelView>(R.id.wv_1)
        Screen.spin(days, 2)
        Screen.spin(back.view!!.findViewById(R.id.wv_2), 18)
        back.view!!.findViewById<View>(R.id.tv_sure).performClick()
        val endTime = Screen.text(make, R.id.tv_end_time)
        assertTrue(endTime, endTime.endsWith(" 18:00"))

        make.findViewById<EditText>(R.id.et_name).setText("张三")
        make.findViewById<EditText>(R.id.et_phone).setText("13912000002")
        Screen.click(make, R.id.tv_action)
        // The submission is asynchronous, so the test first waits for the form to finish and then
        // checks the success toast.
        TestEnv.waitFor("the request stored") { make.isFinishing }
        assertEquals("提交成功", Screen.toast())
        // The last entry in customShifts is compared with the typed input field by field. number
        // is turned into a string so that all the fields fit in one list, and the fixed area value
        // must equal the picked tip's typeCode.
        val stored = StubServer.store.customShifts.values.last()
        assertEquals(listOf(picked, "泸州云龙机场", "3", startTime, endTime, "张三", "四川省泸州市江阳区"),
            listOf(stored.start, stored.end, stored.number.toString(), stored.startTime, stored.endTime, stored.name, stored.area))
    }

    @Test
    fun myRequestsArePagedAndRefreshed() {
        val userId = TestEnv.loginAs("13912000003")
        addShifts(userId, 22, null)
        val hub = hub("13912000003")
        Screen.click(hub, R.id.fl_my)
        val mine = TestEnv.follow(hub, MyCustomActivity::class.java)
        // The first load shows 20 rows, newest first, so row 0 is request 21.
        Screen.rows(list(mine), 20)
        assertEquals("起点21", Screen.rowTexts(list(mine).mRecyclerView, R.id.tv_start)[0])
        // Scrolling to the end loads the remaining 2 rows, which makes request 0 the last of 22.
        TestEnv.scrollToEnd(list(mine))
        Screen.rows(list(mine), 22)
        assertEquals("终点0", Screen.rowTexts(list(mine).mRecyclerView, R.id.tv_end)[21])
        // One more request, which addShifts also names 起点0, and a pull must reload from the first
        // page: 20 rows again, with the new request at the top.
        addShifts(userId, 1, null)
        TestEnv.pull(list(mine))
        Screen.rows(list(mine), 20)
        assertEquals("起点0", Screen.rowTexts(list(mine).mRecyclerView, R.id.tv_start)[0])
    }

    @Test
    fun aRequestOpensReadOnlyWithItsDetail() {
        val userId = TestEnv.loginAs("13912000004")
        addShifts(userId, 2, null)
        // Built directly rather than through the hub, relying on the login made just above.
        val mine = Robolectric.buildActivity(MyCustomActivity::class.java).setup().get()
        Screen.rows(list(mine), 2)
        // Row 1 of the two, newest first, is request 0, whose detail is then awaited.
        Screen.tapRow(list(mine).mRecyclerView, 1)
        val detail = TestEnv.follow(mine, MakeCustomActivity::class.java)
        TestEnv.waitFor("the detail") { Screen.text(detail, R.id.tv_start) == "起点0" }
        assertEquals("定制详情", detail.titleBar.titleView.text.toString())
        // The fields show the values addShifts stored: 2 people, the contact, and 单程 because the
        // endTime was null.
        assertEquals(listOf("终点0", "2人", "单程", "王五", "13700000000"), listOf(R.id.et_end, R.id.tv_count, R.id.tv_end_time,
            R.id.et_name, R.id.et_phone).map { Screen.text(detail, it) })
        assertFalse(detail.findViewById<EditText>(R.id.et_end).isEnabled)
        // performClick returns false when no click listener runs, so the origin field of a detail
        // accepts no taps.
        assertFalse(detail.findViewById<View>(R.id.tv_start).performClick())
    }

    @Test
    fun originFromNearbyPlacesKeywordTipsOrAnotherCity() {
        val hub = hub("13912000005")
        Screen.click(hub, R.id.btn_action)
        val make = TestEnv.follow(hub, MakeCustomActivity::class.java)
        Screen.click(make, R.id.tv_start)
        var origin = TestEnv.follow(make, ChooseOriginActivity::class.java)
        TestEnv.waitFor("nearby places") { origin.tips.size > 3 }
        // The nearby list starts with the city itself and holds no place from the other city
        // before one is chosen.
        assertEquals("泸州市", origin.tips[0].name)
        assertTrue(origin.tips.none { it.name.startsWith("宜宾") })

        origin.findViewById<EditText>(R.id.et_search).setText("客运")
        // Typing a keyword replaces the nearby places with the matching tips only.
        TestEnv.waitFor("keyword tips") { origin.tips.map { it.name } == listOf("泸州客运中心站") }
        Screen.tapRow(tip(origin), 0)
        Screen.returnTo(make, origin)
        assertEquals("泸州客运中心站" to "四川省泸州市江阳区", Screen.text(make, R.id.tv_start) to Screen.text(make, R.id.tv_area))

        Screen.click(make, R.id.tv_start)
        origin = TestEnv.follow(make, ChooseOriginActivity::class.java)
        origin.findViewById<EditText>(R.id.et_search).setText("不存在的地方")
        // A keyword with no match must leave the list empty.
        TestEnv.waitFor("no tips") { origin.tips.isEmpty() }

        // The search is cleared first, so the tips that follow come from the chosen city and not
        // from the old keyword.
        origin.findViewById<EditText>(R.id.et_search).setText("")
        Screen.click(origin, R.id.tv_city)
        val city = TestEnv.follow(origin, OpenCityActivity::class.java)
        TestEnv.waitFor("cities") { city.cities.size == 2 }
        Screen.tapRow(city.findViewById<SwipeRefreshRecyclerLayout>(R.id.swipeRefreshLayout).mRecyclerView,
            1 + city.cities.indexOfFirst { it.name == "宜宾市" })
        Screen.returnTo(origin, city)
        // Choosing a city inside the picker changes only where it searches; the app-wide
        // chooseCityName keeps 泸州市.
        assertEquals("泸州市", SyvaliaApp.chooseCityName)
        TestEnv.waitFor("places of 宜宾") { origin.tips.isNotEmpty() && origin.tips.all { it.typeCode.startsWith("四川省宜宾市") } }
        Screen.tapRow(tip(origin), 0)
        // Tapping a tip puts its name into the picker's own intent, which is what goes back as the
        // result, and finishes the picker.
        assertEquals(origin.tips[0].name, origin.intent.getStringExtra("name"))
        assertTrue(origin.isFinishing)
    }

    @Test
    fun emptyFieldsAreRefusedInOrderAndServerRefusalsReachTheScreen() {
        TestEnv.loginAs("13912000006")
        val make = Robolectric.buildActivity(MakeCustomActivity::class.java).setup().get()
        Screen.click(make, R.id.tv_start)
        val result = Intent().putExtra("name", "泸州站").putExtra("area", "四川省泸州市龙马潭区")
        // Hands a chosen origin straight back through the shadow instead of opening the picker, so
        // checking can start from the second field.
        shadowOf(make).receiveResult(
            shadowOf(make).nextStartedActivity, Activity.RESULT_OK, result)
        Screen.click(make, R.id.tv_action)
        // The missing fields are refused one at a time in a fixed order: destination, count, start
        // time, name and phone.
        assertEquals("请输入目的地", Screen.toast())
        make.findViewById<EditText>(R.id.et_end).setText("滨江路")
        Screen.click(make, R.id.tv_action)
        assertEquals("请选择乘车人数", Screen.toast())
        Screen.click(make, R.id.tv_count)
        // Confirming the count dialog without spinning its wheel accepts the default count.
        Screen.dialog<ChooseCountDialog>(make, "count").view!!.findViewById<View>(R.id.tv_sure).performClick()
        Screen.click(make, R.id.tv_action)
        assertEquals("请选择出发时间", Screen.toast())
        // The end time cannot be chosen before a start time exists.
        Screen.click(make, R.id.tv_end_time)
        assertEquals("请先选择出发时间", Screen.toast())
        Screen.click(make, R.id.tv_start_time)
        Screen.dialog<ChooseTimeDialog>(make, "start").view!!.findViewById<View>(R.id.tv_sure).performClick()
        Screen.click(make, R.id.tv_action)
        assertEquals("请输入联系人姓名", Screen.toast())
        make.findViewById<EditText>(R.id.et_name).setText("李四")
        Screen.click(make, R.id.tv_action)
        assertEquals("请输入联系电话", Screen.toast())

        val before = StubServer.store.customShifts.size
        // A five-digit phone passes the local checks, and the refusal comes back from the server.
        make.findViewById<EditText>(R.id.et_phone).setText("12345")
        Screen.click(make, R.id.tv_action)
        TestEnv.waitFor("the server's refusal") { Screen.toast() == "请输入正确的联系电话" }
        // With cityId 2 the server refuses because the city has no custom service; the form stays
        // open and nothing new is stored.
        SyvaliaApp.cityId = 2
        make.findViewById<EditText>(R.id.et_phone).setText("13912000006")
        Screen.click(make, R.id.tv_action)
        TestEnv.waitFor("the server's refusal") { Screen.toast() == "该城市暂未开通定制出行" }
        assertFalse(make.isFinishing)
        assertEquals(before, StubServer.store.customShifts.size)
    }
}
