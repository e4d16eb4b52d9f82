package com.syvalia.user.hitch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.sinata.xldutils.activity.SelectPhotoDialog
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.view.WheelView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.obs.services.ObsClient
import com.obs.services.model.PutObjectRequest
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.network.HttpManager
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.hitchride.HitchRideActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** What the hitch-ride tests share: the way in from the home tile, dialogs, photos and the other party's stand-in. */
object HitchKit {
    const val FEMALE_ID = "510502199001010026"
    const val MALE_ID = "510502199001010018"

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun click(v: View) {
        v.performClick()
        TestEnv.settle(300)
    }

    fun <T : View> Activity.v(id: Int): T = findViewById(id)

    fun text(a: Activity, id: Int) = a.v<TextView>(id).text.toString()

    /** Starts the app logged in as [phone] and taps the 顺风车 tile of the home page. */
    var main: MainActivity? = null

    fun openHitch(phone: String): HitchRideActivity {
        val main: MainActivity = TestEnv.launchMain(phone).also { this.main = it }
        TestEnv.waitFor("the home tiles") { main.findViewById<View>(R.id.tv_sfc)?.parent != null }
        main.findViewById<View>(R.id.tv_sfc).performClick()
        return TestEnv.follow(main, HitchRideActivity::class.java).also { h ->
            TestEnv.waitFor("the start point") { h.startTip != null && h.userInfo != null }
        }
    }

    /** The dialog shown under [tag], once it has its views. */
    fun dialog(a: FragmentActivity, tag: String): DialogFragment {
        var d: DialogFragment? = null
        TestEnv.waitFor("dialog $tag") {
            d = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
            d?.view != null
        }
        return d!!
    }

    fun dialogText(a: FragmentActivity, tag: String) = dialog(a, tag).view!!.findViewById<TextView>(R.id.tv_msg).text.toString()

    /** Taps the OK button of the dialog shown under [tag]. */
    fun ok(a: FragmentActivity, tag: String, button: Int = R.id.tv_ok) {
        val v = dialog(a, tag).view!!.findViewById<View>(button)
        click(v)
    }

    /** Scrolls a wheel to [index] as a finger would. */
    fun WheelView.pick(index: Int) {
        val item = (getChildAt(0) as ViewGroup).getChildAt(0).layoutParams.height
        scrollTo(0, index * item)
        TestEnv.settle(100)
    }

    /** Hands the result an activity gave back (after finish) to the one that started it for a result. */
    fun giveBack(from: Activity, to: Activity) {
        val s = shadowOf(from)
        shadowOf(to).receiveResult(from.intent, s.resultCode, s.resultIntent)
        TestEnv.settle(300)
    }

    fun image(): ByteArray {
        val b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.rgb(200, 160, 120))
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    fun imageFile(name: String): File =
        File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(image()) }

    /** Taps a photo slot, goes through SelectPhotoDialog with a picture from the gallery, hands the path back. */
    fun pickPhoto(a: Activity, slot: View) {
        slot.performClick()
        val dlg = TestEnv.follow(a, SelectPhotoDialog::class.java)
        val gallery = shadowOf(dlg).nextStartedActivityForResult
        shadowOf(dlg).receiveResult(gallery.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(imageFile("gallery-${System.nanoTime()}.jpg"))))
        giveBack(dlg, a)
    }

    /** A POST to the stand-in's /stub/ path, acting for the other party. */
    fun stub(path: String, vararg form: Pair<String, Any>): JsonObject {
        val c = URL("http://127.0.0.1:${StubServer.port}/stub/$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { o ->
            o.write(form.joinToString("&") { "${it.first}=${URLEncoder.encode(it.second.toString(), "UTF-8")}" }.toByteArray())
        }
        val out = JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject
        assertEquals(out.toString(), 0, out.get("code").asInt)
        return out
    }

    /** A user who passed the real-name and face checks through the stand-in's own paths. */
    fun verified(phone: String, id: String = FEMALE_ID): Int {
        val user = TestEnv.loginAs(phone)
        HttpManager.certification(user, "王丽", id).blockingFirst()
        val f = imageFile("face-$user.jpg")
        val url = ObsClient("", "", "").putObject(PutObjectRequest("face", f.name, f)).objectUrl
        HttpManager.faceAuth(user, url).blockingFirst()
        return user
    }

    /** A verified user who applied as a driver (passing the review unless [pass] is null); gives the driver id. */
    fun driver(phone: String, pass: Int? = 1): Int {
        val user = verified(phone, MALE_ID)
        val day = "${java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + 1}-06-30"
        val img = "http://127.0.0.1:${StubServer.port}/stub/obs/x.jpg"
        val id = HttpManager.driverAudit(null, user, "大众", 3, "川E·12345", null, "510502198001011234", img,
            day, img, day, img, day, img, day, img).blockingFirst().data!!.get("driverId").asInt
        if (pass != null) stub("hitch/approveDriver", "driverId" to id, "pass" to pass)
        return id
    }

    fun fund(user: Int, money: Double) = synchronized(StubServer.store) { StubServer.store.user(user).balance = money }

    /** A verified passenger with [money] in the wallet and a paid trip (matching) at [hour] tomorrow. */
    fun paidTrip(phone: String, hour: Int, money: Double = 50.0): Int {
        val user = verified(phone)
        fund(user, money)
        return publishedTrip(user, hour = hour).also { HttpManager.balancePay(it, null, 2).blockingFirst() }
    }

    /** A trip of the stand-in's driver [driverId] matching the passenger's trip [userOrderId]. */
    fun driverTrip(driverId: Int, userOrderId: Int, vararg more: Pair<String, Any>) =
        stub("hitch/publish", "driverId" to driverId, "userOrderId" to userOrderId, *more).getAsJsonObject("data").get("id").asInt

    fun list(a: Activity, id: Int): RecyclerView = a.findViewById<SwipeRefreshRecyclerLayout>(id).mRecyclerView

    fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        TestEnv.settle(100)
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Creates a screen from the intent its caller builds, with these extras. */
    fun <T : Activity> open(type: Class<T>, vararg extras: Pair<String, Any>): T {
        val i = Intent(RuntimeEnvironment.getApplication(), type)
        extras.forEach { (k, x) ->
            when (x) {
                is Int -> i.putExtra(k, x)
                is Long -> i.putExtra(k, x)
                is Double -> i.putExtra(k, x)
                else -> i.putExtra(k, x.toString())
            }
        }
        return Robolectric.buildActivity(type, i).setup().get()
    }

    fun role(type: Int) = SPUtils.instance().put("type", type).apply()

    /** The next intent [a] started. */
    fun started(a: Activity): Intent {
        var i: Intent? = null
        TestEnv.waitFor("a started screen") { i = shadowOf(a).nextStartedActivity; i != null }
        return i!!
    }

    fun <T : Activity> Intent.isFor(type: Class<T>) = component!!.className == type.name

    fun user(phone: String) = StubServer.store.userByPhone(phone)!!

    const val FROM_LAT = 28.87096
    const val FROM_LON = 105.44189

    /** The trip-time wheel's second day (tomorrow, or the day after from 23:29 on) at [hour] o'clock, in the form the trips use. */
    fun tomorrow(hour: Int = 10): String = java.text.SimpleDateFormat("yyyy-MM-dd").format(
        java.util.Date(System.currentTimeMillis() + 86400000L + 31 * 60000L)) + " %02d:00".format(hour)

    /** A driver's trip from the city centre to 泸州站 with [num] seats, published through the stand-in's own path. */
    fun drive(driverId: Int, hour: Int, num: Int) =
        HttpManager.driverAddTravel(driverId, tomorrow(hour), num, "泸州市", "泸州站", FROM_LAT, FROM_LON, 28.918, 105.399).blockingFirst().data!!

    /** A passenger's unpaid trip from the city centre to 泸州站, published through the stand-in's own paths. */
    fun publishedTrip(user: Int, num: Int = 1, hour: Int = 10): Int {
        val money = HttpManager.orderPrice(num, FROM_LAT, FROM_LON, 28.918, 105.399).blockingFirst().data!!
        return HttpManager.userAddOrder(user, tomorrow(hour), num, "泸州市", "泸州站", money, 2, "",
            FROM_LAT, FROM_LON, 28.918, 105.399).blockingFirst().data!!
    }
}

/** The front camera as a device: it focuses and takes a real JPEG frame (Robolectric's shadow gives an empty one). */
@Implements(Camera::class)
class FrameCamera : ShadowCamera() {
    @RealObject
    lateinit var real: Camera

    @Implementation
    override fun autoFocus(callback: Camera.AutoFocusCallback) {
        callback.onAutoFocus(focuses, real)
    }

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        jpeg?.onPictureTaken(HitchKit.image(), real)
    }

    companion object {
        var focuses = true

        fun install() {
            focuses = true
            ShadowCamera.clearCameraInfo()
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        }
    }
}
