/*
 * Drives the wallet screens through Robolectric against StubServer: each test seeds a user in
 * StubServer.store, acts on the views with Screen and TestEnv, and then checks both what the
 * screens show and what the store recorded. The wallet helper logs a phone in, sets its balance
 * and optional card, opens the mine tab of MainActivity and follows the tap into WalletActivity,
 * waiting until the balance is drawn. Other tests build RechargeActivity or WithdrawActivity
 * directly after TestEnv.loginAs and skip the home screen. TestEnv.start runs before every test.
 */
package com.syvalia.user.mine

import android.view.View
import android.widget.CheckedTextView
import android.widget.EditText
import cn.sinata.xldutils.view.SwipeRefreshRecyclerLayout
import cn.sinata.xldutils.view.TitleBar
import com.syvalia.stub.StubServer
import com.syvalia.stub.record
import com.syvalia.user.R
import com.syvalia.user.TestEnv
import com.syvalia.user.dialog.InputDialog
import com.syvalia.user.ui.MainActivity
import com.syvalia.user.ui.mine.BindCardActivity
import com.syvalia.user.ui.mine.RechargeActivity
import com.syvalia.user.ui.mine.RecordActivity
import com.syvalia.user.ui.mine.WalletActivity
import com.syvalia.user.ui.mine.WithdrawActivity
import com.syvalia.user.ui.mine.WithdrawSuccessActivity
import com.syvalia.user.wxapi.WXPayEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Wallet (我的钱包): balance and amounts, recharge, records, withdrawal, the withdrawal card. */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    @Before
    fun setUp() = TestEnv.start()

    /**
     * Throws when the store holds no user for the phone; the tests call it only after
     * TestEnv.loginAs has made one.
     */
    private fun user(phone: String) = StubServer.store.userByPhone(phone)!!

    /** Logs [phone] in with [balance] (and a bound card when [card]) and opens the wallet from the mine tab. */
    private fun wallet(phone: String, balance: Double, card: Boolean = false): WalletActivity {
        // The id from loginAs keys the store's users map, and the user is edited in place before
        // any screen loads, so the wallet's first request already sees the balance and card.
        val u = StubServer.store.users[TestEnv.loginAs(phone)]!!
        u.balance = balance
        if (card) u.apply { cardNumber = "6222000011112222"; openingBank = "农业银行"; nameBank = "赵六" }
        val main = mine(phone)
        Screen.click(main, R.id.ll_wallet)
        val wallet = TestEnv.follow(main, WalletActivity::class.java)
        // Waits for the balance as the wallet formats it, with two decimals (35.5 shows as 35.50),
        // so the test goes on only once the screen shows the server's value.
        TestEnv.waitFor("the balance") { Screen.text(wallet, R.id.tv_money) == "%.2f".format(balance) }
        return wallet
    }

    /**
     * switchTab(3) picks the mine tab; tv_phone showing the phone tells that the tab has loaded
     * this user.
     */
    private fun mine(phone: String): MainActivity = TestEnv.launchMain(phone).also {
        it.switchTab(3)
        TestEnv.waitFor("the mine tab") { Screen.text(it, R.id.tv_phone) == phone }
    }

    @Test
    fun walletShowsTheBalanceAndSendsTheChosenAmountToRecharge() {
        val wallet = wallet("13913000001", 35.5)
        Screen.click(wallet, R.id.tv_50)
        assertTrue(wallet.findViewById<CheckedTextView>(R.id.tv_50).isChecked)
        // The custom amount opens an InputDialog under the tag money: 0 is refused with a toast,
        // and the entry 12.345 comes back as 12.35, which replaces 50 as the single checked
        // amount.
        Screen.click(wallet, R.id.tv_custom)
        val input = Screen.dialog<InputDialog>(wallet, "money")
        val money = input.view!!.findViewById<EditText>(R.id.et_money)
        money.setText("0")
        input.view!!.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals("请输入正确的金额", Screen.toast())
        money.setText("12.345")
        input.view!!.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals("12.35", Screen.text(wallet, R.id.tv_custom))
        assertTrue(wallet.findViewById<CheckedTextView>(R.id.tv_custom).isChecked)
        assertFalse(wallet.findViewById<CheckedTextView>(R.id.tv_50).isChecked)
        Screen.click(wallet, R.id.tv_action)
        // The recharge screen receives the checked amount, 12.35, and shows it with the currency
        // sign.
        val recharge = TestEnv.follow(wallet, RechargeActivity::class.java)
        assertEquals("￥12.35", Screen.text(recharge, R.id.tv_money))
    }

    @Test
    fun rechargeByAlipayOrWeChatComesBackUnpaidAndTheBalanceStays() {
        // No wallet here: the recharge screen is built with money 20.0 in its intent, and this
        // test never sets the balance that is checked as 0.0 at the end.
        val userId = TestEnv.loginAs("13913000002")
        val recharge = Robolectric.buildActivity(RechargeActivity::class.java,
            android.content.Intent().putExtra("money", 20.0)).setup().get()
        // tv_yue stays hidden on this screen, so only the Alipay and WeChat choices are tried.
        assertEquals(View.GONE, recharge.findViewById<View>(R.id.tv_yue).visibility)
        Screen.click(recharge, R.id.tv_pay)
        assertEquals("请选择支付方式", Screen.toast())
        Screen.click(recharge, R.id.tv_ali)
        Screen.click(recharge, R.id.tv_pay)
        // Alipay's result comes back asynchronously as a cancelled payment, hence the wait on the
        // toast rather than a direct check.
        TestEnv.waitFor("Alipay's answer") { Screen.toast() == "支付已取消" }
        Screen.click(recharge, R.id.tv_wx)
        Screen.click(recharge, R.id.tv_pay)
        // WeChat pay ends in WXPayEntryActivity, which reports the cancel with its own toast.
        TestEnv.follow(recharge, WXPayEntryActivity::class.java)
        assertEquals("取消支付", Screen.toast())
        // Each attempt created its own 20.0 recharge order on the server; both stay unpaid and the
        // balance stays at 0.0.
        val orders = StubServer.store.recharges.values.filter { it.userId == userId }
        assertEquals(listOf(20.0, 20.0), orders.map { it.money })
        assertTrue(orders.all { it.unpaid })
        assertEquals(0.0, StubServer.store.users[userId]!!.balance, 0.0)
        assertFalse(recharge.isFinishing)
    }

    @Test
    fun recordsArePagedNewestFirst() {
        val userId = TestEnv.loginAs("13913000003")
        // Seeds 21 records with money 1.0 to 21.0; even indices get the arguments 3 and 2, odd
        // ones 4 and 1. Newest first, the top row is index 20 (21.0, even), shown as 充值 with
        // +21.00, and the next is index 19 (20.0, odd), shown as 用户提现 with -20.00.
        repeat(21) { StubServer.store.record(userId, it + 1.0, "余额", if (it % 2 == 0) 3 else 4, if (it % 2 == 0) 2 else 1) }
        val wallet = wallet("13913000003", 0.0)
        // The wallet's first right title button opens the records screen.
        wallet.findViewById<TitleBar>(R.id.titleBar).getRightButton(0).performClick()
        val records = TestEnv.follow(wallet, RecordActivity::class.java)
        val list = records.findViewById<SwipeRefreshRecyclerLayout>(R.id.lv_list)
        // The first page holds 20 of the 21 records.
        Screen.rows(list, 20)
        assertEquals(listOf("充值", "用户提现"), Screen.rowTexts(list.mRecyclerView, R.id.tv_name).take(2))
        assertEquals(listOf("+21.00", "-20.00"), Screen.rowTexts(list.mRecyclerView, R.id.tv_price).take(2))
        // The second page is requested with the network off, so it fails with the network toast
        // and adds no row.
        TestEnv.offline {
            TestEnv.scrollToEnd(list)
            TestEnv.waitFor("the failed page") { Screen.toast() == "网络连接失败，请检查网络" }
        }
        // Scrolling back up and then down to the end again asks for the same page once more, now
        // online, which brings the 21st row: the oldest record, +1.00.
        list.mRecyclerView.scrollBy(0, -500)
        TestEnv.scrollToEnd(list)
        Screen.rows(list, 21)
        assertEquals("+1.00", Screen.rowTexts(list.mRecyclerView, R.id.tv_price)[20])
    }

    @Test
    fun withdrawsUpToTheBalanceToTheBoundCard() {
        val wallet = wallet("13913000004", 35.5, card = true)
        Screen.click(wallet, R.id.tv_withdraw)
        val withdraw = TestEnv.follow(wallet, WithdrawActivity::class.java)
        // tv_account shows the bound card as name, newline, number, loaded after the screen opens.
        TestEnv.waitFor("the card") { Screen.text(withdraw, R.id.tv_account) == "赵六\n6222000011112222" }
        assertEquals("最高可提35.50元", Screen.text(withdraw, R.id.tv_enable))
        val money = withdraw.findViewById<EditText>(R.id.et_money)
        // The field refuses amounts above the 35.50 limit: setting 40 leaves 4 and setting 999
        // leaves 9, so 35.5, equal to the balance, is the largest accepted.
        money.setText("40")
        assertEquals("4", money.text.toString())
        money.setText("999")
        assertEquals("9", money.text.toString())
        money.setText("35.5")
        Screen.click(withdraw, R.id.tv_action)
        val done = TestEnv.follow(withdraw, WithdrawSuccessActivity::class.java)
        // Read after the success screen: the whole balance is gone, and the user's last record
        // with pwType 4 carries the 35.5.
        val u = user("13913000004")
        assertEquals(0.0, u.balance, 0.0)
        assertEquals(35.5, StubServer.store.records.last { it.userId == u.id && it.pwType == 4 }.money, 0.0)
        // The success screen's button finishes it.
        Screen.click(done, R.id.tv_action)
        assertTrue(done.isFinishing)
    }

    @Test
    fun aWithdrawalTheServerRefusesStaysOnTheScreen() {
        TestEnv.loginAs("13913000005")
        user("13913000005").apply { balance = 30.0; cardNumber = "6222000011113333"; openingBank = "工商银行"; nameBank = "钱七" }
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup().get()
        TestEnv.waitFor("the balance") { Screen.text(withdraw, R.id.tv_enable) == "最高可提30.00元" }
        // The screen already shows 30.00 as its limit; lowering the stored balance behind it makes
        // the server, not the field's limit, refuse the withdrawal of 30.
        user("13913000005").balance = 10.0
        withdraw.findViewById<EditText>(R.id.et_money).setText("30")
        Screen.click(withdraw, R.id.tv_action)
        TestEnv.waitFor("the refusal") { Screen.toast() == "余额不足" }
        assertFalse(withdraw.isFinishing)
        assertEquals(10.0, user("13913000005").balance, 0.0)
    }

    @Test
    fun bindsThenChangesTheWithdrawalCard() {
        TestEnv.loginAs("13913000006")
        // The controller is kept, not only the activity, so the screen can be paused and resumed
        // later as when coming back from the card screen.
        val withdraw = Robolectric.buildActivity(WithdrawActivity::class.java).setup()
        val w = withdraw.get()
        // With no card bound, the withdraw button stays disabled and tv_change hidden once the
        // screen's first load has run.
        TestEnv.settle(500)
        assertFalse(w.findViewById<View>(R.id.tv_action).isEnabled)
        assertEquals(View.GONE, w.findViewById<View>(R.id.tv_change).visibility)
        Screen.click(w, R.id.tv_account)
        val bind = TestEnv.follow(w, BindCardActivity::class.java)
        assertEquals("绑定提现账号", bind.titleBar.titleView.text.toString())
        // Validation checks the card number first, then the holder name; each missing field stops
        // the submit with its own toast.
        Screen.click(bind, R.id.tv_action)
        assertEquals("请输入银行卡号", Screen.toast())
        // Digits typed with spaces are stored without them.
        bind.findViewById<EditText>(R.id.et_account).setText("6222 0000 4444 5555")
        Screen.click(bind, R.id.tv_action)
        assertEquals("请输入开户人姓名", Screen.toast())
        bind.findViewById<EditText>(R.id.et_name).setText("孙八")
        bind.findViewById<EditText>(R.id.et_bank).setText("建设银行")
        Screen.click(bind, R.id.tv_action)
        TestEnv.waitFor("the card bound") { bind.isFinishing }
        assertEquals("绑定成功", Screen.toast())
        assertEquals("6222000044445555", user("13913000006").cardNumber)

        // Pausing and resuming makes the withdraw screen load the card again, and the new card
        // appears in the name-and-number form.
        withdraw.pause().resume()
        TestEnv.waitFor("the card shown") { Screen.text(w, R.id.tv_account) == "孙八\n6222000044445555" }
        // tv_change opens the same BindCardActivity, prefilled from the stored card and titled
        // 修改提现账号.
        Screen.click(w, R.id.tv_change)
        val change = TestEnv.follow(w, BindCardActivity::class.java)
        TestEnv.waitFor("the card prefilled") { Screen.text(change, R.id.et_bank) == "建设银行" }
        assertEquals("修改提现账号", change.titleBar.titleView.text.toString())
        // A three-digit number is refused with a toast and the screen stays open; a full number
        // then replaces the stored card.
        change.findViewById<EditText>(R.id.et_account).setText("123")
        Screen.click(change, R.id.tv_action)
        TestEnv.waitFor("the refusal") { Screen.toast() == "请输入正确的银行卡号" }
        assertFalse(change.isFinishing)
        change.findViewById<EditText>(R.id.et_account).setText("6222000077778888")
        Screen.click(change, R.id.tv_action)
        TestEnv.waitFor("the card changed") { change.isFinishing }
        assertEquals("6222000077778888", user("13913000006").cardNumber)
    }
}
