// Stand-in for the server's ticket orders (城乡 and 实时): booking, detail, list, cancel and refund, and the
// ticket seller's side (/stub/ticket/...: accept, check, cancel).
package com.syvalia.stub

import com.google.gson.JsonParser

class Rider(
    val id: Int, val orderId: Int, val userId: Int, val name: String, val identity: String, val address: String, val sex: String,
    val serialNumber: Int, val isOneself: Int
) {
    val addTime = timeText()
}

class RefundRule(val hours: Double = 0.0, val fl: Double = 0.0)

/** type 1 real-time, 2 city-country; state 1 unpaid, 2 waiting for the seller, 3 paid, 4 done, 5 cancelled. */
class Ticket(
    override val id: Int, override val userId: Int, val type: Int, val run: Run, val b: Int, val e: Int, val num: Int,
    val unit: Double, val service: Double, val isDai: Int, val lxPhone: String, val cityName: String,
    val startName: String, val startLat: Double, val startLon: Double, val endName: String, val endLat: Double, val endLon: Double,
    val jlStart: Long, val jsEnd: Long
) : Payable {
    val addTime = timeText()
    val passengers = ArrayList<Rider>()
    var state = 1
    var payTime = ""
    var checkNum = 0
    var tuiNum = 0
    var tuiMoney = 0.0
    var couponMoney = 0.0
    var seatNumber = ""
    val money = round2((unit + service) * num)
    override val payMoney get() = money
    override val unpaid get() = state == 1
    override val title get() = run.line.name + "车票"
    override val pwType get() = if (type == 1) 1 else 2
    val paidPerTicket get() = (money - couponMoney) / num

    override fun paid(way: String, coupon: UserCoupon?) {
        payTime = timeText()
        couponMoney = coupon?.kind?.usableMoney ?: 0.0
        if (type == 1) state = 2 else {
            state = 3
            giveSeats()
        }
    }

    fun giveSeats() {
        val taken = StubServer.store.tickets.values.filter { it.run === run && it !== this && it.seatNumber.isNotEmpty() && it.state in 2..4 }
            .flatMap { it.seatNumber.split(",").map { n -> n.toInt() } }.toSet()
        seatNumber = (1..run.plan.car.seats).filter { it !in taken }.take(num).joinToString(",")
    }
}

/** Puts a ticket into the state its clock says: unpaid or unaccepted too long, or its ride over. */
internal fun Store.settle(t: Ticket) {
    val now = System.currentTimeMillis()
    when {
        t.state == 1 && now > parseTime(t.addTime)!! + seed.payMinutes * 60000L -> {
            t.state = 5
            message(t.userId, "订单已取消", "您的${t.title}订单超时未支付，已自动取消", t.id)
        }
        t.state == 2 && now > parseTime(t.payTime)!! + seed.acceptMinutes * 60000L -> {
            refund(t, t.num - t.tuiNum, 100.0)
            message(t.userId, "订单已取消", "售票员未及时接单，票款已退回您的余额", t.id)
        }
        t.state == 3 && now > t.run.at(t.e) -> t.state = 4
    }
}

internal fun Store.ticket(id: Int) = (tickets[id] ?: throw Fail("订单不存在")).also { settle(it) }

internal fun Store.refund(t: Ticket, count: Int, fl: Double) {
    if (t.state !in 2..3) throw Fail("当前订单不可退票")
    if (count <= 0 || count > t.num - t.tuiNum - t.checkNum) throw Fail("可退车票数量不足")
    val back = round2(t.paidPerTicket * count * fl / 100)
    val u = user(t.userId)
    u.balance = round2(u.balance + back)
    if (back > 0) record(u.id, back, "余额", t.pwType, 2)
    t.tuiNum += count
    t.tuiMoney = round2(t.tuiMoney + back)
    if (t.tuiNum == t.num) t.state = 5 else if (t.tuiNum + t.checkNum == t.num) t.state = 4
    message(u.id, "退票成功", "您已退${count}张${t.title}，退款%.2f元已退回余额".format(back), t.id)
}

/** Percentage of the fare given back for a ticket cancelled now. */
internal fun Store.refundRate(t: Ticket): Double {
    if (t.state == 2) return 100.0
    val hours = (t.run.at(t.b) - System.currentTimeMillis()) / 3600000.0
    return seed.refund.sortedByDescending { it.hours }.firstOrNull { hours >= it.hours }?.fl ?: 0.0
}

private fun Store.ticketOut(t: Ticket): Map<String, Any?> {
    val l = t.run.line
    val car = t.run.plan.car
    val bs = stopSite(l, t.b)
    val es = stopSite(l, t.e)
    val first = stopSite(l, 0)
    return mapOf(
        "id" to t.id, "userId" to t.userId, "type" to t.type, "state" to t.state, "orderNum" to "P%s%06d".format(t.addTime.take(10).replace("-", ""), t.id),
        "addTime" to t.addTime, "payTime" to t.payTime, "cityId" to l.cityId, "cityName" to t.cityName, "lineId" to l.id,
        "shiftId" to t.run.id, "siteId" to bs.id, "endId" to es.id, "busTime" to minuteText(t.run.at(t.b)), "ygTime" to clockText(t.run.at(t.e)),
        "carNum" to car.carNum, "carModel" to car.carModel, "vehicleType" to car.vehicleType, "driverPhone" to car.driverPhone,
        "begName" to first.name, "begLat" to first.lat, "begLon" to first.lon, "cfName" to bs.name, "cfLat" to bs.lat, "cfLon" to bs.lon,
        "mdName" to es.name, "mdLat" to es.lat, "mdLon" to es.lon, "dzName" to es.name, "dzLat" to es.lat, "dzLon" to es.lon,
        "startName" to t.startName, "startLat" to t.startLat, "startLon" to t.startLon, "endName" to t.endName, "endLat" to t.endLat, "endLon" to t.endLon,
        "jlStart" to t.jlStart, "jsEnd" to t.jsEnd, "isTu" to (if (t.b > 0) 1 else 2), "isDai" to t.isDai, "lxPhone" to t.lxPhone,
        "num" to t.num, "checkNum" to t.checkNum, "tuiNum" to t.tuiNum, "tuiMoney" to "%.2f".format(t.tuiMoney), "seatNumber" to t.seatNumber,
        "djMoney" to t.unit, "serviceMoney" to round2(t.service * t.num), "money" to t.money, "couponMoney" to t.couponMoney,
        "balancMoney" to (if (t.payTime.isEmpty()) 0.0 else round2(t.money - t.couponMoney)), "xsMoney" to 0.0,
        "payType" to (if (t.payTime.isEmpty()) "" else "余额"),
        "passengerList" to t.passengers.map {
            mapOf("id" to it.id, "orderId" to it.orderId, "userId" to it.userId, "name" to it.name, "identity" to it.identity, "address" to it.address,
                "sex" to it.sex, "serialNumber" to it.serialNumber, "isOneself" to it.isOneself, "addTime" to it.addTime)
        }
    )
}

internal fun ticketRoutes() {
    val s = StubServer.store
    payables[1] = { id -> s.tickets[id]?.also { s.settle(it) } }
    notices.add { u ->
        s.tickets.values.filter { it.userId == u.id }.onEach { s.settle(it) }.lastOrNull { it.state in 1..3 }?.let {
            Triple(when (it.state) {
                1 -> "您有一个车票订单待支付，请尽快支付"
                2 -> "您的车票订单正在等待售票员接单"
                else -> "您有一张${minuteText(it.run.at(it.b))}出发的车票，请按时乘车"
            }, it.id, 1)
        }
    }
    fun create(r: Req, type: Int): Any {
        val u = s.user(r.int("userId"))
        val run = s.run(r.int("shiftId"))
        val l = run.line
        if (l.type != type) throw Fail("班次不存在")
        val b = l.indexOf(r.int("siteId"))
        val e = l.indexOf(r.int("endId"))
        if (b < 0 || e <= b) throw Fail("请选择正确的上下车站点")
        if (System.currentTimeMillis() + l.stopTime * 60000L > run.at(b)) throw Fail("该班次已停止售票")
        val num = r.int("num")
        if (num <= 0) throw Fail("请选择购票数量")
        if (num > s.left(run)) throw Fail("余票不足")
        val unit = s.fare(l, b, e)
        if (Math.abs(r.dbl("money") - unit) > 0.005) throw Fail("票价已变化，请重新下单")
        val isDai = r.int("isDai", 2)
        val phone = if (isDai == 1) r.str("lxPhone") else u.phone
        if (!Regex("1\\d{10}").matches(phone)) throw Fail("请输入正确的联系电话")
        val info = r.str("passengerInfo").trim()
        val riders = if (info.startsWith("[")) JsonParser.parseString(info).asJsonArray.map { it.asJsonObject } else listOf()
        if (info.startsWith("[") && riders.size != num) throw Fail("乘客信息与购票数量不一致")
        val t = Ticket(
            s.newId(), u.id, type, run, b, e, num, unit, l.serviceMoney, isDai, phone, r.str("cityName"),
            r.str("startName"), r.dbl("startLat"), r.dbl("startLon"), r.str("endName"), r.dbl("endLat"), r.dbl("endLon"),
            r.dbl("jlStart").toLong(), r.dbl("jsEnd").toLong()
        )
        riders.forEachIndexed { i, p ->
            fun f(k: String) = p.get(k)?.takeIf { !it.isJsonNull }?.asString?.trim() ?: ""
            if (f("name").isEmpty()) throw Fail("乘客${i + 1}姓名不能为空")
            if (!validIdCard(f("identity").uppercase())) throw Fail("乘客${i + 1}身份证号不正确")
            val id = f("identity").uppercase()
            t.passengers.add(Rider(s.newId(), t.id, u.id, f("name"), id, f("address"), f("sex"), i + 1, if (id == u.identity) 1 else 0))
        }
        s.tickets[t.id] = t
        return Ok(mapOf(
            "orderId" to t.id, "orderNum" to s.ticketOut(t)["orderNum"], "addTime" to t.addTime, "money" to t.money, "num" to t.num,
            "type" to t.type, "lxPhone" to t.lxPhone, "djs" to s.seed.payMinutes.toString()
        ), "下单成功")
    }
    fun detail(r: Req): Any {
        val t = s.ticket(r.int("orderId"))
        val now = System.currentTimeMillis()
        val (lat, lon) = s.carLatLon(t.run, now)
        return mapOf(
            "currTime" to now.toString(), "djs" to s.seed.payMinutes.toString(), "djd" to s.seed.acceptMinutes.toString(),
            "siteName" to s.stopSite(t.run.line, t.b).name, "distance" to s.metersTo(t.run, now, t.b), "lat" to lat, "lon" to lon,
            "order" to s.ticketOut(t)
        )
    }
    on("areasbus/creadOrder") { create(it, 2) }
    on("realTimeLine/creadOrder") { create(it, 1) }
    on("areasbus/orderInfo") { detail(it) }
    on("realTimeLine/orderInfo") { detail(it) }
    on("areasbus/orderList") { r ->
        val id = r.int("userId")
        val type = r.int("type", 1)
        s.tickets.values.filter { it.userId == id }.onEach { s.settle(it) }.filter {
            when (type) {
                2 -> it.state == 1
                3 -> it.state == 2
                4 -> it.state >= 4
                else -> true
            }
        }.reversed().page(r).map {
            val car = it.run.plan.car
            mapOf(
                "id" to it.id, "type" to it.type, "state" to it.state, "num" to it.num, "carNum" to car.carNum,
                "cfName" to s.stopSite(it.run.line, it.b).name, "dzName" to s.stopSite(it.run.line, it.e).name,
                "busTime" to java.text.SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(java.util.Date(it.run.at(it.b)))
            )
        }
    }
    on("realTimeLine/getUserSites") { r ->
        val t = s.ticket(r.int("orderId"))
        val now = System.currentTimeMillis()
        (t.b..t.e).map { s.sitePoint(t.run, it, now) }
    }
    on("areasbus/canlOrder") { r ->
        val t = s.ticket(r.int("orderId"))
        if (t.state != 1) throw Fail("订单已支付，请在车票详情中退票")
        t.state = 5
        Ok("取消成功", "取消成功")
    }
    on("areasbus/getCanlFl") { r ->
        val t = s.ticket(r.int("orderId"))
        val rules = s.seed.refund.sortedByDescending { it.hours }
        fun h(d: Double) = if (d == Math.floor(d)) "${d.toInt()}小时" else "${(d * 60).toInt()}分钟"
        val texts = rules.mapIndexed { i, it ->
            if (i == 0) "发车前${h(it.hours)}以上退票，退还票款的${it.fl.toInt()}%"
            else "发车前${h(it.hours)}至${h(rules[i - 1].hours)}退票，退还票款的${it.fl.toInt()}%"
        } + "发车前${h(rules.last().hours)}内及发车后不予退票"
        mapOf("fl" to s.refundRate(t), "one" to texts.getOrElse(0) { "" }, "two" to texts.getOrElse(1) { "" },
            "three" to texts.getOrElse(2) { "" }, "four" to texts.getOrElse(3) { "" })
    }
    on("areasbus/qxOrder") { r ->
        val t = s.ticket(r.int("orderId"))
        val fl = s.refundRate(t)
        if (Math.abs(fl - r.dbl("fl")) > 0.001) throw Fail("退票费率已变化，请重新操作")
        if (fl <= 0) throw Fail("已过退票时间")
        s.refund(t, r.int("num"), fl)
        Ok("退票成功", "退票成功")
    }
    on("realTimeLine/orderCancel") { r ->
        val t = s.ticket(r.int("orderId"))
        val number = r.intOrNull("number")
        when {
            number == null && t.state == 1 -> t.state = 5
            number == null && t.state == 2 -> s.refund(t, t.num - t.tuiNum, 100.0)
            number == null -> throw Fail("请选择退票数量")
            else -> {
                val fl = s.refundRate(t)
                if (r.has("fl") && Math.abs(fl - r.dbl("fl")) > 0.001) throw Fail("退票费率已变化，请重新操作")
                if (fl <= 0) throw Fail("已过退票时间")
                s.refund(t, number, fl)
            }
        }
        Ok(mapOf("state" to t.state, "tuiNum" to t.tuiNum), "取消成功")
    }
    onStub("ticket/accept") { r ->
        val t = s.ticket(r.int("orderId"))
        if (t.state != 2) throw Fail("订单不是待接单状态")
        t.state = 3
        t.giveSeats()
        s.message(t.userId, "售票员已接单", "您的${t.title}已出票，座位号${t.seatNumber}", t.id)
        s.ticketOut(t)
    }
    onStub("ticket/check") { r ->
        val t = s.ticket(r.int("orderId"))
        val n = r.int("num", 1)
        if (t.state != 3) throw Fail("订单不可检票")
        if (n <= 0 || n > t.num - t.tuiNum - t.checkNum) throw Fail("可检车票数量不足")
        t.checkNum += n
        if (t.checkNum + t.tuiNum == t.num) t.state = 4
        s.ticketOut(t)
    }
    onStub("ticket/cancel") { r ->
        val t = s.ticket(r.int("orderId"))
        when (t.state) {
            1 -> t.state = 5
            2, 3 -> s.refund(t, t.num - t.tuiNum - t.checkNum, 100.0)
            else -> throw Fail("订单不可取消")
        }
        s.message(t.userId, "订单已取消", "您的${t.title}订单已被售票员取消，票款已退回余额", t.id)
        s.ticketOut(t)
    }
}
