/*
 * Tests how a user enters hitch rides. It covers the home screen HitchRideActivity, the role
 * switch kept as type in SPUtils, the real-name and face checks, the driver application with its
 * brand picker, and where a driver's tap leads once the application is reviewed. HitchKit sets up
 * users, trips and drivers in StubServer, and its imported helpers tap, read text and spin wheels.
 * TestEnv.follow and HitchKit.started with isFor check which screen a tap opened, and
 * HitchKit.giveBack hands a finishing screen's result to the screen beneath it. The face tests run
 * with the FrameCamera shadow, and one of them clears the syvalia.api property to make the upload
 * fail, putting it back in a finally block.
 */
package com.syvalia.user.hitch

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.view.WheelView
import com.syvalia.stub.StubServer
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.hitch.HitchKit.click
import com.syvalia.user.hitch.HitchKit.isFor
import com.syvalia.user.hitch.HitchKit.pick
import com.syvalia.user.hitch.HitchKit.text
import com.syvalia.user.hitch.HitchKit.toast
import com.syvalia.user.hitch.HitchKit.v
import com.syvalia.user.ui.hitchride.HitchRideActivity
import com.syvalia.user.ui.hitchride.MyOrdersActivity
import com.syvalia.user.ui.hitchride.PublishTripActivity
import com.syvalia.user.ui.home.ChooseBrandActivity
import com.syvalia.user.ui.home.DriverAuthActivity
import com.syvalia.user.ui.home.DriverInAutActivity
import com.syvalia.user.ui.home.FaceAuthActivity
import com.syvalia.user.ui.home.HitchRideRealNameActivity
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowCamera
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Hitch ride, part 1 (jobs F1–F7): home, role switch, real-name and face checks, the driver application. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HitchAuthTest {

    @Before
    fun setUp() = TestEnv.start()

    /** F1: the home shows the user, the start point and the pending count per role; the switch keeps the role. */
    @Test
    fun homeShowsUserStartAndCountAndSwitchesRole() {
        val phone = "13910000001"
        // A real-named user with one published trip, so the passenger count below is 1.
        HitchKit.publishedTrip(HitchKit.verified(phone))
        val h = HitchKit.openHitch(phone)
        assertEquals("用户0001", text(h, R.id.tv_name))
        assertEquals("泸州市", h.startTip!!.name)
        // The count arrives after the screen opens, so the test waits for it; as a passenger it
        // counts the one published trip.
        TestEnv.waitFor("the count") { text(h, R.id.tv_order) == "查看待处理订单（1个）" }
        assertEquals("乘客身份", text(h, R.id.tv_role))
        click(h.v(R.id.tv_change))
        assertEquals(2, SPUtils.instance().getInt("type"))
        assertEquals("车主身份" to "接个顺路乘客", text(h, R.id.tv_role) to text(h, R.id.tv_action))
        // After the switch to type 2 the count becomes 0, because this user has no orders as a
        // driver.
        TestEnv.waitFor("the driver count") { text(h, R.id.tv_order) == "查看待处理订单（0个）" }
        click(h.v(R.id.tv_change))
        // Switching again restores the passenger label and type 1.
        assertEquals("乘客身份" to 1, text(h, R.id.tv_role) to SPUtils.instance().getInt("type"))
        click(h.v(R.id.tv_order))
        assertTrue(HitchKit.started(h).isFor(MyOrdersActivity::class.java))
    }

    /** F2: the real-name form refuses empty and malformed input, shows the server's refusal, then verifies. */
    @Test
    fun realNameRefusesBadInputThenVerifies() {
        val h = HitchKit.openHitch("13910000002")
        click(h.v(R.id.tv_action))
        val r = TestEnv.follow(h, HitchRideRealNameActivity::class.java)
        click(r.v(R.id.tv_action))
        assertEquals("请输入真实姓名", toast())
        r.v<EditText>(R.id.et_name).setText("王丽")
        // A 14-digit id number is refused locally before any request is made; the 18-digit one
        // below passes the format check but the server refuses it.
        r.v<EditText>(R.id.et_id_card).setText("51050219900101")
        click(r.v(R.id.tv_action))
        assertEquals("请输入正确的身份证号", toast())
        r.v<EditText>(R.id.et_id_card).setText("510502199001010027")
        click(r.v(R.id.tv_action))
        TestEnv.waitFor("the refusal") { toast() == "认证失败，请重新填写" }
        // A refused check leaves the stored real name empty and keeps the form open.
        assertTrue(!r.isFinishing && HitchKit.user("13910000002").realName.isEmpty())
        r.v<EditText>(R.id.et_id_card).setText(HitchKit.FEMALE_ID)
        click(r.v(R.id.tv_action))
        TestEnv.waitFor("the verification") { r.isFinishing }
        assertEquals("实名认证成功", toast())
        // FEMALE_ID passes, and the server stores both the name and the sex 女 taken from it.
        assertEquals("王丽" to "女", HitchKit.user("13910000002").let { it.realName to it.sex })
        HitchKit.giveBack(r, h)
        // Giving the result back to the home screen sends the real-named user on to the face
        // check.
        assertTrue(HitchKit.started(h).isFor(FaceAuthActivity::class.java))
    }

    /** [phone], real-named, taps publish on the hitch home and reaches the face check. */
    private fun faceCheck(phone: String): Pair<HitchRideActivity, FaceAuthActivity> {
        // Certifies the user through HttpManager and waits with blockingFirst, so the hitch home
        // opens already real-named and the publish tap goes to the face check.
        com.syvalia.user.network.HttpManager.certification(TestEnv.loginAs(phone), "王丽", HitchKit.FEMALE_ID).blockingFirst()
        val h = HitchKit.openHitch(phone)
        click(h.v(R.id.tv_action))
        return h to TestEnv.follow(h, FaceAuthActivity::class.java)
    }

    /** F3: the front camera's shot is uploaded through OBS, the face check passes and publishing opens. */
    @Test
    @Config(shadows = [FrameCamera::class])
    fun faceCheckUploadsTheShotAndGoesOnToPublish() {
        // Installed before the screen opens, so the face screen finds the shadowed camera when it
        // starts.
        FrameCamera.install()
        val (h, f) = faceCheck("13910000003")
        click(f.v(R.id.tv_action))
        TestEnv.waitFor("the face check") { f.isFinishing }
        assertEquals("人脸认证成功", toast())
        val u = HitchKit.user("13910000003")
        assertEquals(1, u.faceAuth)
        // The upload is proven by a stored file whose key ends in /<user id>.jpeg.
        assertTrue(StubServer.store.files.keys.any { it.endsWith("/${u.id}.jpeg") })
        HitchKit.giveBack(f, h)
        val p = TestEnv.follow(h, PublishTripActivity::class.java)
        assertEquals("泸州市", text(p, R.id.tv_origin))
    }

    /** F3 failures: no front camera or no focus lets the user tap again; a failed upload or check keeps no photo. */
    @Test
    @Config(shadows = [FrameCamera::class])
    fun faceCheckFailuresLetTheUserRetryAndKeepNoPhoto() {
        // With no camera info there is no front camera, so a tap must leave the button enabled for
        // another try.
        ShadowCamera.clearCameraInfo()
        val none = faceCheck("13910000006").second
        val user = HitchKit.user("13910000006").id
        click(none.v(R.id.tv_action))
        assertTrue(none.v<View>(R.id.tv_action).isEnabled)

        FrameCamera.install()
        // A camera that does not focus must also leave the button enabled.
        FrameCamera.focuses = false
        val f = Robolectric.buildActivity(FaceAuthActivity::class.java).setup().get()
        click(f.v(R.id.tv_action))
        assertTrue(f.v<View>(R.id.tv_action).isEnabled)
        FrameCamera.focuses = true
        // The photo is expected in the cache directory, named after the user id.
        val photo = File(f.cacheDir, "$user.jpeg")
        val api = System.getProperty("syvalia.api")
        // Without syvalia.api the upload fails, and the finally block restores the old value so
        // that the tests after this one still see it.
        System.clearProperty("syvalia.api")
        try {
            click(f.v(R.id.tv_action))
            TestEnv.waitFor("the failed upload") { f.isFinishing }
        } finally {
            System.setProperty("syvalia.api", api)
        }
        assertEquals("人脸认证失败", toast())
        // After the failure no photo with this name may remain, either in the cache or in external
        // storage.
        assertFalse(photo.exists() || File(Environment.getExternalStorageDirectory(), "$user.jpeg").exists())

        // Switching the stored userId to 999999 gets the check refused, and again no photo named
        // after that id may remain.
        SPUtils.instance().put("userId", 999999).apply()
        val g = Robolectric.buildActivity(FaceAuthActivity::class.java).setup().get()
        click(g.v(R.id.tv_action))
        TestEnv.waitFor("the refused check") { g.isFinishing }
        assertFalse(File(g.cacheDir, "999999.jpeg").exists() || File(Environment.getExternalStorageDirectory(), "999999.jpeg").exists())
    }

    /** F4, F6: the driver application with its checks, photos, dates and inviter's code, then the review page. */
    @Test
    fun driverApplicationIsSubmittedWithPhotosDatesAndCode() {
        val phone = "13910000004"
        HitchKit.verified(phone, HitchKit.MALE_ID)
        // Approving this user as a promoter of type 2 yields the inviteCodeRide that later serves
        // as the valid inviter code.
        val promoter = HitchKit.stub("promoter/approve", "userId" to TestEnv.loginAs("13910000005"), "type" to 2)
            .getAsJsonObject("data").get("inviteCodeRide").asString
        val h = HitchKit.openHitch(phone)
        click(h.v(R.id.tv_change))
        click(h.v(R.id.tv_action))
        val d = TestEnv.follow(h, DriverAuthActivity::class.java)
        // The form refuses the missing brand first, then the missing photos once the brand, plate
        // and licence are filled in.
        click(d.v(R.id.tv_action))
        assertEquals("请选择车辆品牌", toast())
        pickBrand(d, "大众")
        d.v<EditText>(R.id.et_car_num).setText("川E·54321")
        d.v<EditText>(R.id.et_license).setText("510502198001011234")
        click(d.v(R.id.tv_action))
        assertEquals("请上传驾驶证照片", toast())
        val slots = listOf(R.id.iv_license, R.id.iv_force, R.id.iv_business, R.id.iv_response, R.id.iv_year_check)
        slots.forEach { HitchKit.pickPhoto(d, d.v(it)) }
        // Each of the five image fields must be filled once its upload returns.
        TestEnv.waitFor("five uploads") { listOf(d.licenseImg, d.forceImg, d.businessImg, d.responseImg, d.yearCheckImg).none { it.isEmpty() } }
        val dates = listOf(R.id.tv_force_deadline, R.id.tv_business_deadline, R.id.tv_response_deadline, R.id.tv_year_check_deadline)
        dates.forEachIndexed { i, id ->
            click(d.v(id))
            val dlg = HitchKit.dialog(d, "year")
            // The four deadlines take year-wheel positions 6 and 7 in turn (6 + i % 2); the
            // business deadline, with i = 1 and so position 7, must start with the current year
            // plus 2.
            dlg.view!!.findViewById<WheelView>(R.id.wv_year).pick(6 + i % 2)
            click(dlg.view!!.findViewById(R.id.tv_sure))
        }
        val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)
        assertTrue(text(d, R.id.tv_business_deadline).startsWith("${year + 2}-"))
        // A code the server does not know is refused, and the form stays open for the promoter's
        // code.
        d.v<EditText>(R.id.et_code).setText("ZZZZZZ")
        click(d.v(R.id.tv_action))
        TestEnv.waitFor("the code check") { toast() == "邀请码不存在，请重新填写" }
        d.v<EditText>(R.id.et_code).setText(promoter)
        click(d.v(R.id.tv_action))
        TestEnv.waitFor("the submission") { d.isFinishing }
        assertEquals("提交成功", toast())
        val u = HitchKit.user(phone)
        val stored = StubServer.store.hitchDrivers.values.last { it.userId == u.id }
        // The stored driver record must be under review with audit 1 and hold the typed plate and
        // the year-check image the form uploaded.
        assertEquals(1 to "川E·54321", stored.audit to stored.f("carNum"))
        assertEquals(d.yearCheckImg, stored.f("annualInspectionImg"))
        assertEquals(HitchKit.user("13910000005").id, u.inviterRideId)
        HitchKit.giveBack(d, h)
        // After submitting, the home screen sends the user to the review page.
        assertEquals("司机认证", TestEnv.follow(h, DriverInAutActivity::class.java).title.toString())
    }

    /**
     * Opens the brand list from the driver form, waits for it to load, taps the row whose name
     * matches and gives the result back. It returns the brand screen so callers can inspect its
     * datas.
     */
    private fun pickBrand(d: DriverAuthActivity, name: String): ChooseBrandActivity {
        click(d.v(R.id.tv_brand))
        val b = TestEnv.follow(d, ChooseBrandActivity::class.java)
        TestEnv.waitFor("the brands") { b.datas.isNotEmpty() }
        click(HitchKit.row(HitchKit.list(b, R.id.lv_bran),
            b.datas.indexOfFirst { it.name == name }))
        HitchKit.giveBack(b, d)
        assertEquals(name, text(d, R.id.tv_brand))
        return b
    }

    /** F5: the brands come grouped by their pinyin initial, A to Z; a tap gives the name and id back. */
    @Test
    fun brandsAreGroupedAtoZAndPickedBack() {
        TestEnv.loginAs("13910000006")
        val d = Robolectric.buildActivity(DriverAuthActivity::class.java).setup().get()
        val b = pickBrand(d, "吉利")
        val names = b.datas.map { it.name }
        assertEquals(StubServer.store.seed.brands.size, names.size)
        // The list is sorted by initial, so 奥迪, 本田 and 比亚迪 come first; picking 吉利 stores brandId 5
        // on the form.
        assertEquals(listOf("奥迪", "本田", "比亚迪"), names.take(3))
        assertEquals(b.datas.map { it.initial }.sorted(), b.datas.map { it.initial })
        assertEquals(5, d.brandId)
    }

    /** F7: a driver's tap routes by the review state and the insurance check before publishing. */
    @Test
    fun driverTapRoutesByReviewAndInsurance() {
        val phone = "13910000007"
        // With pass = null, the first tap as a driver goes to DriverInAutActivity.
        val id = HitchKit.driver(phone, pass = null)
        val h = HitchKit.openHitch(phone)
        click(h.v(R.id.tv_change))
        click(h.v(R.id.tv_action))
        assertTrue(HitchKit.started(h).isFor(DriverInAutActivity::class.java))
        // pass 2 sends the tap back to the application form with the toast asking for
        // resubmission.
        HitchKit.stub("hitch/approveDriver", "driverId" to id, "pass" to 2)
        click(h.v(R.id.tv_action))
        assertTrue(HitchKit.started(h).isFor(DriverAuthActivity::class.java))
        assertEquals("资料审核不通过，请重新提交", toast())
        // pass 1 opens publishing and stores the driver id under driverId, and a second tap opens
        // publishing again.
        HitchKit.stub("hitch/approveDriver", "driverId" to id, "pass" to 1)
        click(h.v(R.id.tv_action))
        assertTrue(HitchKit.started(h).isFor(PublishTripActivity::class.java))
        assertEquals(id, SPUtils.instance().getInt("driverId"))
        click(h.v(R.id.tv_action))
        assertTrue(HitchKit.started(h).isFor(PublishTripActivity::class.java))
        val d = StubServer.store.hitchDrivers[id]!!
        // Setting dutyInsuranceTime to a past date while holding the store's lock makes the next
        // tap go back to the form with the expired toast.
        synchronized(StubServer.store) { d.fields = d.fields + ("dutyInsuranceTime" to "2020-01-01") }
        click(h.v(R.id.tv_action))
        assertTrue(HitchKit.started(h).isFor(DriverAuthActivity::class.java))
        assertEquals("资料已过期，请重新提交", toast())
    }
}
