/*
 * Checks how the app reacts to JPush events raised through JPushInterface. Opened notifications
 * route to screens by their extras, the alias follows login and logout, and a wake starts
 * MyJService. Each test first logs a user in, through TestEnv, HttpManager or the login screen. It
 * then raises the event on the application from the app getter and follows the started activity or
 * service. Trips are created with the Bg helpers, so the notifications point at orders that exist
 * in the stub store.
 */
package com.syvalia.user.background

import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.sinata.xldutils.utils.SPUtils
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.jpush.MyJService
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.SplashActivity
import com.syvalia.user.ui.hitchride.HitchTripActivity
import com.syvalia.user.ui.hitchride.MyOrdersActivity
import com.syvalia.user.ui.login.LoginActivity
import com.syvalia.user.ui.mine.MyTripActivity
import com.syvalia.user.ui.mine.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** B1, B2: push notifications through the JPush stand-in, the alias, and the JPush service and wake receiver. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so each use reads the application of the running Robolectric environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestEnv.start()

    @Test
    fun anOpenedNotificationGoesToTheTripsTheHitchTripOrThePendingOrders() {
        val main = TestEnv.launchMain("13914000001")
        val me = SPUtils.instance().getInt("userId")
        Bg.unpaidTrip(me)
        // The matching trip belongs to a second passenger logged in straight through HttpManager.
        // Bg.matchingTrip returns (userOrderId, driverOrderId), destructured in that order.
        val (userOrder, driverOrder) = Bg.matchingTrip(HttpManager.login("13914000002", "0830").blockingFirst().data!!.userId)

        // A notification with no extras must open MyTripActivity with index 2 and its pager on
        // page 1.
        JPushInterface.openNotification(app, null)
        val trips = TestEnv.follow(main, MyTripActivity::class.java)
        assertEquals(2, trips.intent.getIntExtra("index", 0))
        assertEquals("我的行程", trips.title)
        assertEquals(1, trips.findViewById<ViewPager>(R.id.view_pager).currentItem)

        // orderId is a JSON string inside the JSON extras, holding both order ids. The app must
        // open HitchTripActivity with myId set to the driver order, id to the user order and
        // goHomePage false, and store type 2.
        JPushInterface.openNotification(app, "{\"orderId\":\"{\\\"driverOrderId\\\":$driverOrder,\\\"userOrderId\\\":$userOrder}\"}")
        val trip = TestEnv.follow(main, HitchTripActivity::class.java)
        assertEquals(2, SPUtils.instance().getInt("type"))
        assertEquals(listOf(driverOrder, userOrder, false),
            listOf(trip.intent.getIntExtra("myId", 0), trip.intent.getIntExtra("id", 0), trip.intent.getBooleanExtra("goHomePage", true)))
        TestEnv.waitFor("the passenger's trip") { trip.title == "乘客行程" }
        assertEquals("泸州云龙机场", trip.findViewById<TextView>(R.id.tv_end).text.toString())
        assertEquals("1人", trip.findViewById<TextView>(R.id.tv_count).text.toString())

        // type 1 must store type 1 and open the pending orders. Their first row is this user's
        // unpaid trip from Bg.unpaidTrip, hence its status.
        JPushInterface.openNotification(app, "{\"type\":1}")
        val orders = TestEnv.follow(main, MyOrdersActivity::class.java)
        assertEquals(1, SPUtils.instance().getInt("type"))
        assertEquals("待付款", Bg.row(orders, R.id.tv_status))

        // Only an opened notification navigates. An arriving one with the same extras must have
        // started no activity after the 300 ms settle.
        JPushInterface.arriveNotification(app, "{\"type\":1}")
        TestEnv.settle(300)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theAliasIsSetAtLoginAndRemovedAtLogout() {
        val phone = "13914000003"
        // Puts the phone in the store before the screen login, so that login goes straight to
        // MainActivity instead of the invite screen.
        HttpManager.login(phone, "0830").blockingFirst()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.advance(1600)
        val login = TestEnv.follow(splash, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.et_phone).setText(phone)
        login.findViewById<TextView>(R.id.tv_get_code).performClick()
        // Polls the store for the issued code instead of waiting for a toast.
        TestEnv.waitFor("the SMS code") { StubServer.store.lastSmsCode(phone) != null }
        login.findViewById<EditText>(R.id.et_code).setText(StubServer.store.lastSmsCode(phone))
        login.findViewById<CheckBox>(R.id.cb_rule).isChecked = true
        login.findViewById<TextView>(R.id.tv_action).performClick()
        val main = TestEnv.follow(login, MainActivity::class.java)
        assertEquals(StubServer.store.userByPhone(phone)!!.id.toString(), JPushInterface.alias)

        main.switchTab(3)
        main.findViewById<TextView>(R.id.tv_setting).performClick()
        val setting = TestEnv.follow(main, SettingActivity::class.java)
        setting.findViewById<TextView>(R.id.tv_logout).performClick()
        TestEnv.settle(200)
        // The logout tip is looked up by tag after a 200 ms settle, without Ui.answerTip. OK must
        // clear the alias and userId and finish settings.
        val tip = setting.supportFragmentManager.findFragmentByTag("logout") as DialogFragment
        tip.view!!.findViewById<TextView>(R.id.tv_ok).performClick()
        assertNull(JPushInterface.alias)
        assertEquals(-1, SPUtils.instance().getInt("userId"))
        assertEquals(true, setting.isFinishing)
        // The result is handed back with no data intent, and that must be enough for MainActivity
        // to open the login screen.
        shadowOf(main).receiveResult(setting.intent, shadowOf(setting).resultCode, null)
        TestEnv.follow(main, LoginActivity::class.java)
    }

    @Test
    fun aWakeStartsTheJPushServiceAndReachesTheWakeReceiver() {
        TestEnv.launchMain("13914000004")
        // A wake of type 1 must start MyJService. The service, built from the recorded intent,
        // returns no binder from onBind and logs a single line under the JPush tag naming the
        // type.
        JPushInterface.wake(app, 1)
        val started = shadowOf(app).nextStartedService
        assertEquals(MyJService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(MyJService::class.java, started).create().startCommand(0, 1).get()
        assertNull(service.onBind(started))
        TestEnv.settle(200)
        assertEquals(listOf("woken, type 1"), ShadowLog.getLogsForTag("JPush").map { it.msg })
    }
}
