package com.syvalia.user.background

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.syvalia.stub.StubServer
import com.syvalia.user.TestEnv
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.SplashActivity
import com.syvalia.user.ui.hitchride.MyOrdersActivity
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date

/** What the background tests share: the stand-in's paths as the other parties call them, and a held MainActivity. */
object Bg {
    private fun post(url: String, params: Array<out Pair<String, Any?>>): JsonElement? {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { out ->
            out.write(params.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }.toByteArray())
        }
        val answer = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
        check(answer.get("code").asInt == 0) { "$url: ${answer.get("msg")}" }
        return answer.get("data")
    }

    fun api(path: String, vararg params: Pair<String, Any?>) = post(StubServer.baseUrl + path, params)

    fun stub(path: String, vararg params: Pair<String, Any?>) = post("http://127.0.0.1:${StubServer.port}/stub/$path", params)

    private val where = arrayOf("startLat" to 28.87096, "startLon" to 105.44189, "endLat" to 28.9012, "endLon" to 105.4803)

    fun tomorrow(): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(System.currentTimeMillis() + 86400000L))

    /** A hitch trip the passenger publishes and has not paid yet (state 1), as PublishTripActivity sends it. */
    fun unpaidTrip(userId: Int): Int {
        val money = api("rideComment/orderPrice", "num" to 1, *where)!!.asDouble
        return api("rideComment/userAddOrder", "userId" to userId, "startTime" to tomorrow(), "num" to 1, "startName" to "泸州站",
            "endName" to "泸州云龙机场", "money" to money, "isDai" to 2, "lxPhone" to "", *where)!!.asInt
    }

    /** A paid hitch trip of the passenger (state 2) and a driver's trip along it: (userOrderId, driverOrderId). */
    fun matchingTrip(userId: Int): Pair<Int, Int> {
        StubServer.store.user(userId).balance = 100.0
        val u = stub("hitch/passenger", "userId" to userId, "startTime" to tomorrow(), "startName" to "泸州站",
            "endName" to "泸州云龙机场", *where)!!.asJsonObject.get("id").asInt
        val d = stub("hitch/publish", "userOrderId" to u)!!.asJsonObject.get("id").asInt
        return u to d
    }

    /** The pending order list's first row, once shown: the text of its view [id]; [click] taps the row. */
    fun row(orders: MyOrdersActivity, id: Int, click: Boolean = false): String {
        val list = orders.lvList.mRecyclerView
        TestEnv.waitFor("the first row") {
            TestEnv.advance(20)
            list.findViewHolderForAdapterPosition(0) != null
        }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        if (click) row.performClick()
        return row.findViewById<TextView>(id).text.toString()
    }

    /** Logs [phone] in and starts the app from the splash screen, keeping MainActivity's controller for its life-cycle. */
    fun startMain(phone: String): ActivityController<MainActivity> {
        TestEnv.loginAs(phone)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestEnv.advance(1600)
        var intent: android.content.Intent? = null
        TestEnv.waitFor("the splash screen to open MainActivity") {
            intent = intent ?: shadowOf(splash).nextStartedActivity
            intent != null
        }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Lets MainActivity's 5-second location reports run until the stand-in holds [userId]'s socket. */
    fun online(userId: Int) = TestEnv.waitFor("user $userId on the socket") {
        TestEnv.advance(5000)
        StubServer.socket!!.online(userId)
    }
}
