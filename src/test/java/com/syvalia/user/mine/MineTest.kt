/*
 * Exercises the mine tab and the screens it opens under Robolectric against StubServer: coupons,
 * app sharing, both promoter kinds and their invites, trips and messages. Data is set up either by
 * editing StubServer.store directly or by blocking HttpManager calls. The user is then logged in
 * through TestEnv.loginAs, or MainActivity is opened on tab 3 through mine. Screens are followed
 * with TestEnv.follow after the previous screen starts them, and dialogs are found by fragment tag
 * through Screen.dialog. Promoter tests apply on one screen, call approve, then build a fresh
 * screen that reads the approved state.
 */
package com.syvalia.user.mine

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.flyco.tablayout.SlidingTabLayout
import com.syvalia.stub.StubServer
import com.syvalia.stub.message
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.dialog.ShareDialog
import com.syvalia.user.dialog.TipDialog
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.TransparentStatusBarActivity
import com.syvalia.user.ui.mine.CouponActivity
import com.syvalia.user.ui.mine.HitchRidePublishActivity
import com.syvalia.user.ui.mine.MsgActivity
import com.syvalia.user.ui.mine.MyInviteActivity
import com.syvalia.user.ui.mine.MyTripActivity
import com.syvalia.user.ui.mine.PublishActivity
import com.syvalia.user.ui.mine.ShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** Mine (我的): coupons, share, promoters and their invites, my trips, messages. */
@RunWith(RobolectricTestRunner::class)
class MineTest {

    @Before
    fun setUp() = TestEnv.start()

    /**
     * The !! fails the test if no user has this phone, so call it only after that phone has logged
     * in or been launched.
     */
    private fun user(phone: String) = StubServer.store.userByPhone(phone)!!

    /**
     * Waiting for tv_phone to show the phone makes sure tab 3 has loaded this user before the test
     * clicks in it.
     */
    private fun mine(phone: String): MainActivity = TestEnv.launchMain(phone).also {
        it.switchTab(3)
        TestEnv.waitFor("the mine tab") { Screen.text(it, R.id.tv_phone) == phone }
    }

    /** The back office approves a promoter application (a /stub/ path of the server stand-in). */
    private fun approve(userId: Int, type: Int) {
        // Stub paths sit beside the api paths, so /api/ in baseUrl is swapped for /stub/. check
        // throws unless the answer is 200.
        val c = URL(StubServer.baseUrl.replace("/api/", "/stub/") + "promoter/approve?userId=$userId&type=$type")
            .openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        check(c.responseCode == 200)
        c.disconnect()
    }

    private fun list(a: android.app.Activity, id: Int = R.id.lv_list) = a.findViewById<SwipeRefreshRecyclerLayout>(id)

    /** Shares through the screen's ShareDialog the [way] (R.id.tv_wechat / tv_circle). */
    private fun share(a: TransparentStatusBarActivity, way: Int) {
        // ShareActivity opens its dialog from tv_action, while the two publish screens open it
        // from tv_share.
        Screen.click(a, if (a is ShareActivity) R.id.tv_action else R.id.tv_share)
        TestEnv.waitFor("the link") {
            // Each screen type keeps its own link field. Any other type is cast to ShareActivity,
            // and that cast throws if it fails.
            when (a) { is PublishActivity -> a.link; is HitchRidePublishActivity -> a.link; else -> (a as ShareActivity).link }.isNotEmpty()
        }
        // The toast count is taken before sharing so that a new toast can be told from older ones.
        // ShareActivity is not waited on here; its test checks the TipDialog, or that none
        // appears.
        val toasts = ShadowToast.shownToastCount()
        Screen.dialog<ShareDialog>(a, "share").view!!.findViewById<View>(way).performClick()
        if (a !is ShareActivity) TestEnv.waitFor("the share") { ShadowToast.shownToastCount() > toasts }
        TestEnv.settle(300)
    }

    /** Applies on the promoter screen [a], sees it in review, and has the back office approve it. */
    private fun promoter(a: TransparentStatusBarActivity, phone: String, type: Int) {
        // Applying must show ll_review, mask the phone as three digits, four asterisks and four
        // digits (13913000013 becomes 139****0013), and hide the title bar's right button. approve
        // with [type] then approves the application on the server.
        Screen.click(a, R.id.tv_action)
        TestEnv.waitFor("in review") { a.findViewById<View>(R.id.ll_review).visibility == View.VISIBLE }
        assertEquals(phone.take(3) + "****" + phone.takeLast(4), Screen.text(a, R.id.tv_phone))
        assertEquals(View.GONE, a.titleBar.getRightButton(0).visibility)
        approve(user(phone).id, type)
    }

    @Test
    fun couponsUsableAndExpiredTabs() {
        // One of the user's coupons is marked used before the screen loads. The usable tab then
        // shows one row, 8.00元, and the rb_disable tab one row, 3.00元 with 满10.00可用.
        TestEnv.loginAs("13913000011")
        StubServer.store.coupons.first { it.userId == user("13913000011").id }.used = true
        val main = mine("13913000011")
        Screen.click(main, R.id.tv_coupon)
        val coupons = TestEnv.follow(main, CouponActivity::class.java)
        val lv = list(coupons, R.id.lv_coupon)
        Screen.rows(lv, 1)
        assertEquals(listOf("8.00元"), Screen.rowTexts(lv.mRecyclerView, R.id.tv_price))
        coupons.findViewById<View>(R.id.rb_disable).performClick()
        TestEnv.waitFor("the expired tab") { Screen.rowTexts(lv.mRecyclerView, R.id.tv_price) == listOf("3.00元") }
        assertEquals(listOf("满10.00可用"), Screen.rowTexts(lv.mRecyclerView, R.id.tv_condition))
    }

    /**
     * The first share gives a TipDialog tagged new that announces a 5.0元 coupon, and closing it
     * leads to CouponActivity. A second share adds no coupon to the store and shows no dialog.
     * tv_be_vip then opens PublishActivity.
     */
    @Test
    fun sharingTheAppGivesTheShareCouponOnceADay() {
        val main = mine("13913000012")
        Screen.click(main, R.id.tv_share)
        val share = TestEnv.follow(main, ShareActivity::class.java)
        TestEnv.waitFor("the link") { share.link.isNotEmpty() }
        share(share, R.id.tv_wechat)
        val tip = Screen.dialog<TipDialog>(share, "new")
        assertEquals("恭喜您获得一张价值5.0元的\n优惠券", tip.view!!.findViewById<TextView>(R.id.tv_msg).text.toString())
        tip.view!!.findViewById<View>(R.id.tv_cancel).performClick()
        TestEnv.follow(share, CouponActivity::class.java)
        val before = StubServer.store.coupons.size
        share(share, R.id.tv_circle)
        assertNull(share.supportFragmentManager.findFragmentByTag("new"))
        assertEquals(before, StubServer.store.coupons.size)
        Screen.click(share, R.id.tv_be_vip)
        TestEnv.follow(share, PublishActivity::class.java)
    }

    @Test
    fun becomesAPromoterAndSharesTheInviteLink() {
        val phone = "13913000013"
        TestEnv.loginAs(phone)
        // The first PublishActivity is used only to apply. A second one, built after approval,
        // must show the stored inviteCode, 已赚 ¥0.00 and a visible right button.
        promoter(Robolectric.buildActivity(PublishActivity::class.java).setup().get(), phone, 1)
        val publish = Robolectric.buildActivity(PublishActivity::class.java).setup().get()
        TestEnv.waitFor("the promoter") { Screen.text(publish, R.id.tv_code) == user(phone).inviteCode }
        assertEquals("已赚 ¥0.00", Screen.text(publish, R.id.tv_income))
        assertEquals(View.VISIBLE, publish.titleBar.getRightButton(0).visibility)
        // The link must carry inviteCode= followed by the code, and the right button must then
        // open MyInviteActivity with type 1.
        TestEnv.waitFor("the link") { publish.link.contains("inviteCode=" + user(phone).inviteCode) }
        share(publish, R.id.tv_circle)
        assertEquals("分享成功", Screen.toast())
        publish.titleBar.getRightButton(0).performClick()
        assertEquals(1, TestEnv.follow(publish, MyInviteActivity::class.java).intent.getIntExtra("type", 1))
    }

    @Test
    fun becomesAHitchDriverPromoterFromTheMineTab() {
        // The same path for type 2, reached through tv_promote. The code shown is inviteCodeRide
        // while inviteCode stays empty, and MyInviteActivity gets type 2 and, with nobody invited,
        // holds no rows after TestEnv.settle(500).
        val phone = "13913000014"
        val main = mine(phone)
        Screen.click(main, R.id.tv_promote)
        promoter(TestEnv.follow(main, HitchRidePublishActivity::class.java), phone, 2)
        val publish = Robolectric.buildActivity(HitchRidePublishActivity::class.java).setup().get()
        TestEnv.waitFor("the promoter") { Screen.text(publish, R.id.tv_code) == user(phone).inviteCodeRide }
        assertEquals("", user(phone).inviteCode)
        share(publish, R.id.tv_wechat)
        assertEquals("分享成功", Screen.toast())
        publish.titleBar.getRightButton(0).performClick()
        val invites = TestEnv.follow(publish, MyInviteActivity::class.java)
        assertEquals(2, invites.intent.getIntExtra("type", 0))
        TestEnv.settle(500)
        assertEquals(0, list(invites).adapter!!.itemCount)
    }

    @Test
    fun inviteRecordsListTheInvitedUsersMasked() {
        // loginAs returns the user id, and each invitee's login supplies the id that addInviter
        // binds to the promoter's code. The promoter logs in again before MyInviteActivity is
        // built so that it loads that user's invites. Names are sorted because row order is not
        // asserted.
        val userId = TestEnv.loginAs("13913000015")
        approve(userId, 1)
        val code = StubServer.store.users[userId]!!.inviteCode
        listOf("13913000016", "13913000017").forEach {
            HttpManager.addInviter(code, TestEnv.loginAs(it)).blockingFirst()
        }
        TestEnv.loginAs("13913000015")
        val invites = Robolectric.buildActivity(MyInviteActivity::class.java).setup().get()
        Screen.rows(list(invites), 2)
        assertEquals("我的邀请", invites.titleBar.titleView.text.toString())
        assertEquals(listOf("139****0016", "139****0017"), Screen.rowTexts(list(invites).mRecyclerView, R.id.tv_name).sorted())
        assertEquals("注册绑定", Screen.rowTexts(list(invites).mRecyclerView, R.id.tv_price)[0])
    }

    @Test
    fun myTripsHasTheTaxiAndHitchTabs() {
        val phone = "13913000018"
        val userId = TestEnv.loginAs(phone)
        // Two taxi orders are created and cancelled straight away, so the taxi tab must list
        // exactly two rows.
        listOf("泸州站", "滨江路").forEach {
            val id = HttpManager.orderTaxi(0, 1, userId, 0, 0.0, 2, phone, "周九", it, 105.44, 28.87, "泸州云龙机场", 105.43, 29.03)
                .blockingFirst().data!!.get("id").asInt
            HttpManager.cancelTaxiOrder(id).blockingFirst()
        }
        val main = mine(phone)
        Screen.click(main, R.id.tv_trip)
        val trips = TestEnv.follow(main, MyTripActivity::class.java)
        val pager = trips.findViewById<ViewPager>(R.id.view_pager)
        val tabs = trips.findViewById<SlidingTabLayout>(R.id.tabLayout)
        assertEquals(listOf("出租车", "顺风车"), (0 until tabs.childCount).map { (tabs.getChildAt(it) as TextView).text.toString() })
        TestEnv.waitFor("the taxi orders") { list(trips).adapter?.itemCount == 2 }
        tabs.getChildAt(1).performClick()
        TestEnv.waitFor("the hitch tab") { pager.currentItem == 1 }
        // A fresh MyTripActivity whose intent has index 2 must open its pager on page 1.
        val pushed = Robolectric.buildActivity(MyTripActivity::class.java,
            android.content.Intent().putExtra("index", 2)).setup().get()
        assertEquals(1, pushed.findViewById<ViewPager>(R.id.view_pager).currentItem)
    }

    @Test
    fun messagesListAndReadMark() {
        val phone = "13913000019"
        val userId = TestEnv.loginAs(phone)
        // Two unread messages are stored, and the list shows the second one first. Tapping row 0
        // must mark exactly that message read in the store.
        StubServer.store.message(userId, "提现申请已提交", "您申请提现10.00元")
        StubServer.store.message(userId, "推广大使申请已通过", "恭喜您成为推广大使")
        val main = mine(phone)
        assertEquals("2", Screen.text(main, R.id.tv_unread))
        Screen.click(main, R.id.ll_msg)
        val msgs = TestEnv.follow(main, MsgActivity::class.java)
        Screen.rows(list(msgs), 2)
        assertEquals(listOf("推广大使申请已通过", "提现申请已提交"), Screen.rowTexts(list(msgs).mRecyclerView, R.id.tv_title))
        Screen.tapRow(list(msgs).mRecyclerView, 0)
        TestEnv.waitFor("read") { StubServer.store.messages.count { it.userId == userId && it.isRead == 1 } == 1 }
        assertEquals("推广大使申请已通过", StubServer.store.messages.first { it.userId == userId && it.isRead == 1 }.title)
        // The badge is checked only after leaving tab 3 and coming back, where it must drop from 2
        // to 1.
        main.switchTab(0)
        main.switchTab(3)
        TestEnv.waitFor("one unread") { Screen.text(main, R.id.tv_unread) == "1" }
    }
}
