/*
 * Exercises the mine tab and the settings page of the user app: profile values, nickname editing,
 * cache size and clearing, the update check and download, the H5 pages, real-name verification,
 * phone rebinding and the service hotline list. The mine helper launches MainActivity, switches to
 * tab 3 and waits until the fragment shows the phone. The setting helper builds on it by tapping
 * the settings entry and following SettingActivity, and user reads the store record for a phone.
 * Each test then acts through the Ui helpers and checks both the screens and the stub server's
 * store.
 */
package com.syvalia.user.account

import android.content.Intent
import android.view.View
import android.widget.TextView
import cn.sinata.xldutils.utils.SPUtils
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import com.sinata.download.service.DownloadService
import com.syvalia.stub.StubServer
import com.syvalia.stub.Version
import com.syvalia.stub.message
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.network.Apis
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.mine.MineFragment
import com.syvalia.user.ui.mine.ModifyPhoneActivity
import com.syvalia.user.ui.mine.NickNameActivity
import com.syvalia.user.ui.mine.PhoneListActivity
import com.syvalia.user.ui.mine.RealNameActivity
import com.syvalia.user.ui.mine.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipFile

/** Account jobs M1-M9: the profile on the "mine" tab, the settings page and the screens it opens. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * A getter, so every use reads StubServer.store as it currently is.
     */
    private val store get() = StubServer.store

    @Before
    fun setUp() = TestEnv.start()

    /**
     * Returns MainActivity together with the MineFragment's root view. The fragment is found by
     * type and its view must already exist, so switchTab(3) has to come first. The wait on
     * tv_phone ensures callers read the loaded profile.
     */
    private fun mine(phone: String): Pair<MainActivity, View> {
        val main = TestEnv.launchMain(phone)
        main.switchTab(3)
        val view = main.supportFragmentManager.fragments.first { it is MineFragment }.view!!
        TestEnv.waitFor("profile") { view.findViewById<TextView>(R.id.tv_phone).text.toString() == phone }
        return main to view
    }

    /**
     * Built on mine, so it taps the settings entry only after the profile has loaded.
     */
    private fun setting(phone: String): SettingActivity {
        val (main, view) = mine(phone)
        view.findViewById<View>(R.id.tv_setting).performClick()
        return TestEnv.follow(main, SettingActivity::class.java)
    }

    /**
     * The !! fails the test at once if no user has that phone.
     */
    private fun user(phone: String) = store.userByPhone(phone)!!

    @Test
    fun profileAndItsEntries() {
        // loginAs comes first so the user exists in the store when user() looks up its id for the
        // message.
        TestEnv.loginAs("13940000010")
        store.message(user("13940000010").id, "系统通知", "欢迎使用")
        val (main, view) = mine("13940000010")
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        assertEquals("用户0010", text(R.id.tv_name))
        assertEquals("0.00元", text(R.id.tv_balance))
        // The one message added above gives an unread count of 1.
        assertEquals("1", text(R.id.tv_unread))
        // Pairs each entry view with the simple class name of the activity it must start.
        // Ui.startedClass keeps the part after the last dot, so a component ending in
        // .SettingActivity gives SettingActivity.
        val entries = listOf(R.id.ll_wallet to "WalletActivity", R.id.tv_trip to "MyTripActivity", R.id.tv_coupon to "CouponActivity",
            R.id.ll_msg to "MsgActivity", R.id.tv_share to "ShareActivity", R.id.tv_promote to "HitchRidePublishActivity",
            R.id.tv_setting to "SettingActivity")
        for ((id, screen) in entries) {
            view.findViewById<View>(id).performClick()
            assertEquals(screen, Ui.startedClass(main))
        }
    }

    @Test
    fun editNickname() {
        val (main, view) = mine("13940000011")
        view.findViewById<View>(R.id.tv_name).performClick()
        val nick = TestEnv.follow(main, NickNameActivity::class.java)
        assertEquals("用户0011", Ui.text(nick, R.id.et_name))
        // A name of only spaces is refused as empty, which means it is checked after trimming. The
        // next name, with spaces around it, must be saved and shown trimmed.
        Ui.type(nick, R.id.et_name, "   ")
        nick.titleBar.getRightButton(0).performClick()
        assertEquals("请输入昵称", Ui.toast())
        Ui.type(nick, R.id.et_name, " 周小舟 ")
        nick.titleBar.getRightButton(0).performClick()
        Ui.seeToast("修改成功")
        // The mine view changes only once the nickname screen's result is handed back. The new
        // name is then checked on the view and in the store.
        Ui.returnTo(main, nick)
        assertEquals("周小舟", view.findViewById<TextView>(R.id.tv_name).text.toString())
        assertEquals("周小舟", user("13940000011").nickName)
    }

    @Test
    fun settingsPageShowsStateCacheAndVersion() {
        // A 3 KB file in the cache dir makes the shown size non-zero. The label must be digits, a
        // dot, two decimals and K, and not 0.00K.
        File(RuntimeEnvironment.getApplication().cacheDir, "acct-cache.bin").writeBytes(ByteArray(3 * 1024))
        val setting = setting("13940000012")
        TestEnv.waitFor("real-name state") { Ui.text(setting, R.id.tv_realname) == "未认证" }
        // The installed version is V2.3. The store offers a newer one, so the new-version dot must
        // become visible.
        assertEquals("V2.3", Ui.text(setting, R.id.tv_version))
        TestEnv.waitFor("new version dot") { setting.findViewById<View>(R.id.new_version).visibility == View.VISIBLE }
        assertTrue(Ui.text(setting, R.id.tv_cash).matches(Regex("\\d+\\.\\d\\dK")))
        assertTrue(Ui.text(setting, R.id.tv_cash) != "0.00K")
    }

    /** M1 with a two-digit minor part: 2.10 counts as newer than 2.3. */
    @Test
    fun aTwoDigitMinorVersionCountsAsNewer() {
        // The seed's version list is cast to a mutable list so one release can be added for this
        // test. The finally removes it, so later tests see the usual versions.
        @Suppress("UNCHECKED_CAST") val versions = store.seed.versions as MutableList<Version>
        // As text, 2.10 sorts before 2.3, but its minor part 10 is greater than 3. The dot
        // appearing shows the app compares the parts as numbers.
        val v = Version(1, "2.10", "修复已知问题", "user-2.10.apk")
        versions.add(v)
        try {
            val setting = setting("13940000015")
            TestEnv.waitFor("new version dot") { setting.findViewById<View>(R.id.new_version).visibility == View.VISIBLE }
        } finally {
            versions.remove(v)
        }
    }

    @Test
    fun clearCache() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // A 2 KB file guarantees there is something to clear. After OK, the label must read 0.00K
        // and the cache dir must hold no files.
        File(cache, "acct-cache.bin").writeBytes(ByteArray(2048))
        val setting = setting("13940000013")
        Ui.click(setting, R.id.tv_cash)
        assertEquals("是否清除应用缓存?", Ui.answerTip(setting, "tip"))
        assertEquals("0.00K", Ui.text(setting, R.id.tv_cash))
        assertEquals(0, cache.listFiles()!!.size)
    }

    @Test
    fun checkForUpdateAndDownload() {
        val setting = setting("13940000014")
        Ui.click(setting, R.id.tv_version)
        // OK on the update tip shows the start toast and is expected to start DownloadService with
        // the apk URL.
        assertEquals("检查到新版本，是否立即更新？", Ui.answerTip(setting, "up"))
        assertEquals("开始更新", Ui.toast())
        var download: Intent? = null
        // The started-service intent is polled because it follows the tip asynchronously. The
        // lambda keeps the found intent in download.
        TestEnv.waitFor("download service") { download = shadowOf(setting).nextStartedService; download != null }
        assertTrue(download!!.getStringExtra("url")!!.endsWith("/stub/files/user-2.4.apk"))
        // The service is built and started by hand from the recorded intent, because Robolectric
        // only records a started service.
        val service = Robolectric.buildService(DownloadService::class.java, download).create().startCommand(0, 1).get()
        Ui.seeToast("下载完成")
        val apk = File(service.getExternalFilesDir(null), "user-2.4.apk")
        // The downloaded file is opened as a zip, and its version.txt must start with
        // versions=2.4, which ties the file to the offered release.
        assertTrue(ZipFile(apk).use { z -> z.getInputStream(z.getEntry("version.txt")).reader().readText() }.startsWith("versions=2.4"))
        // A finished download must start an install activity with the package-archive MIME type.
        val install = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun faqLawAndAboutPages() {
        val setting = setting("13940000015")
        // Each entry is paired with the Apis URL its H5 screen must receive and a phrase the
        // served page must contain. The URL is read from the intent extra, without creating the
        // screen.
        val pages = listOf(Triple(R.id.tv_problem, Apis.PROBLEM, "如何退票"), Triple(R.id.tv_rule, Apis.LAW, "不得携带违禁物品"),
            Triple(R.id.tv_about, Apis.ABOUT, "两地乘客"))
        for ((id, url, words) in pages) {
            Ui.click(setting, id)
            val h5 = Ui.started(setting)
            assertEquals(url, h5.getStringExtra("url"))
            assertTrue(Ui.page(url).contains(words))
        }
    }

    @Test
    fun realNameVerification() {
        val setting = setting("13940000016")
        TestEnv.waitFor("state") { Ui.text(setting, R.id.tv_realname) == "未认证" }
        Ui.click(setting, R.id.tv_realname)
        val form = TestEnv.follow(setting, RealNameActivity::class.java)
        // The server refuses this 18-character number, and changing only its last character makes
        // it pass. The form then shows the verified state and masks the number to its first three
        // and last four characters, with eleven stars between, as 510***********1236.
        Ui.type(form, R.id.et_name, "王小明")
        Ui.type(form, R.id.et_id_card, "510502199003071230")
        Ui.click(form, R.id.tv_action)
        Ui.seeToast("认证失败，请重新填写")
        Ui.type(form, R.id.et_id_card, "510502199003071236")
        Ui.click(form, R.id.tv_action)
        Ui.seeToast("实名认证成功")
        assertEquals("已认证", Ui.text(form, R.id.tv_state))
        assertEquals("510***********1236", Ui.text(form, R.id.et_id_card))
        assertEquals("王小明" to "510502199003071236", user("13940000016").let { it.realName to it.identity })

        // A fresh settings page for the same phone must read the verified state back. The form
        // then shows the saved name and the masked number, with the submit view gone.
        val again = setting("13940000016")
        TestEnv.waitFor("verified") { Ui.text(again, R.id.tv_realname) == "已认证" }
        Ui.click(again, R.id.tv_realname)
        val shown = TestEnv.follow(again, RealNameActivity::class.java)
        assertEquals("王小明", Ui.text(shown, R.id.et_name))
        assertEquals("510***********1236", Ui.text(shown, R.id.et_id_card))
        assertEquals(View.GONE, shown.findViewById<View>(R.id.tv_action).visibility)
    }

    @Test
    fun changeBoundPhone() {
        val setting = setting("13940000017")
        Ui.click(setting, R.id.tv_modify_phone)
        // Step one confirms the current phone with its SMS code. Success opens a second
        // ModifyPhoneActivity, which asks for the new number.
        val old = TestEnv.follow(setting, ModifyPhoneActivity::class.java)
        Ui.type(old, R.id.et_phone, "13940000017")
        Ui.click(old, R.id.tv_get_code)
        Ui.seeToast("发送成功")
        assertTrue(Ui.text(old, R.id.tv_get_code).startsWith("已发送"))
        Ui.type(old, R.id.et_code, store.lastSmsCode("13940000017")!!)
        Ui.click(old, R.id.tv_action)
        val new = TestEnv.follow(old, ModifyPhoneActivity::class.java)
        assertEquals("新手机号", Ui.text(new, R.id.tv_title))
        Ui.type(new, R.id.et_phone, "13940000117")
        Ui.click(new, R.id.tv_get_code)
        Ui.seeToast("发送成功")
        Ui.type(new, R.id.et_code, store.lastSmsCode("13940000117")!!)
        Ui.click(new, R.id.tv_action)
        // After the new phone's code is accepted, the flow returns to settings. Both the saved
        // userPhone and the store's user under the saved userId must hold the new number.
        TestEnv.follow(new, SettingActivity::class.java)
        assertEquals("13940000117", SPUtils.instance().getString("userPhone"))
        assertEquals("13940000117", store.users[SPUtils.instance().getInt("userId")]!!.phone)
    }

    @Test
    fun refusedInputOnAccountForms() {
        val setting = setting("13940000018")
        Ui.click(setting, R.id.tv_realname)
        val form = TestEnv.follow(setting, RealNameActivity::class.java)
        // These two refusals are read with Ui.toast right after the tap, so they are expected
        // without waiting. With nothing typed the name is refused first, then a 10-character id
        // card is refused.
        Ui.click(form, R.id.tv_action)
        assertEquals("请输入真实姓名", Ui.toast())
        Ui.type(form, R.id.et_name, "王小明")
        Ui.type(form, R.id.et_id_card, "5105021990")
        Ui.click(form, R.id.tv_action)
        assertEquals("请输入正确的身份证号", Ui.toast())

        Ui.click(setting, R.id.tv_modify_phone)
        val old = TestEnv.follow(setting, ModifyPhoneActivity::class.java)
        // A phone other than the account's is refused on the code request, and the send view stays
        // enabled, so no countdown has started.
        Ui.type(old, R.id.et_phone, "13940000099")
        Ui.click(old, R.id.tv_get_code)
        Ui.seeToast("手机号与当前账号不一致")
        assertTrue(old.findViewById<View>(R.id.tv_get_code).isEnabled)
        Ui.type(old, R.id.et_phone, "13940000018")
        // A 3-digit code is refused at once by the length check. A 6-digit wrong code is refused
        // through the wrong-code toast, after which the submit view must be enabled again.
        Ui.type(old, R.id.et_code, "123")
        Ui.click(old, R.id.tv_action)
        assertEquals("请输入6位数验证码", Ui.toast())
        Ui.type(old, R.id.et_code, "123456")
        Ui.click(old, R.id.tv_action)
        Ui.seeToast("验证码错误")
        assertTrue(old.findViewById<View>(R.id.tv_action).isEnabled)

        // Builds step two directly with step=2 instead of passing step one. A phone that already
        // belongs to a user is refused, and the account keeps its phone.
        val new = Robolectric.buildActivity(ModifyPhoneActivity::class.java, Intent().putExtra("step", 2)).setup().get()
        Ui.type(new, R.id.et_phone, "13900000003")
        Ui.click(new, R.id.tv_get_code)
        Ui.seeToast("该手机号已被注册")
        assertEquals("13940000018", user("13940000018").phone)
    }

    @Test
    fun serviceHotlineListAndDial() {
        val setting = setting("13940000019")
        Ui.click(setting, R.id.tv_call)
        val list = TestEnv.follow(setting, PhoneListActivity::class.java)
        val lv = list.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_list)
        // Three hotline rows are expected. Tapping adapter position 1 asks to confirm that row's
        // number, and OK must start ACTION_DIAL with a tel: URI of the same number, which only
        // opens the dialer.
        Ui.rows(lv, 3)
        assertEquals("客服电话", list.titleBar.titleView.text.toString())
        Ui.tapRow(lv.mRecyclerView, 1)
        assertEquals("确认拨打客服电话\n0831-8200000", Ui.answerTip(list, "call"))
        val dial = Ui.started(list)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:0831-8200000", dial.dataString)
    }
}
