/*
 * Drives the real-time line screens end to end under Robolectric against StubServer, with
 * TestEnv.start run before every test. Each test launches MainActivity as its own phone number and
 * then walks the screens in order. A screen is built with LinesKit.open only after the previous
 * screen has started it, and pickers hand their result back to their caller through LinesKit.pick.
 * Screens are checked through their views and public fields such as lines, shiftId, siteLists,
 * busMarKer, money and yu. Bookings are checked against the ticket in StubServer.store whose key
 * is the id extra the pay screen received.
 */
package com.syvalia.user.lines

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.dialog.ChooseRealSiteDialog
import com.syvalia.user.dialog.ForOhterBuyDialog
import com.syvalia.user.dialog.SetPersonCountDialog
import com.syvalia.user.lines.LinesKit.assertMatches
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
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.home.ChooseCurrentLineActivity
import com.syvalia.user.ui.home.ChooseEndActivity
import com.syvalia.user.ui.home.CityCountryPayActivity
import com.syvalia.user.ui.home.CityCountryTicketActivity
import com.syvalia.user.ui.home.ConfirmLineActivity
import com.syvalia.user.ui.home.InputPassengerActivity
import com.syvalia.user.ui.home.SuggestLineActivity
import com.syvalia.user.ui.realtime.ChooseRealLineActivity
import com.syvalia.user.ui.realtime.ChooseRealSuggestActivity
import com.syvalia.user.ui.realtime.ConfirmRealLineActivity
import com.syvalia.user.ui.realtime.RealTimeLineActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.syvalia.stub.fare
import com.syvalia.stub.left

/** Issue 7: real-time carpool lines (实时), jobs R1-R6 of shared/JOBS.md §5, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RealTimeLineTest {
    @Before
    fun setUp() = TestEnv.start()

    /** The real-time lines at station [sitId], opened as a marker tap on the real-time map opens them. */
    private fun lines(main: MainActivity, sitId: Int): ChooseRealLineActivity {
        // Builds the activity straight from an intent that carries only the sitId extra, so the
        // test chooses the station id without passing through the map.
        val lines = Robolectric.buildActivity(ChooseRealLineActivity::class.java, Intent(main, ChooseRealLineActivity::class.java).putExtra("sitId", sitId)).setup().get()
        // Waits for at least two lines. Callers tap the last row, and with two or more lines that
        // row differs from row 0, which has its own text checked.
        TestEnv.waitFor("lines") { lines.lines.size >= 2 }
        return lines
    }

    /**
     * Picks [name] in the ChooseRealSiteDialog tagged site that a tap on tv_qi or tv_zhong shows.
     * The name must occur exactly once in the dialog's adapter, because single throws on no match
     * and on several matches.
     */
    private fun chooseSite(a: ConfirmRealLineActivity, name: String) {
        val d = dialog<ChooseRealSiteDialog>(a, "site")
        val list = d.view!!.findViewById<android.widget.ListView>(R.id.lv_site)
        val i = (0 until list.adapter.count).single { list.adapter.getItem(it) == name }
        // performItemClick with a null view and id 0 still passes position i to the list's item
        // click listener, which is all the dialog reads.
        list.performItemClick(null, i, 0)
        TestEnv.waitFor("idle") { true }
    }

    /**
     * The home tile tv_ss opens the map variant. With the starting camera, five stations are near
     * and the fourth marker belongs to station 104. Moving the camera to (29.03, 105.468) leaves
     * no station near, so the markers are cleared and the count label becomes a tap target that
     * starts an ACTION_DIAL intent with the fixed number.
     */
    @Test
    fun r1RealTimeStationsNearTheMapCentre() {
        val main = TestEnv.launchMain("13970000001")
        tap(main, R.id.tv_ss)
        val (map, _) = open(main, CityCountryTicketActivity::class.java)
        TestEnv.waitFor("stations") { text(map, R.id.tv_station_num) == "附近有5个站点" }
        val aMap = map.findViewById<MapView>(R.id.mapView).map
        // performMarkerClick acts as a user's tap on marker index 3; the started intent's sitId
        // extra shows which station it carries.
        aMap.performMarkerClick(map.markers[3])
        assertEquals(104, open(map, ChooseRealLineActivity::class.java).first.intent.getIntExtra("sitId", 0))
        aMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(29.03, 105.468)))
        TestEnv.waitFor("no station") { text(map, R.id.tv_station_num) == "未找到附近站点 拨打联系电话" }
        assertEquals(0, map.markers.size)
        tap(map, R.id.tv_station_num)
        val dial = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0830-3100000", dial.dataString)
    }

    /**
     * At station 101, row 0 must show line, plate, station name and a distance with two decimals.
     * Typing 合江 filters out every row and shows tv_empty. Typing 泸州站 keeps rows to tap, and the
     * confirm screen must receive the tapped row's shiftId and show its car number, with 泸州客运中心站
     * as boarding station.
     */
    @Test
    fun r2RealTimeLinesAtAStation() {
        val lines = lines(TestEnv.launchMain("13970000002"), 101)
        assertMatches("蓝田 川E·[CD]\\d{4} 泸州站 距离泸州客运中心站\\d+\\.\\d\\dkm", rowText(lines, R.id.lv_position, 0))
        type(lines, R.id.et_search, "合江")
        assertEquals(View.VISIBLE, lines.findViewById<View>(R.id.tv_empty).visibility)
        type(lines, R.id.et_search, "泸州站")
        // The test relies on lines.lines matching the adapter's rows after the filter, so that row
        // last and lines[last] name the same shift.
        val last = lines.lines.size - 1
        tapRow(lines, R.id.lv_position, last)
        val (confirm, _) = open(lines, ConfirmRealLineActivity::class.java)
        assertEquals(lines.lines[last].shiftId, confirm.shiftId)
        TestEnv.waitFor("boarding station") { text(confirm, R.id.tv_qi) == "泸州客运中心站" }
        assertEquals(lines.lines[last].carNum, text(confirm, R.id.tv_car_num))
    }

    /**
     * Starting SuggestLineActivity from main with these arguments must give exactly one suggested
     * line, from 蓝田 to 泸州站. Its car list needs two cars so that index 1 differs from row 0, whose
     * text is checked. On the confirm screen, tapping tv_zhong before any boarding station is
     * chosen only toasts 请先选择起点.
     */
    @Test
    fun r3ASuggestedRealTimeLine() {
        val main = TestEnv.launchMain("13970000003")
        SuggestLineActivity.start(main, "泸州市", "泸州站", 28.87096, 105.44189, 28.918, 105.399, null, true)
        val (suggest, _) = open(main, SuggestLineActivity::class.java)
        TestEnv.waitFor("lines") { count(suggest, R.id.lv_line) == 1 }
        assertTrue(rowText(suggest, R.id.lv_line, 0).startsWith("蓝田 泸州站 "))
        tapRow(suggest, R.id.lv_line, 0)
        val (cars, _) = open(suggest, ChooseRealSuggestActivity::class.java)
        TestEnv.waitFor("cars") { cars.datas.size >= 2 }
        assertMatches("川E·[CD]\\d{4} 江铃商务车 距离您\\d+\\.\\dkm", rowText(cars, R.id.lv_line, 0))
        tapRow(cars, R.id.lv_line, 1)
        val (confirm, _) = open(cars, ConfirmRealLineActivity::class.java)
        assertEquals(cars.datas[1].shiftId, confirm.shiftId)
        assertEquals("蓝田", text(confirm, R.id.tv_start_title))
        tap(confirm, R.id.tv_zhong)
        waitToast("请先选择起点")
    }

    /**
     * noMap reaches the list variant of the ticket screen. The end station is found by searching
     * 泸州站 in ChooseEndActivity, and its single result goes back to the list through pick. The last
     * running shift is then booked for one passenger.
     */
    @Test
    fun r4CurrentlyRunningShifts() {
        val list = noMap("13970000004", R.id.tv_ss)
        tap(list, R.id.tv_end)
        pick(list, ChooseEndActivity::class.java) { e ->
            search(e, R.id.et_search, "泸州站")
            TestEnv.waitFor("stations") { count(e, R.id.lv_position) == 1 }
            tapRow(e, R.id.lv_position, 0)
        }
        tap(list, R.id.tv_action)
        val (current, _) = open(list, ChooseCurrentLineActivity::class.java)
        TestEnv.waitFor("shifts") { current.lines.size >= 2 }
        // (?s) lets .* cross line breaks. rowText joins the TextViews with spaces, but a single
        // TextView's text can still hold newlines.
        assertMatches("(?s).*车辆离百子图站\\d+\\.\\d\\dkm，预计\\d+分钟后到达.*", rowText(current, R.id.lv_list, 0))
        val last = current.lines.size - 1
        tapRow(current, R.id.lv_list, last)
        val (confirm, _) = open(current, ConfirmLineActivity::class.java)
        assertTrue(confirm.realTime)
        // Booking waits until the confirm screen has set busMarKer, which shows it answered as a
        // real-time shift before tv_action is tapped.
        TestEnv.waitFor("bus marker") { confirm.busMarKer != null }
        tap(confirm, R.id.tv_action)
        // Fills the first passenger row. tv_sex opens a dialog tagged d whose tv_sure closes it,
        // and tv_action must finish the picker so that pick can return its result to confirm.
        pick(confirm, InputPassengerActivity::class.java) { p ->
            val row = p.findViewById<android.widget.LinearLayout>(R.id.ll_passenger).getChildAt(0)
            row.findViewById<EditText>(R.id.et_name).setText("赵一")
            row.findViewById<EditText>(R.id.et_id_card).setText("51050219900101123X")
            row.findViewById<EditText>(R.id.et_address).setText("江阳区")
            row.findViewById<View>(R.id.tv_sex).performClick()
            tapIn(dialog(p, "d"), R.id.tv_sure)
            tap(p, R.id.tv_action)
        }
        val (pay, _) = open(confirm, CityCountryPayActivity::class.java)
        assertTrue(pay.intent.getBooleanExtra("realTime", false))
        // b and e are indices into the ticket's line stops, so the boarding and leaving site ids
        // are read through stops and not from the ticket itself.
        val t = StubServer.store.tickets[pay.intent.getIntExtra("id", 0)]!!
        assertEquals(listOf(1, current.lines[last].shiftId, 102, 106), listOf(t.type, t.run.id, t.run.line.stops[t.b].siteId, t.run.line.stops[t.e].siteId))
    }

    /**
     * Books the last line at station 101 once its detail holds six stops: boarding 泸州客运中心站 and
     * leaving 泸州站, with the count raised to 2 through tv_plus and the order placed for the phone
     * 13970000099. The stored ticket must be type 1, num 2, isDai 1, from stop 101 to 106, with
     * jlStart and jsEnd both 0.
     */
    @Test
    fun r5ConfirmARealTimeLineAndBook() {
        val lines = lines(TestEnv.launchMain("13970000005"), 101)
        tapRow(lines, R.id.lv_position, lines.lines.size - 1)
        val (confirm, _) = open(lines, ConfirmRealLineActivity::class.java)
        TestEnv.waitFor("line detail") { confirm.siteLists.size == 6 }
        tap(confirm, R.id.tv_qi)
        chooseSite(confirm, "泸州客运中心站")
        tap(confirm, R.id.tv_zhong)
        chooseSite(confirm, "泸州站")
        // The button text ends this way only after both stops are chosen and a price is shown, so
        // confirm.money is read after the wait.
        TestEnv.waitFor("fare") { text(confirm, R.id.tv_next).endsWith("元/人    下一步") }
        val fare = confirm.money
        tap(confirm, R.id.tv_next)
        TestEnv.waitFor("detail panel") { confirm.findViewById<View>(R.id.cl_detail).visibility == View.VISIBLE }
        assertEquals("泸州客运中心站 泸州站", text(confirm, R.id.tv_start) + " " + text(confirm, R.id.tv_end))
        tap(confirm, R.id.tv_person)
        val counter = dialog<SetPersonCountDialog>(confirm, "count")
        tapIn(counter, R.id.tv_plus)
        tapIn(counter, R.id.tv_sure)
        tap(confirm, R.id.tv_help_other)
        val help = dialog<ForOhterBuyDialog>(confirm, "help")
        help.view!!.findViewById<EditText>(R.id.et_phone).setText("13970000099")
        tapIn(help, R.id.tv_ok)
        tap(confirm, R.id.tv_action)
        val (pay, _) = open(confirm, CityCountryPayActivity::class.java)
        val t = StubServer.store.tickets[pay.intent.getIntExtra("id", 0)]!!
        assertEquals(listOf(1, 2, 1, 101, 106), listOf(t.type, t.num, t.isDai, t.run.line.stops[t.b].siteId, t.run.line.stops[t.e].siteId))
        // t.unit must equal the per-person money the confirm screen held before the order, so the
        // price shown is the price stored per seat.
        assertEquals(listOf("13970000099", fare, 0L, 0L), listOf(t.lxPhone, t.unit, t.jlStart, t.jsEnd))
    }

    /**
     * Uses the first line at station 105, whose distance text has one decimal. Thread.sleep lets
     * real time pass, and TestEnv.advance moves the test clock 10000 ms for the next poll. The
     * wait passes only when busMarKer is a new object, and that marker's latitude must differ from
     * the first.
     */
    @Test
    fun r6TheBusPositionIsPolledAndMoves() {
        val lines = lines(TestEnv.launchMain("13970000006"), 105)
        tapRow(lines, R.id.lv_position, 0)
        val (confirm, _) = open(lines, ConfirmRealLineActivity::class.java)
        TestEnv.waitFor("bus marker") { confirm.busMarKer != null }
        val first = confirm.busMarKer!!
        assertMatches("车辆离龙马潭区政府\\d+\\.\\dkm", text(confirm, R.id.tv_distance))
        Thread.sleep(1000)
        TestEnv.advance(10000)
        TestEnv.waitFor("next poll") { confirm.busMarKer !== first }
        assertNotEquals(first.position.latitude, confirm.busMarKer!!.position.latitude)
    }

    /**
     * Builds RealTimeLineActivity from bare intents that carry only msg. It checks the title, the
     * origin and notice texts as they show, and shows that two activities display their own msg in
     * tv_notice. main is launched first because tapping fl_msg must move main's ViewPager to page
     * 2 and finish rt.
     */
    @Test
    fun realTimeLineScreenStartsAsItsCodeStands() {
        val main = TestEnv.launchMain("13970000007")
        val rt = Robolectric.buildActivity(RealTimeLineActivity::class.java, Intent().putExtra("msg", "您有1个车票订单待支付")).setup().get()
        assertEquals("泸州市", rt.title.toString())
        assertEquals("内部错误", text(rt, R.id.tv_origin))
        assertEquals("您有1个车票订单待支付", text(rt, R.id.tv_notice))
        val two = Robolectric.buildActivity(RealTimeLineActivity::class.java, Intent().putExtra("msg", "您有1张08:30出发的车票")).setup().get()
        assertEquals("您有1张08:30出发的车票", text(two, R.id.tv_notice))
        tap(rt, R.id.fl_msg)
        assertEquals(2, main.findViewById<android.support.v4.view.ViewPager>(R.id.view_pager).currentItem)
        assertTrue(rt.isFinishing)
    }

    /** Refusals of a full shift: the person count warns, and the server refuses the order with its message. */
    @Test
    fun refusesAShiftWithNoSeatsLeft() {
        // Another user, 13970000030, posts an order through LinesKit.post for all the seats s.left
        // reports on the last shift, between 101 and 106, at s.fare(run.line, 2, 5). A code of 0
        // in the answer shows it was accepted, so the tested user's shift is full before the
        // confirm screen opens.
        val lines = lines(TestEnv.launchMain("13970000020"), 101)
        val s = StubServer.store
        val run = s.runs[lines.lines.last().shiftId]!!
        val form = "shiftId=${run.id}&siteId=101&endId=106&num=${s.left(run)}&money=${s.fare(run.line, 2, 5)}&userId=${LinesKit.userId("13970000030")}"
        assertTrue(LinesKit.post("realTimeLine/creadOrder", form).contains("\"code\":0"))
        tapRow(lines, R.id.lv_position, lines.lines.size - 1)
        val (confirm, _) = open(lines, ConfirmRealLineActivity::class.java)
        TestEnv.waitFor("line detail") { confirm.siteLists.size == 6 }
        // With no seats left, yu is 0. Confirming the count dialog toasts 剩余车票不足, and the server's
        // refusal comes back as the toast 余票不足, after which tv_action is still enabled.
        assertEquals(0, confirm.yu)
        tap(confirm, R.id.tv_person)
        tapIn(dialog<SetPersonCountDialog>(confirm, "count"), R.id.tv_sure)
        waitToast("剩余车票不足")
        tap(confirm, R.id.tv_zhong)
        chooseSite(confirm, "泸州站")
        TestEnv.waitFor("fare") { text(confirm, R.id.tv_next).endsWith("下一步") }
        tap(confirm, R.id.tv_next)
        tap(confirm, R.id.tv_action)
        waitToast("余票不足")
        assertTrue(confirm.findViewById<View>(R.id.tv_action).isEnabled)
    }
}
