// Stand-in for the server's wallet, coupon, payment, promoter and message paths.
package com.syvalia.stub

import java.security.MessageDigest
import java.util.UUID

class CouponKind(val name: String = "", val money: Double = 0.0, val usableMoney: Double = 0.0, val days: Int = 30, val kind: String = "")

class UserCoupon(val id: Int, val userId: Int, val kind: CouponKind, val pastTime: String) {
    var used = false
    val valid get() = !used && pastTime >= timeText().take(10)
}

class WalletRecord(val id: Int, val userId: Int, val money: Double, val payType: String, val pwType: Int, val type: Int) {
    val addTime = timeText()
}

class Message(val id: Int, val userId: Int, val title: String, val context: String, val orderId: String, val type: Int = 1) {
    val addTime = timeText()
    var isRead = 0
}

class Recharge(override val id: Int, override val userId: Int, val money: Double) : Payable {
    var state = 1
    override val payMoney get() = money
    override val unpaid get() = state == 1
    override val title get() = "余额充值"
    override val pwType get() = 3
    override fun paid(way: String, coupon: UserCoupon?) {
        state = 2
        val s = StubServer.store
        s.user(userId).balance += money
        s.record(userId, money, way, 3, 2)
    }
}

/** An order the wallet can take money for. */
interface Payable {
    val id: Int
    val userId: Int
    val payMoney: Double
    val unpaid: Boolean
    val title: String
    val pwType: Int
    fun paid(way: String, coupon: UserCoupon?)
}

/** payInfo/payOnline's order types: 1 ticket, 2 recharge, 3 taxi red packet, 4 taxi fare, 5 hitch ride. */
internal val payables = HashMap<Int, (Int) -> Payable?>()

/** Notices about an order in progress (text, orderId, orderType) for the home and news pages. */
internal val notices = ArrayList<(User) -> Triple<String, Int, Int>?>()

internal fun orderNotice(u: User) = notices.asSequence().mapNotNull { it(u) }.firstOrNull()

fun Store.record(userId: Int, money: Double, payType: String, pwType: Int, type: Int) {
    records.add(WalletRecord(newId(), userId, money, payType, pwType, type))
}

fun Store.message(userId: Int, title: String, context: String, orderId: Any = "") {
    messages.add(Message(newId(), userId, title, context, orderId.toString()))
}

fun Store.grantCoupons(u: User, kind: String): List<UserCoupon> = seed.coupons.filter { it.kind == kind }.map {
    UserCoupon(newId(), u.id, it, timeText(System.currentTimeMillis() + it.days * 86400000L).take(10)).also { c -> coupons.add(c) }
}

internal fun Store.usableCoupons(userId: Int, money: Double?) =
    coupons.filter { it.userId == userId && it.valid && (money == null || money >= it.kind.money) }

/** Takes the money for an order from the user's balance (less the coupon) and advances the order. */
internal fun Store.payWithBalance(p: Payable, couponId: Int?) {
    if (!p.unpaid) throw Fail("订单状态已改变，请刷新")
    val u = user(p.userId)
    val coupon = couponId?.takeIf { it != 0 }?.let { id ->
        coupons.firstOrNull { it.id == id && it.userId == u.id } ?: throw Fail("优惠券不存在")
    }
    if (coupon != null && (!coupon.valid || p.payMoney < coupon.kind.money)) throw Fail("该优惠券不可用")
    val due = Math.max(0.0, Math.round((p.payMoney - (coupon?.kind?.usableMoney ?: 0.0)) * 100) / 100.0)
    if (u.balance + 1e-9 < due) throw Fail("余额不足")
    u.balance = Math.round((u.balance - due) * 100) / 100.0
    coupon?.used = true
    record(u.id, due, "余额", p.pwType, 1)
    p.paid("余额", coupon)
    message(u.id, "支付成功", "您的订单（${p.title}）已使用余额支付%.2f元".format(due), p.id)
    val inviter = users[u.inviterId]
    if (inviter != null && inviter.isPromotion == 2 && due > 0) {
        val bonus = Math.round(due * seed.inviteRate * 100) / 100.0
        inviter.balance += bonus
        inviter.inviteMoney += bonus
        record(inviter.id, bonus, "余额", 7, 2)
    }
}

private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

internal fun walletRoutes() {
    val s = StubServer.store
    payables[2] = { s.recharges[it] }
    on("areasbus/getBalanc") { r ->
        val u = s.user(r.int("userId"))
        mapOf("balanc" to u.balance, "couponCount" to s.usableCoupons(u.id, r.dblOrNull("money")).size)
    }
    on("usercomment/expenditure") { r ->
        val id = r.int("userId")
        s.records.filter { it.userId == id }.reversed().page(r).map {
            mapOf("id" to it.id, "addTime" to it.addTime, "money" to it.money, "payType" to it.payType, "pwType" to it.pwType, "type" to it.type)
        }
    }
    on("usercomment/binding") { r ->
        val u = s.user(r.int("userId"))
        val card = r.str("cardNumber").replace(" ", "")
        if (!Regex("\\d{12,19}").matches(card)) throw Fail("请输入正确的银行卡号")
        u.cardNumber = card
        u.openingBank = r.need("openingBank", "开户行")
        u.nameBank = r.need("nameBank", "开户人姓名")
        Ok("绑定成功", "绑定成功")
    }
    on("usercomment/withdrawal") { r ->
        val u = s.user(r.int("userId"))
        val money = r.dbl("money")
        if (u.cardNumber.isEmpty()) throw Fail("请先绑定提现账号")
        if (money <= 0) throw Fail("请输入提现金额")
        if (money > u.balance + 1e-9) throw Fail("余额不足")
        u.balance = Math.round((u.balance - money) * 100) / 100.0
        s.record(u.id, money, u.openingBank, 4, 1)
        s.message(u.id, "提现申请已提交", "您申请提现%.2f元至%s尾号%s，预计1-3个工作日到账".format(money, u.openingBank, u.cardNumber.takeLast(4)))
        Ok(mapOf("money" to money, "balance" to u.balance), "提现申请已提交")
    }
    on("usercomment/getCouponList") { r ->
        val id = r.int("userId")
        val money = r.dblOrNull("money")
        val mine = s.coupons.filter { it.userId == id }
        when (r.int("type", 1)) {
            1 -> s.usableCoupons(id, money)
            3 -> mine.filter { it.valid && money != null && money < it.kind.money }
            else -> mine.filter { !it.valid }
        }.page(r).map {
            mapOf("id" to it.id, "couponName" to it.kind.name, "money" to it.kind.money, "usableMoney" to it.kind.usableMoney, "pastTime" to it.pastTime)
        }
    }
    on("usercomment/shareLink") { r ->
        val u = s.user(r.int("userId"))
        val code = when (r.int("type", 1)) {
            2 -> u.inviteCode
            3 -> u.inviteCodeRide
            else -> u.inviteCode
        }
        mapOf("url" to s.url("/api/param/getH5?type=4" + if (code.isEmpty()) "" else "&inviteCode=$code"))
    }
    on("usercomment/getShareCoupon") { r ->
        val u = s.user(r.int("userId"))
        val today = timeText().take(10)
        if (u.shareCouponDay == today) return@on mapOf("couponNumber" to 0, "couponMoney" to 0.0)
        u.shareCouponDay = today
        val got = s.grantCoupons(u, "share")
        mapOf("couponNumber" to got.size, "couponMoney" to got.sumOf { it.kind.usableMoney })
    }
    on("usercomment/addInviteUser") { r ->
        val u = s.user(r.int("userId"))
        val ride = r.int("type", 1) == 2
        if ((if (ride) u.isPromotionRide else u.isPromotion) == 2) throw Fail("您已经是推广大使")
        if ((if (ride) u.applyStateRide else u.applyState) == 1) throw Fail("申请正在审核中")
        if (ride) u.applyStateRide = 1 else u.applyState = 1
        Ok("申请已提交", "申请已提交")
    }
    onStub("promoter/approve") { r ->
        val u = s.user(r.int("userId"))
        if (r.int("type", 1) == 2) {
            u.isPromotionRide = 2
            u.applyStateRide = 2
            if (u.inviteCodeRide.isEmpty()) u.inviteCodeRide = s.newInviteCode()
        } else {
            u.isPromotion = 2
            u.applyState = 2
            if (u.inviteCode.isEmpty()) u.inviteCode = s.newInviteCode()
        }
        s.message(u.id, "推广大使申请已通过", "恭喜您成为推广大使，快去分享邀请好友吧")
        userInfo(u)
    }
    on("usercomment/inviteList") { r ->
        val id = r.int("userId")
        val ride = r.int("type", 1) == 2
        s.users.values.filter { if (ride) it.inviterRideId == id else it.inviterId == id }
            .sortedByDescending { if (ride) it.invitedRideTime else it.invitedTime }.page(r)
            .map { mapOf("phone" to it.phone, "inviteTime" to (if (ride) it.invitedRideTime else it.invitedTime), "type" to "注册绑定") }
    }
    on("usercomment/getMessage") { r ->
        val id = r.int("id")
        val type = r.int("type", 1)
        s.messages.filter { it.userId == id && it.type == type }.reversed().page(r).map {
            mapOf("id" to it.id, "userId" to it.userId, "title" to it.title, "context" to it.context, "addTime" to it.addTime,
                "isRead" to it.isRead, "isType" to it.type, "type" to it.type, "orderId" to it.orderId)
        }
    }
    on("usercomment/messageRead") { r ->
        val id = r.int("id")
        val one = s.messages.firstOrNull { it.id == id }
        if (one != null) one.isRead = 1
        else s.messages.filter { it.userId == s.user(id).id && it.type == r.int("type", 1) }.forEach { it.isRead = 1 }
        Ok(null, "已读")
    }
    on("usercomment/rechargeOrder") { r ->
        val u = s.user(r.int("userId"))
        val money = r.dbl("money")
        if (money <= 0) throw Fail("请输入充值金额")
        val c = Recharge(s.newId(), u.id, Math.round(money * 100) / 100.0)
        s.recharges[c.id] = c
        mapOf("id" to c.id, "money" to c.money, "orderNum" to "CZ" + c.id)
    }
    on("payInfo/payOnline") { r ->
        val p = payables[r.int("type")]?.invoke(r.int("orderId")) ?: throw Fail("订单不存在")
        if (!p.unpaid) throw Fail("订单状态已改变，请刷新")
        val coupon = r.intOrNull("couponId")?.let { id -> s.coupons.firstOrNull { it.id == id && it.userId == p.userId && it.valid } }
        val due = Math.max(0.0, p.payMoney - (coupon?.kind?.usableMoney ?: 0.0))
        val tradeNo = "T${r.int("type")}-${p.id}-${System.currentTimeMillis()}"
        if (r.int("payType") == 2) {
            val m = sortedMapOf(
                "appid" to "YOUR_WECHAT_APP_ID", "partnerid" to "1900000000", "prepayid" to "wx" + tradeNo.replace("-", ""),
                "package" to "Sign=WXPay", "noncestr" to UUID.randomUUID().toString().replace("-", "").take(16),
                "timestamp" to (System.currentTimeMillis() / 1000).toString()
            )
            // Signs with an MD5 of the sorted fields alone and uppercases it. WeChat Pay's
            // app-payment sign appends the merchant key (&key=...) before hashing, so the two
            // signs differ.
            m + ("sign" to md5(m.entries.joinToString("&") { "${it.key}=${it.value}" }).uppercase())
        } else {
            val content = "app_id=stub&method=alipay.trade.app.pay&biz_content={\"out_trade_no\":\"$tradeNo\"," +
                    "\"total_amount\":\"%.2f\",\"subject\":\"${p.title}\"}".format(due)
            // The signature here is an MD5 of the content. Alipay signs an app-pay order string
            // with RSA (sign_type RSA2).
            mapOf("orderInfo" to content + "&sign=" + md5(content))
        }
    }
    on("payInfo/payBalance") { r ->
        val type = if (r.int("type", 1) == 2) 5 else 1
        val p = payables[type]?.invoke(r.int("orderId")) ?: throw Fail("订单不存在")
        s.payWithBalance(p, r.intOrNull("couponId"))
        Ok("支付成功", "支付成功")
    }
}
