/*
 * Sends HttpManager's requests to StubServer over HTTP and checks what reaches
 * ResultDataSubscriber. call subscribes on the app's default schedulers, records either
 * onSuccess's message and data or onError's code and message in an Outcome, and lets TestEnv run
 * until one of the two has fired; the tests then inspect that Outcome and StubServer.store.
 */
package com.syvalia.user.network

import cn.sinata.xldutils.defaultScheduler
import cn.sinata.xldutils.rxutils.ResultDataSubscriber
import com.syvalia.stub.StubServer
import com.syvalia.user.TestEnv
import com.syvalia.user.network.entity.LoginData
import com.syvalia.user.network.entity.OpenCity
import io.reactivex.Flowable
import cn.sinata.xldutils.data.ResultData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The network layer, through HttpManager and ResultDataSubscriber, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HttpManagerTest {

    /**
     * done marks that either callback ran; code stays 0 on success.
     */
    private class Outcome<T> {
        var done = false
        var data: T? = null
        var code = 0
        var msg: String? = null
    }

    private fun <T> call(request: Flowable<ResultData<T>>): Outcome<T> {
        val out = Outcome<T>()
        request.defaultScheduler().subscribe(object : ResultDataSubscriber<T>(null) {
            override fun onSuccess(msg: String?, data: T?) {
                out.msg = msg; out.data = data; out.done = true
            }

            // super.onError runs first, so the subscriber's own error handling still happens
            // before the result is recorded.
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
                out.code = code; out.msg = msg; out.done = true
            }
        })
        // Holds the test, running the app's loop, until a callback has set done.
        TestEnv.waitFor("the server's answer") { out.done }
        return out
    }

    @Before
    fun setUp() = TestEnv.start()

    @Test
    fun logsInWithTheSentCodeAndANewPhoneMakesANewUser() {
        val phone = "13811112222"
        assertEquals("发送成功", call(HttpManager.sendSms(phone, 1)).msg)
        // The code is the one the store recorded as sent to this phone.
        val code = StubServer.store.lastSmsCode(phone)!!
        val verified = call(HttpManager.verifyCode(phone, 1, code))
        assertEquals(0, verified.code)
        val login: LoginData = call(HttpManager.login(phone, "0830")).data!!
        assertTrue(login.userId > 0)
        assertEquals(2, login.iskai)
        // A second login with the same phone returns the same userId: the first login made the
        // user and the second found it.
        assertEquals(login.userId, call(HttpManager.login(phone, "0830")).data!!.userId)
    }

    @Test
    fun aWrongCodeReachesOnErrorWithTheServersMessage() {
        val phone = "13811113333"
        call(HttpManager.sendSms(phone, 1))
        // Picks a code certain to differ from the sent one: 111111 if the sent code is 000000,
        // otherwise 000000.
        val wrong = if (StubServer.store.lastSmsCode(phone) == "000000") "111111" else "000000"
        val out = call(HttpManager.verifyCode(phone, 1, wrong))
        assertTrue(out.code != 0)
        assertEquals("验证码错误", out.msg)
    }

    @Test
    fun anUnreachableServerIsReportedAsANetworkError() {
        // A Retrofit copy pointed at port 1 on the loopback address, so the request cannot reach
        // StubServer; the subscriber reports that failure as code -5.
        val out = call(RRetrofit.instance().newBuilder().baseUrl("http://127.0.0.1:1/api/").build()
            .create(ApiService::class.java).openCity())
        assertEquals(-5, out.code)
    }

    @Test
    fun listsTheOpenCities() {
        val cities: ArrayList<OpenCity> = call(HttpManager.openCity()).data!!
        assertTrue(cities.size >= 2)
        assertNotNull(cities.firstOrNull { it.name == "泸州市" })
    }
}
