/*
 * Drives the login, invite-code, main-shell and logout flows of the user app under Robolectric,
 * against the stub server whose data is read through the store getter. Each test starts from
 * TestEnv.start(). It reaches a screen either through Ui.openLogin (splash with userId -1) or
 * TestEnv.launchMain, acts on views with the Ui helpers, and follows each started activity with
 * TestEnv.follow. Results are checked in three places: the views and toasts, the SPUtils
 * preferences and JPush alias, and the users and positions recorded in the store. The private
 * requestCode and logIn helpers need a LoginActivity and read the issued SMS code back from the
 * store.
 */
package com.syvalia.user.account

import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.sinata.xldutils.utils.SPUtils
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.network.Apis
import com.syvalia.user.SyvaliaApp
import com.syvalia.user.ui.H5Activity
import com.syvalia.user.ui.SplashActivity
import com.syvalia.user.ui.hitchride.HitchRideActivity
import com.syvalia.user.ui.home.CityCountryTicketActivity
import com.syvalia.user.ui.home.CityCountryTicketWithoutMapActivity
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.login.InviteCodeActivity
import com.syvalia.user.ui.login.LoginActivity
import com.syvalia.user.ui.mine.SettingActivity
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

/** Session jobs S2-S7: the login screen, the invite code, the main shell and logging out. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * A getter rather than a stored value, so each read returns StubServer.store as it is at that
     * moment, not as it was when the test instance was built.
     */
    private val store get() = StubServer.store

    @Before
    fun setUp() = TestEnv.start()

    /**
     * Ui.click resets earlier toasts, so the success toast waited for is the one this tap caused.
     * The code is read only after that toast, and the !! fails the test if the store recorded no
     * code for the phone.
     */
    private fun requestCode(login: LoginActivity, phone: String): String {
        Ui.type(login, R.id.et_phone, phone)
        Ui.click(login, R.id.tv_get_code)
        Ui.seeToast("发送成功")
        return store.lastSmsCode(phone)!!
    }

    /**
     * Sets both preconditions of a login, a real code and the ticked rule box, then taps submit.
     * It does not wait for the next screen, so each caller follows LoginActivity to the screen it
     * expects.
     */
    private fun logIn(login: LoginActivity, phone: String) {
        val code = requestCode(login, phone)
        login.findViewById<CheckBox>(R.id.cb_rule).isChecked = true
        Ui.type(login, R.id.et_code, code)
        Ui.click(login, R.id.tv_action)
    }

    @Test
    fun smsCodeCountsDown() {
        val login = Ui.openLogin()
        val button = login.findViewById<TextView>(R.id.tv_get_code)
        // Ten digits: the send-code view must stay disabled before any tap is possible.
        Ui.type(login, R.id.et_phone, "1394000001")
        assertFalse(button.isEnabled)
        // Eleven digits but refused with the bad-number toast. Ui.toast() reads the latest toast
        // at once rather than waiting, so this refusal is expected to come straight from the tap.
        Ui.type(login, R.id.et_phone, "12345678901")
        Ui.click(login, R.id.tv_get_code)
        assertEquals("请输入正确的手机号码", Ui.toast())
        requestCode(login, "13940000001")
        // A valid number: once the code is issued, the view's text starts with the sent prefix and
        // the view stays disabled during the countdown.
        assertTrue(button.text.startsWith("已发送"))
        assertFalse(button.isEnabled)
        // After 61 000 ms the countdown is expected to be over: the idle label is back and the
        // view is enabled again.
        TestEnv.advance(61_000)
        assertEquals("获取验证码", button.text.toString())
        assertTrue(button.isEnabled)
    }

    @Test
    fun newUserLogsInAndEntersInviteCode() {
        val login = Ui.openLogin()
        val phone = "13940000002"
        val code = requestCode(login, phone)
        Ui.type(login, R.id.et_code, code)
        Ui.click(login, R.id.tv_action)
        // The rule box is still unticked, so even the correct code is refused with the agreement
        // toast.
        assertEquals("请仔细阅读并同意用户协议和隐私政策", Ui.toast())
        login.findViewById<CheckBox>(R.id.cb_rule).isChecked = true
        // Picks a code that surely differs from the issued one. If the issued code is 000000 it
        // types 111111, otherwise 000000, so the wrong-code toast is always reached.
        Ui.type(login, R.id.et_code, if (code == "000000") "111111" else "000000")
        Ui.click(login, R.id.tv_action)
        Ui.seeToast("验证码错误")
        Ui.type(login, R.id.et_code, code)
        Ui.click(login, R.id.tv_action)

        // A phone unknown before login goes to the invite-code screen. By then the user exists in
        // the store, and its id is saved under userId and set as the JPush alias.
        val invite = TestEnv.follow(login, InviteCodeActivity::class.java)
        val user = store.userByPhone(phone)!!
        assertEquals(user.id, SPUtils.instance().getInt("userId"))
        assertEquals(user.id.toString(), JPushInterface.alias)
        // An unknown code is refused. The accepted code must belong to the seeded user whose phone
        // the last assertion looks up, which makes that user this user's inviter.
        Ui.type(invite, R.id.et_code, "ZZZZZ9")
        Ui.click(invite, R.id.tv_action)
        Ui.seeToast("邀请码不存在")
        Ui.type(invite, R.id.et_code, "LZ8Q2K")
        Ui.click(invite, R.id.tv_action)
        Ui.seeToast("提交成功")
        // After a successful submit, the rule dialog tagged "rule" must be agreed to. Only then is
        // the invite screen finishing, so returnTo can hand its result to the login screen, which
        // then opens MainActivity.
        Ui.dialog<android.support.v4.app.DialogFragment>(invite, "rule").view!!.findViewById<View>(R.id.tv_agree).performClick()
        Ui.returnTo(login, invite)
        TestEnv.follow(login, MainActivity::class.java)
        assertEquals(store.userByPhone("13900000001")!!.id, user.inviterId)
    }

    @Test
    fun skippingInviteThenRefusingRulesLogsOut() {
        val login = Ui.openLogin()
        logIn(login, "13940000003")
        val invite = TestEnv.follow(login, InviteCodeActivity::class.java)
        // The title bar's first right button skips the code and shows the same rule dialog. Its
        // WebView must have loaded Apis.RULE.
        invite.titleBar.getRightButton(0).performClick()
        val rule = Ui.dialog<android.support.v4.app.DialogFragment>(invite, "rule").view!!
        assertEquals(Apis.RULE, shadowOf(rule.findViewById<WebView>(R.id.wv_rule)).lastLoadedUrl)
        // Refusing the rules logs out. userId goes back to -1, the alias is cleared and the login
        // screen finishes. The store keeps inviterId 0 because no code was entered.
        rule.findViewById<View>(R.id.tv_disagree).performClick()
        Ui.returnTo(login, invite)
        assertEquals(-1, SPUtils.instance().getInt("userId"))
        assertNull(JPushInterface.alias)
        assertTrue(login.isFinishing)
        assertEquals(0, store.userByPhone("13940000003")!!.inviterId)
    }

    @Test
    fun knownUserGoesStraightToMain() {
        val login = Ui.openLogin()
        // A phone already in the store skips the invite step and lands on MainActivity directly,
        // and the login screen finishes.
        logIn(login, "13900000003")
        val main = TestEnv.follow(login, MainActivity::class.java)
        assertTrue(main.isKai)
        assertTrue(login.isFinishing)
    }

    /** S1: a stored user whose auto-login the server refuses goes on to the login screen. */
    @Test
    fun refusedAutoLoginGoesToLogin() {
        // Unlike Ui.openLogin, a userId is stored here, so the splash tries an auto-login. The
        // server refusing it must still end on the login screen with the splash finished.
        SPUtils.instance().put("userId", 7).put("userPhone", "").apply()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.advance(1600)
        TestEnv.follow(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun userAgreementPage() {
        val login = Ui.openLogin()
        Ui.click(login, R.id.tv_rule)
        val h5 = TestEnv.follow(login, H5Activity::class.java)
        assertEquals("用户协议和隐私政策", h5.titleBar.titleView.text.toString())
        // The title and loaded URL of the H5 screen are checked first. The page itself is then
        // fetched over HTTP by Ui.page to check the served text.
        val url = shadowOf(h5.findViewById<WebView>(R.id.xld_web_view)).lastLoadedUrl
        assertEquals(Apis.RULE, url)
        assertTrue(Ui.page(url).contains("我们仅收集提供服务所必需的手机号和位置信息"))
    }

    @Test
    fun mainShellTabsAndLocationReports() {
        val main = TestEnv.launchMain("13940000004")
        val userId = SPUtils.instance().getInt("userId")
        val tabs = main.findViewById<LinearLayout>(R.id.tab_bar)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Four tabs in a fixed order. Index 1 shows the news pager page, and index 3 the mine tab.
        assertEquals(listOf("首页", "资讯", "车票", "我的"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        tabs.getChildAt(1).performClick()
        assertEquals(1, pager.currentItem)
        // Ui.rows compares the adapter's data size, so the 4 rows exclude any header and footer,
        // and it also waits for refreshing to stop.
        Ui.rows(main.findViewById(R.id.lv_news), 4)
        tabs.getChildAt(3).performClick()
        // The name fills in after the profile request returns, hence the wait. Here the expected
        // name ends in the phone's last four digits.
        TestEnv.waitFor("mine") { Ui.text(main, R.id.tv_name) == "用户0004" }
        main.switchTab(2)
        // switchTab(2) must move the tab bar's own selection as well, not only the pager.
        assertEquals(2, (tabs as com.flyco.tablayout.CommonTabLayout).currentTab)
        main.switchTab(0)

        // The property holds the fix the app is expected to get; its first two fields are the
        // latitude and longitude asserted below. After 5000 ms the wait looks for that fix in the
        // store under this user's id.
        System.setProperty("amap.location", "28.88000,105.45000,0830,泸州市")
        TestEnv.advance(5000)
        TestEnv.waitFor("location report") { store.lastPosition(userId)?.lat == 28.88 }
        assertEquals(105.45, store.lastPosition(userId)!!.lon, 1e-9)
    }

    /** S6 and the screens that follow the device: once destroyed, none of them takes another fix. */
    @Test
    fun screensStopFollowingTheDeviceOnceDestroyed() {
        TestEnv.loginAs("13940000009")
        try {
            // Each of the five screen types in turn must follow the device, then be paused,
            // stopped and destroyed. A different fix is then set and 6000 ms pass, and
            // SyvaliaApp.lat must still hold the first fix.
            for (type in listOf(MainActivity::class.java, CityCountryTicketActivity::class.java, CityCountryTicketWithoutMapActivity::class.java,
                    HitchRideActivity::class.java, com.syvalia.user.ui.custom.ChooseOriginActivity::class.java)) {
                System.setProperty("amap.location", TestEnv.LOCATION)
                // Reset to 0.0 so the wait below proves that this screen took the fix, not one
                // built in an earlier loop pass.
                SyvaliaApp.lat = 0.0
                val screen = Robolectric.buildActivity(type, android.content.Intent().putExtra("msg", "")).setup()
                TestEnv.waitFor("${type.simpleName} to follow the device") { SyvaliaApp.lat == 28.87096 }
                screen.pause().stop().destroy()
                System.setProperty("amap.location", "28.90000,105.40000,0830,泸州市")
                TestEnv.advance(6000)
                // Exact compare with delta 0.0. The type's name is the failure message, so a
                // failure names the screen that kept following.
                assertEquals(type.simpleName, 28.87096, SyvaliaApp.lat, 0.0)
            }
        } finally {
            // Restores the usual fix even when an assertion fails, so the changed fix does not
            // outlive this test.
            System.setProperty("amap.location", TestEnv.LOCATION)
        }
    }

    @Test
    fun logOutFromSettings() {
        val main = TestEnv.launchMain("13940000005")
        // Sets the alias by hand first, so the null check after logout shows that logout cleared
        // it.
        JPushInterface.setAlias(main, 0, SPUtils.instance().getInt("userId").toString())
        main.switchTab(3)
        TestEnv.settle(300)
        Ui.click(main, R.id.tv_setting)
        val setting = TestEnv.follow(main, SettingActivity::class.java)
        Ui.click(setting, R.id.tv_logout)
        // Cancelling the confirm tip returns its message and must leave settings open. The second
        // tap, answered with OK, logs out.
        assertEquals("确认退出登录？", Ui.answerTip(setting, "logout", ok = false))
        assertFalse(setting.isFinishing)
        Ui.click(setting, R.id.tv_logout)
        Ui.answerTip(setting, "logout")
        assertEquals(-1, SPUtils.instance().getInt("userId"))
        assertNull(JPushInterface.alias)
        // Settings is finishing after logout. Handing its result back makes MainActivity open the
        // login screen and finish.
        Ui.returnTo(main, setting)
        TestEnv.follow(main, LoginActivity::class.java)
        assertTrue(main.isFinishing)
    }
}
