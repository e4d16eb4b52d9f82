/*
 * Checks how WXPayEntryActivity handles WeChat answers that are delivered into the app. The answer
 * helper writes a response into a Bundle and sends it with the WeChat SDK's MMessageActV2. It then
 * takes the Intent that send started from Robolectric's shadow application and builds the entry
 * activity from it, so each answer runs the activity's own intent handling. The first test follows
 * a push notification through MyOrdersActivity and HitchRidePayActivity to a WeChat payment that
 * comes back cancelled. The second checks which answers finish the entry activity, which toasts
 * they show and which pay listener hears a success.
 */
package com.syvalia.user.background

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.sinata.xldutils.utils.SPUtils
import com.cdyltl.flower.utils.pay.PayUtil
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.ui.hitchride.HitchRidePayActivity
import com.syvalia.user.ui.hitchride.MatchActivity
import com.syvalia.user.ui.hitchride.MyOrdersActivity
import com.syvalia.user.utils.pay.PayListener
import com.syvalia.user.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** B4: the WeChat pay result coming back to WXPayEntryActivity. */
@RunWith(RobolectricTestRunner::class)
class WXPayTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestEnv.start()

    /** WeChat answering [resp] to the app, the way PayUtil's stand-in sends its cancellation: only tests hand other answers. */
    private fun answer(resp: BaseResp): WXPayEntryActivity {
        val bundle = Bundle()
        resp.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        val args = MMessageActV2.Args()
        args.targetPkgName = app.packageName
        args.targetClassName = WXPayEntryActivity::class.java.name
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID"
        args.bundle = bundle
        args.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // send starts an activity instead of calling the app directly, so the Intent is taken from
        // the shadow's queue and its target class is checked before the activity is built from it.
        MMessageActV2.send(app, args)
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(WXPayEntryActivity::class.java.name, sent.component!!.className)
        return Robolectric.buildActivity(WXPayEntryActivity::class.java, sent).setup().get()
    }

    /**
     * Only the error code is set, for example pay(0) for the success and pay(-1) for the error
     * toast in the second test.
     */
    private fun pay(errCode: Int) = answer(PayResp().also { it.errCode = errCode })

    @Test
    fun aWeChatPaymentOfAPendingHitchOrderComesBackCancelled() {
        val main = TestEnv.launchMain("13914000201")
        val trip = Bg.unpaidTrip(SPUtils.instance().getInt("userId"))
        // Opening a notification whose JSON has type 1 is the path into MyOrdersActivity that the
        // follow on the next line expects.
        JPushInterface.openNotification(app, "{\"type\":1}")
        val orders = TestEnv.follow(main, MyOrdersActivity::class.java)
        Bg.row(orders, R.id.tv_status, click = true)
        val pay = TestEnv.follow(orders, HitchRidePayActivity::class.java)
        // Tapping pay before choosing a method only shows the prompt toast and starts no payment.
        pay.findViewById<TextView>(R.id.tv_pay).performClick()
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast())

        // Choosing WeChat and tapping pay again goes through PayUtil, which is expected to bring
        // the entry activity up with a cancelled answer.
        pay.findViewById<TextView>(R.id.tv_wx).performClick()
        pay.findViewById<TextView>(R.id.tv_pay).performClick()
        val wx = TestEnv.follow(pay, WXPayEntryActivity::class.java)
        assertEquals("取消支付", ShadowToast.getTextOfLatestToast())
        // The entry activity finishes, the trip stays in state 1 on the server and the pay screen
        // stays open, so a cancellation changes nothing.
        assertTrue(wx.isFinishing)
        assertEquals(1, StubServer.store.userTrips[trip]!!.state)
        assertTrue(!pay.isFinishing)
    }

    @Test
    fun onlyTheLastPayListenerHearsASuccessAndOtherAnswersShowTheirToasts() {
        TestEnv.loginAs("13914000202")
        val heard = ArrayList<String>()
        // This listener is added before the pay screen is built; after that screen registers, a
        // success must not reach this earlier listener.
        val earlier = object : PayListener {
            override fun onPaySuccess() { heard += "earlier" }
        }
        PayUtil.addPayListener(earlier)
        val intent = Intent(app, HitchRidePayActivity::class.java)
            .putExtra("id", Bg.unpaidTrip(SPUtils.instance().getInt("userId"))).putExtra("money", 10.0)
            .putExtra("startName", "泸州站").putExtra("endName", "泸州云龙机场").putExtra("tripTime", Bg.tomorrow())
        val pay = Robolectric.buildActivity(HitchRidePayActivity::class.java, intent).setup().get()

        // A success finishes the entry activity and shows two toasts, the order-paid one last, and
        // the pay screen then moves on to MatchActivity.
        assertTrue(pay(0).isFinishing)
        assertTrue(ShadowToast.showedToast("支付成功"))
        assertEquals("订单支付成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf<String>(), heard)
        TestEnv.follow(pay, MatchActivity::class.java)

        pay(-1)
        assertEquals("支付出现错误！", ShadowToast.getTextOfLatestToast())
        val count = ShadowToast.shownToastCount()
        // A SendAuth answer is not a payment: the entry activity still finishes, but the toast
        // count must stay the same.
        assertTrue(answer(SendAuth.Resp().also { it.errCode = 0 }).isFinishing)
        assertEquals(count, ShadowToast.shownToastCount())
        PayUtil.removePayListener(earlier)

        // This pay screen is taken through destroy before any answer arrives, and the later
        // success must leave it unfinished.
        val left = Robolectric.buildActivity(HitchRidePayActivity::class.java, intent).setup().pause().stop().destroy().get()
        pay(0)
        assertFalse(left.isFinishing)
    }
}
