package com.syvalia.user

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.support.v4.widget.SwipeRefreshLayout
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.syvalia.stub.StubServer
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * What the tests and the start share: the server stand-in and the settings that point the app at it, the
 * location the AMap stand-in reports, and ways to let the app's threads and timers run.
 */
object TestEnv {
    const val LOCATION = "28.87096,105.44189,0830,泸州市"

    fun start() {
        StubServer.start()
        System.setProperty("syvalia.api", StubServer.baseUrl)
        System.setProperty("syvalia.socket", "127.0.0.1:${StubServer.socketPort}")
        System.setProperty("amap.location", LOCATION)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Logs [phone] in through the server stand-in and stores the session the way LoginActivity does. */
    fun loginAs(phone: String): Int {
        val userId = HttpManager.login(phone, "0830").blockingFirst().data!!.userId
        SPUtils.instance().put("userId", userId).put("userPhone", phone).apply()
        return userId
    }

    /** Logs [phone] in, then starts the app as Android does and follows the splash screen to MainActivity. */
    fun launchMain(phone: String): MainActivity {
        loginAs(phone)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        advance(1600)
        return follow(splash, MainActivity::class.java)
    }

    /** Runs the main looper (and its delayed tasks due now) until [done] holds, while io threads do their work. */
    fun waitFor(what: String = "condition", seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Lets the io threads and the main looper run for [millis] of real time. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs [block] with the device at [location] (as amap.location gives it), then puts it back at [LOCATION]. */
    fun locatedAt(location: String, block: () -> Unit) {
        System.setProperty("amap.location", location)
        try {
            block()
        } finally {
            System.setProperty("amap.location", LOCATION)
        }
    }

    /** Runs [block] while the server stand-in is down, as on a lost network, then brings it back on its port. */
    fun offline(block: () -> Unit) {
        val port = StubServer.port
        System.setProperty("syvalia.socket", "127.0.0.1:1") // while down, the socket client finds nothing to join
        StubServer.stop()
        try {
            block()
        } finally {
            StubServer.start(port)
            System.setProperty("syvalia.socket", "127.0.0.1:${StubServer.socketPort}")
        }
    }

    /** Whether an Rx io worker sits in a Looper's loop, which nothing would ever end. */
    fun ioWorkerLooping(): Boolean = Thread.getAllStackTraces().any { (t, stack) ->
        t.name.startsWith("RxCachedThreadScheduler") && stack.any { it.className == "android.os.Looper" && it.methodName == "loop" }
    }

    /** A pull on the list, as the refresh gesture reports it. */
    fun pull(list: SwipeRefreshRecyclerLayout) {
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        list.isRefreshing = true
        (f.get(list) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Scrolls the list to its end, which asks for the next page. */
    fun scrollToEnd(list: SwipeRefreshRecyclerLayout) {
        advance(20)
        list.mRecyclerView.scrollBy(0, 1_000_000)
    }

    /** Advances the app's clock, running what falls due. */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS)

    /** Waits until [from] starts an activity, then creates that activity from the started intent. */
    fun <T : Activity> follow(from: Activity, type: Class<T>, seconds: Int = 10): T {
        var intent: android.content.Intent? = null
        waitFor("${from.javaClass.simpleName} to start ${type.simpleName}", seconds) {
            intent = intent ?: shadowOf(from).nextStartedActivity
            intent != null
        }
        check(intent!!.component!!.className == type.name) { "started ${intent!!.component!!.className}, not ${type.name}" }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun savePng(activity: Activity, name: String): File {
        shadowOf(Looper.getMainLooper()).idle()
        val root: View = activity.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/$name.png")
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
