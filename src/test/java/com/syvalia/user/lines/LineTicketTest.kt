/*
 * Walks the line-ticket flow end to end: nearby stations on the map and in a list, origin and
 * destination pickers, suggested lines, the shift list by date, the confirm screen, passenger
 * input and the created order. Screens are reached through LinesKit helpers. open gives back the
 * started activity as its first part, and pick runs a block in the started activity before the
 * test returns to the caller. Results are checked on screen and in StubServer.store, where orders
 * made in the app or by takeSeats show up as tickets. The shifts and reload helpers page the shift
 * list by date and wait until its first shift id changes.
 */
package com.syvalia.user.lines

import android.view.View
import android.widget.LinearLayout
import com.amap.api.maps.MapView
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.dialog.ForOhterBuyDialog
import com.syvalia.user.dialog.SetPersonCountDialog
import com.syvalia.user.lines.LinesKit.count
import com.syvalia.user.lines.LinesKit.dialog
import com.syvalia.user.lines.LinesKit.noMap
import com.syvalia.user.lines.LinesKit.open
import com.syvalia.user.lines.LinesKit.pick
import com.syvalia.user.lines.LinesKit.rowText
import com.syvalia.user.lines.LinesKit.search
import com.syvalia.user.lines.LinesKit.tap
import com.syvalia.user.lines.LinesKit.tapIn
import com.syvalia.user.lines.LinesKit.tapRow
import com.syvalia.user.lines.LinesKit.text
import com.syvalia.user.lines.LinesKit.type
import com.syvalia.user.lines.LinesKit.waitToast
import com.syvalia.user.network.entity.Shift
import com.syvalia.user.ui.home.ChooseEndActivity
import com.syvalia.user.ui.home.ChooseEndNewActivity
import com.syvalia.user.ui.home.ChooseEndStationActivity
import com.syvalia.user.ui.home.ChooseLineActivity
import com.syvalia.user.ui.home.ChooseOriginActivity
import com.syvalia.user.ui.home.ChooseSuggestActivity
import com.syvalia.user.ui.home.CityCountryPayActivity
import com.syvalia.user.ui.home.CityCountryTicketActivity
import com.syvalia.user.ui.home.ConfirmLineActivity
import com.syvalia.user.ui.home.InputPassengerActivity
import com.syvalia.user.ui.home.OpenCityActivity
import com.syvalia.user.ui.home.SuggestLineActivity
import com.syvalia.user.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Issue 6: line tickets (城乡/专线), jobs L1-L10 of shared/JOBS.md §4, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LineTicketTest {
    @Before
    fun setUp() = TestEnv.start()

    /** The shift list of line 1 boarding at 百子图 (102), as ChooseSuggestActivity opens it, paged [days] ahead. */
    private fun shifts(main: MainActivity, days: Int = 1): ChooseLineActivity {
        ChooseLineActivity.start(main, "百子图", "合江汽车站", 1, 102, true, "出发地", "目的地", 28.87096, 105.44189, 28.812, 105.83)
        // Only the activity is used from the opened pair.
        val (line, _) = open(main, ChooseLineActivity::class.java)
        repeat(days) {
            TestEnv.waitFor("shifts") { line.datas.isNotEmpty() }
            val shown = line.datas[0].shiftId
            tap(line, R.id.tv_next)
            TestEnv.waitFor("next day's shifts") { line.datas.isNotEmpty() && line.datas[0].shiftId != shown }
        }
        return line
    }

    @Test
    fun l1StationsNearTheMapCentre() {
        val main = TestEnv.launchMain("13960000001")
        tap(main, R.id.tv_cx)
        val (map, _) = open(main, CityCountryTicketActivity::class.java)
        // Five stations lie near the map centre, and the map shows one marker per station.
        TestEnv.waitFor("stations") { text(map, R.id.tv_station_num) == "附近有5个站点" }
        assertEquals(listOf("百子图", "大山坪", "泸州客运中心站", "蓝田", "龙马潭区政府"), map.stations!!.map { it.name })
        assertEquals(5, map.markers.size)
        TestEnv.waitFor("origin") { text(map, R.id.tv_origin) == "泸州市" }
        // Clicking the third marker opens the lines through that station. The sitId extra is 101.
        map.findViewById<MapView>(R.id.mapView).map.performMarkerClick(map.markers[2])
        assertEquals(101, open(map, ChooseEndStationActivity::class.java).first.intent.getIntExtra("sitId", 0))
    }

    @Test
    fun l2StationsInAList() {
        val list = noMap("13960000002", R.id.tv_cx)
        TestEnv.waitFor("stations") { text(list, R.id.tv_count) == "附近有5个站点" }
        // A row reads name, distance, then city. 百子图 is 1.14 km away, the same distance l7
        // receives as dis=1144 metres.
        assertEquals("百子图 1.14km 泸州市", rowText(list, R.id.lv_position, 0))
        // Without a destination station, the action only toasts.
        tap(list, R.id.tv_action)
        waitToast("请选择目的站点")
        // Tapping the fifth row sets tv_end to 龙马潭区政府 and shows the action.
        tapRow(list, R.id.lv_position, 4)
        assertEquals("龙马潭区政府", text(list, R.id.tv_end))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tv_action).visibility)
        tap(list, R.id.tv_action)
        val (line, _) = open(list, ChooseLineActivity::class.java)
        // The line screen gets that station's id, 105.
        assertEquals(105, line.intent.getIntExtra("siteId", 0))
        TestEnv.waitFor("shifts") { line.datas.isNotEmpty() }
        // single() throws if the shifts list more than one start/end pair, so every shift must run
        // the same route.
        assertEquals("龙马潭区政府 泸县汽车站", line.datas.map { "${it.siteName} ${it.siteNameEnd}" }.distinct().single())
    }

    /** L2 in another city: the start point moves there and the nearby stations are that city's. */
    @Test
    fun l2AnotherCityBringsItsStations() {
        val list = noMap("13960000012", R.id.tv_cx)
        TestEnv.waitFor("stations") { text(list, R.id.tv_count) == "附近有5个站点" }
        // Tapping the title opens the city picker. The row index is the city's index plus 1,
        // because the first row is not a city.
        list.titleBar.titleView.performClick()
        pick(list, OpenCityActivity::class.java) { c ->
            TestEnv.waitFor("cities") { c.cities.size == 2 }
            tapRow(c, R.id.swipeRefreshLayout, 1 + c.cities.indexOfFirst { it.name == "宜宾市" })
        }
        // Success is judged by the city suffix of the first station row once the stations reload.
        TestEnv.waitFor("stations of 宜宾") { rowText(list, R.id.lv_position, 0).endsWith("宜宾市") }
    }

    @Test
    fun l3ChooseAnOrigin() {
        val main = TestEnv.launchMain("13960000003")
        tap(main, R.id.tv_cx)
        val (map, _) = open(main, CityCountryTicketActivity::class.java)
        tap(map, R.id.tv_origin)
        pick(map, ChooseOriginActivity::class.java) { o ->
            TestEnv.waitFor("nearby places") { count(o, R.id.lv_position) > 3 }
            assertEquals("泸州市", rowText(o, R.id.lv_position, 1))
            // One typed character leaves the nearby list in place. Two characters bring search
            // tips, whose second row starts with the tapped place's name.
            type(o, R.id.et_search, "滨")
            assertEquals("泸州市", rowText(o, R.id.lv_position, 1))
            type(o, R.id.et_search, "滨江")
            TestEnv.waitFor("tips") { rowText(o, R.id.lv_position, 1).startsWith("滨江路（") }
            tapRow(o, R.id.lv_position, 1)
        }
        // Picking the tip moves the map camera to that place's latitude, checked to within 1e-6.
        val camera = map.findViewById<MapView>(R.id.mapView).map.cameraPosition.target
        assertEquals(28.887, camera.latitude, 1e-6)
        TestEnv.waitFor("origin") { text(map, R.id.tv_origin) == "滨江路" }
    }

    /** L3 with no place near the device: the origin picker says so and keeps no worker waiting. */
    @Test
    fun l3NoPlaceNearTheDevice() {
        // The located point has no nearby place. locatedAt scopes that location to this block.
        TestEnv.locatedAt("28.50000,105.00000,0830,泸州市") {
            val main = TestEnv.launchMain("13960000013")
            tap(main, R.id.tv_cx)
            val (map, _) = open(main, CityCountryTicketActivity::class.java)
            tap(map, R.id.tv_origin)
            open(map, ChooseOriginActivity::class.java)
            waitToast("没有附近地点")
            // After the toast and a short settle, the IO worker must no longer be looping.
            TestEnv.settle(300)
            assertFalse(TestEnv.ioWorkerLooping())
        }
    }

    @Test
    fun l4SearchADestinationStation() {
        val list = noMap("13960000004", R.id.tv_cx)
        tap(list, R.id.tv_end)
        pick(list, ChooseEndNewActivity::class.java) { e ->
            search(e, R.id.et_search, "")
            waitToast("请输入搜索内容")
            search(e, R.id.et_search, "机场")
            TestEnv.waitFor("no result") { rowText(e, R.id.lv_position, 0) == "没有搜索到相关站点" }
            search(e, R.id.et_search, "汽车站")
            // The bus-station search finds two stations. Tapping row 0 picks 合江汽车站.
            TestEnv.waitFor("stations") { count(e, R.id.lv_position) == 2 }
            assertEquals("泸县汽车站", rowText(e, R.id.lv_position, 1))
            tapRow(e, R.id.lv_position, 0)
        }
        assertEquals("合江汽车站", text(list, R.id.tv_end))
        tap(list, R.id.tv_action)
        val (line, _) = open(list, ChooseLineActivity::class.java)
        TestEnv.waitFor("shifts") { line.datas.isNotEmpty() }
        // The shifts then run from 百子图 to the chosen station.
        assertEquals("百子图 合江汽车站", line.datas.map { "${it.siteName} ${it.siteNameEnd}" }.distinct().single())
    }

    @Test
    fun l5ChooseADestination() {
        val main = TestEnv.launchMain("13960000005")
        tap(main, R.id.tv_cx)
        val (map, _) = open(main, CityCountryTicketActivity::class.java)
        tap(map, R.id.tv_end)
        var name = ""
        pick(map, ChooseEndActivity::class.java) { e ->
            val hot = e.findViewById<LinearLayout>(R.id.ll_hot)
            // Six hot sites are shown and the common list is hidden. The first hot site is
            // captured by its only text, since single() needs exactly one.
            TestEnv.waitFor("hot sites") { hot.childCount == 6 }
            assertEquals(View.GONE, e.findViewById<View>(R.id.tv_common).visibility)
            name = LinesKit.texts(hot.getChildAt(0)).single()
            hot.getChildAt(0).performClick()
        }
        val (suggest, _) = open(map, SuggestLineActivity::class.java)
        // The seed site is looked up by that name, and single() needs the name to be unique. Its
        // latitude must reach the suggest screen as endLat.
        val site = StubServer.store.seed.sites.single { it.name == name }
        assertEquals(name, text(suggest, R.id.tv_end))
        assertEquals(site.lat, suggest.intent.getDoubleExtra("endLat", 0.0), 1e-6)
    }

    @Test
    fun l6LinesThroughATappedStation() {
        TestEnv.launchMain("13960000006")
        // Built directly with sitId 102, not through a map marker.
        val st = Robolectric.buildActivity(ChooseEndStationActivity::class.java, android.content.Intent().putExtra("sitId", 102)).setup().get()
        TestEnv.waitFor("lines") { count(st, R.id.lv_position) == 1 }
        // One line passes the station. Its row starts with the start and end names and ends with a
        // second line that announces the next bus.
        assertTrue(rowText(st, R.id.lv_position, 0).let { it.startsWith("百子图 合江汽车站 ") && it.endsWith("\n下一班") })
        // A filter that matches no line shows tv_empty. Filtering by the end town keeps the line,
        // which is then opened.
        type(st, R.id.et_search, "泸县")
        assertEquals(View.VISIBLE, st.findViewById<View>(R.id.tv_empty).visibility)
        type(st, R.id.et_search, "合江")
        tapRow(st, R.id.lv_position, 0)
        val (line, _) = open(st, ChooseLineActivity::class.java)
        TestEnv.waitFor("shifts") { line.datas.isNotEmpty() }
        assertEquals("百子图 合江汽车站", line.datas.map { "${it.siteName} ${it.siteNameEnd}" }.distinct().single())
    }

    @Test
    fun l7SuggestedLinesBetweenTwoPlaces() {
        val main = TestEnv.launchMain("13960000007")
        SuggestLineActivity.start(main, "泸州市", "弥陀镇", 28.87096, 105.44189, 28.84, 105.6, null, false)
        val (suggest, _) = open(main, SuggestLineActivity::class.java)
        // Two suggested lines. The first costs 17.5, compared with a delta of 0.0, so the price
        // must be exact.
        TestEnv.waitFor("lines") { count(suggest, R.id.lv_line) == 2 }
        assertTrue(rowText(suggest, R.id.lv_line, 0).startsWith("百子图 合江汽车站 "))
        assertEquals(17.5, suggest.lines[0].money, 0.0)
        assertTrue(rowText(suggest, R.id.lv_line, 1).startsWith("泸州站 泸县汽车站 "))
        tapRow(suggest, R.id.lv_line, 0)
        val (choose, _) = open(suggest, ChooseSuggestActivity::class.java)
        assertEquals(1, choose.intent.getIntExtra("lineId", 0))
        // dis is 1144 metres to the boarding station, shown as 1.14 km in the station rows.
        assertEquals(1144L, choose.intent.getLongExtra("dis", 0))
    }

    @Test
    fun l8BoardingStationOnASuggestedLine() {
        val main = TestEnv.launchMain("13960000008")
        ChooseSuggestActivity.start(main, 28.87096, 105.44189, 1, 1150, 28.812, 105.83, "泸州市", "合江汽车站")
        val (choose, _) = open(main, ChooseSuggestActivity::class.java)
        TestEnv.waitFor("stations") { choose.datas.size == 3 }
        assertEquals("步行1.14公里 17.5元 百子图 合江汽车站", rowText(choose, R.id.lv_list, 0))
        assertEquals("泸州客运中心站", choose.datas[1].startName)
        tapRow(choose, R.id.lv_list, 0)
        val (line, _) = open(choose, ChooseLineActivity::class.java)
        // Choosing a boarding station opens its shifts with siteId 102 and isTu set.
        assertEquals(102, line.intent.getIntExtra("siteId", 0))
        assertTrue(line.intent.getBooleanExtra("isTu", false))
    }

    @Test
    fun l9ShiftsOfALineByDate() {
        val main = TestEnv.launchMain("13960000009")
        val line = shifts(main)
        val day = text(line, R.id.tv_date)
        // Tomorrow's list holds six shifts. The first is a 45-seat coach at 17.50 passing 百子图.
        assertEquals(6, count(line, R.id.lv_line))
        assertTrue(rowText(line, R.id.lv_line, 0).contains("45座大巴 ¥17.50元 途经 百子图"))
        val tomorrow = line.datas[0].shiftId
        // Paging back to today hides tv_pre, so the list cannot go before today. Paging forward
        // shows tomorrow's first shift again.
        tap(line, R.id.tv_pre)
        TestEnv.waitFor("today's shifts") { line.datas[0].shiftId != tomorrow }
        assertNotEquals(day, text(line, R.id.tv_date))
        assertEquals(View.GONE, line.findViewById<View>(R.id.tv_pre).visibility)
        tap(line, R.id.tv_next)
        TestEnv.waitFor("tomorrow again") { line.datas[0].shiftId == tomorrow }
        assertEquals(day, text(line, R.id.tv_date))
        // tv_near is tapped before row 1 is chosen. datas[1] is read after the tap, so the
        // comparison uses the list as it then stands.
        tap(line, R.id.tv_near)
        tapRow(line, R.id.lv_line, 1)
        val (confirm, _) = open(line, ConfirmLineActivity::class.java)
        assertEquals(line.datas[1].shiftId, confirm.intent.getIntExtra("shiftId", 0))
        assertEquals("19座中巴", text(confirm, R.id.tv_type))
    }

    @Test
    fun l10ConfirmTheLineAndOrder() {
        val main = TestEnv.launchMain("13960000010")
        val line = shifts(main)
        tapRow(line, R.id.lv_line, 0)
        val (confirm, _) = open(line, ConfirmLineActivity::class.java)
        assertEquals("百子图", text(confirm, R.id.tv_start))
        assertEquals("合江汽车站", text(confirm, R.id.tv_end))
        // Two polylines are drawn once the route has loaded.
        TestEnv.waitFor("route") { confirm.findViewById<MapView>(R.id.mapView).map.polylines.size == 2 }
        tap(confirm, R.id.tv_person)
        // The count dialog is found by its tag "count". One plus tap raises the count from 1 to 2.
        val counter = dialog<SetPersonCountDialog>(confirm, "count")
        tapIn(counter, R.id.tv_plus)
        tapIn(counter, R.id.tv_sure)
        assertEquals("2人", text(confirm, R.id.tv_person))
        tap(confirm, R.id.tv_help_other)
        val help = dialog<ForOhterBuyDialog>(confirm, "help")
        // The phone is set straight on the EditText, then confirmed with tv_ok.
        help.view!!.findViewById<android.widget.EditText>(R.id.et_phone).setText("13960000099")
        tapIn(help, R.id.tv_ok)
        assertEquals("13960000099", text(confirm, R.id.tv_help_other))
        tap(confirm, R.id.tv_action)
        // Each passenger call ends with a submit tap, so the first submit happens while row 1 is
        // still empty.
        pick(confirm, InputPassengerActivity::class.java) { p ->
            passenger(p, 0, "王小明", "51050219900101123X", "江阳区")
            passenger(p, 1, "王小红", "510502199202022349", "江阳区")
        }
        val (pay, _) = open(confirm, CityCountryPayActivity::class.java)
        // The ticket is looked up by the id extra passed to the pay screen. The !! fails if the
        // store has no such ticket.
        val t = StubServer.store.tickets[pay.intent.getIntExtra("id", 0)]!!
        // The order must record 2 seats, isDai 1, and the route from site 102 to 107 on its run's
        // line.
        assertEquals(listOf(2, 1, 102, 107), listOf(t.num, t.isDai, t.run.line.stops[t.b].siteId, t.run.line.stops[t.e].siteId))
        assertEquals("13960000099", t.lxPhone)
        assertEquals(listOf("王小明", "王小红"), t.passengers.map { it.name })
    }

    /** Refusals the booking rests on: the seat limit, a wrong phone, passenger checks, a full shift at the server and in the list. */
    @Test
    fun refusesBeyondTheSeatsLeftAndBadInput() {
        val main = TestEnv.launchMain("13960000020")
        // Two days ahead, so the reload helper can page back a day and the list is not on today.
        val line = shifts(main, 2)
        val shift = line.datas[1]
        // With N seats left, another user takes N-1, so exactly one seat remains after the reload.
        takeSeats(shift, shift.remainingNum - 1, "13960000030")
        reload(line)
        assertEquals(1, line.datas[1].remainingNum)
        tapRow(line, R.id.lv_line, 1)
        val (confirm, _) = open(line, ConfirmLineActivity::class.java)
        tap(confirm, R.id.tv_person)
        // Raising the count past the one remaining seat only toasts.
        tapIn(dialog<SetPersonCountDialog>(confirm, "count"), R.id.tv_plus)
        waitToast("剩余座位不足")
        tap(confirm, R.id.tv_help_other)
        val help = dialog<ForOhterBuyDialog>(confirm, "help")
        // A four-digit phone is refused. The dialog is then closed with iv_close.
        help.view!!.findViewById<android.widget.EditText>(R.id.et_phone).setText("1396")
        tapIn(help, R.id.tv_ok)
        waitToast("请输入正确的电话号码")
        tapIn(help, R.id.iv_close)
        tap(confirm, R.id.tv_action)
        pick(confirm, InputPassengerActivity::class.java) { p ->
            tap(p, R.id.tv_action)
            waitToast("姓名不能为空")
            passenger(p, 0, "李四", "51050219850303345", "江阳区")
            waitToast("身份证号不正确")
            passenger(p, 0, "李四", "510502198503033450", "江阳区")
            // The last seat goes to another user after the submit tap. The toast that follows
            // shows the booking was refused for lack of seats.
            takeSeats(shift, 1, "13960000031")
        }
        waitToast("余票不足")
        // After the refusal the action button stays enabled, and no ticket has the booking user's
        // phone as lxPhone.
        assertTrue(confirm.findViewById<View>(R.id.tv_action).isEnabled)
        assertTrue(StubServer.store.tickets.values.none { it.lxPhone == "13960000020" })
        reload(line)
        // Once reloaded the shift shows 0 seats, and tapping it is refused with a toast.
        assertEquals(0, line.datas[1].remainingNum)
        tapRow(line, R.id.lv_line, 1)
        waitToast("该班次无法购买")
    }

    /** Pages a day on and back, so the list is loaded again. */
    private fun reload(line: ChooseLineActivity) {
        val shown = line.datas[0].shiftId
        tap(line, R.id.tv_next)
        TestEnv.waitFor("next day") { line.datas[0].shiftId != shown }
        tap(line, R.id.tv_pre)
        TestEnv.waitFor("the day again") { line.datas[0].shiftId == shown }
    }

    /**
     * Fills row i of ll_passenger. The sex is chosen through the dialog tagged "d" only while its
     * label is empty. Every call ends by tapping submit.
     */
    private fun passenger(p: InputPassengerActivity, i: Int, name: String, id: String, address: String) {
        val row = p.findViewById<LinearLayout>(R.id.ll_passenger).getChildAt(i)
        row.findViewById<android.widget.EditText>(R.id.et_name).setText(name)
        row.findViewById<android.widget.EditText>(R.id.et_id_card).setText(id)
        row.findViewById<android.widget.EditText>(R.id.et_address).setText(address)
        if (row.findViewById<android.widget.TextView>(R.id.tv_sex).text.isEmpty()) {
            row.findViewById<View>(R.id.tv_sex).performClick()
            tapIn(dialog(p, "d"), R.id.tv_sure)
        }
        tap(p, R.id.tv_action)
    }

    /** Another passenger books [n] seats of [shift] through the server stand-in. */
    private fun takeSeats(shift: Shift, n: Int, phone: String) = assertTrue(LinesKit.post("areasbus/creadOrder",
        "shiftId=${shift.shiftId}&siteId=${shift.siteId}&endId=${shift.siteIdEnd}&num=$n&money=${shift.money}&userId=${LinesKit.userId(phone)}").contains("\"code\":0"))
}
