// Stand-in for the server's taxi paths (userTaxi/*) and the taxi drivers' side (/stub/taxi/...), which pushes each
// change of an order to the passenger over the socket.
package com.syvalia.stub

class TaxiDriver(
    val id: Int = 0, val cityId: Int = 0, val name: String = "", val phone: String = "", val carNum: String = "", val carType: String = "",
    val headImg: String = "", var lat: Double = 0.0, var lon: Double = 0.0
)

class Envelope(override val id: Int, override val userId: Int, val money: Double) : Payable {
    var state = 1
    var orderId = 0
    override val payMoney get() = money
    override val unpaid get() = state == 1
    override val title get() = "出租车红包"
    override val pwType get() = 5
    override fun paid(way: String, coupon: UserCoupon?) {
        state = 2
    }
}

/** state 2 waiting for a driver, 3 accepted, 5 driver at the pickup, 4 passenger aboard, 7 finished, 6 cancelled, 1 cancel fee unpaid. */
class TaxiTrip(
    override val id: Int, override val userId: Int, val cityId: Int, val envelope: Envelope?, val isDai: Int, val lxPhone: String, val lxName: String,
    val startName: String, val startLat: Double, val startLon: Double, val endName: String, val endLat: Double, val endLon: Double
) : Payable {
    val addTime = System.currentTimeMillis()
    var state = 2
    var driver: TaxiDriver? = null
    var arriveTime = 0L
    var fee = 0.0
    var score = 0
    var content = ""
    var isEvaluate = 0
    var cancelReason = ""
    override val payMoney get() = fee
    override val unpaid get() = state == 1
    override val title get() = "出租车取消服务费"
    override val pwType get() = 6
    override fun paid(way: String, coupon: UserCoupon?) {
        state = 6
    }
}

internal fun taxiRoutes() {
    val s = StubServer.store
    payables[3] = { s.envelopes[it] }
    payables[4] = { s.taxiTrips[it] }
    notices.add { u ->
        s.taxiTrips.values.lastOrNull { it.userId == u.id && it.state in 1..5 }?.let {
            Triple(if (it.state == 1) "您有一笔出租车取消服务费待支付" else "您有一个进行中的出租车订单", it.id, 2)
        }
    }
    fun trip(id: Int) = s.taxiTrips[id] ?: throw Fail("订单不存在")
    fun out(t: TaxiTrip): Map<String, Any?> {
        val d = t.driver
        val done = s.taxiTrips.values.filter { it.driver === d && d != null }
        val rated = done.filter { it.isEvaluate == 2 }
        val km = d?.let { distanceKm(it.lat, it.lon, t.startLat, t.startLon) } ?: 0.0
        return mapOf(
            "id" to t.id, "orderNum" to "TX%08d".format(t.id), "addTime" to t.addTime.toString(), "state" to t.state,
            "startName" to t.startName, "startLat" to t.startLat, "startLon" to t.startLon, "endName" to t.endName, "endLat" to t.endLat, "endLon" to t.endLon,
            "driverId" to (d?.id ?: 0), "name" to (d?.name ?: ""), "phone" to (d?.phone ?: ""), "carNum" to (d?.carNum ?: ""), "carType" to (d?.carType ?: ""),
            "headImg" to (d?.headImg?.let { s.url(it) } ?: ""), "lat" to (d?.lat ?: 0.0), "lon" to (d?.lon ?: 0.0),
            "distance" to Math.round(km * 1000).toDouble(), "arrivalTime" to Math.ceil(km / 30 * 60).toInt(),
            "arriveTime" to (if (t.arriveTime == 0L) "" else t.arriveTime.toString()),
            "totalOrders" to done.count { it.state == 7 }, "evaluateScore" to (if (rated.isEmpty()) "5.0" else "%.1f".format(rated.map { it.score }.average())),
            "isEvaluate" to t.isEvaluate, "score" to t.score, "content" to t.content
        )
    }
    fun change(t: TaxiTrip, method: String) = push(t.userId, method, out(t))
    fun giveBack(t: TaxiTrip) = t.envelope?.takeIf { it.state == 2 }?.let {
        s.user(t.userId).balance = round2(s.user(t.userId).balance + it.money)
        s.record(t.userId, it.money, "余额", 5, 2)
        it.state = 3
    }
    on("userTaxi/getCityPhone") { r ->
        val city = s.city(r.int("cityId"))
        mapOf("alarmCall" to "110", "complainCall" to (city?.servicePhone ?: s.seed.servicePhone), "supervisoryCall" to s.seed.servicePhone)
    }
    on("userTaxi/envelopeOrder") { r ->
        val u = s.user(r.int("userId"))
        val money = r.int("money")
        if (money <= 0) throw Fail("请输入红包金额")
        val e = Envelope(s.newId(), u.id, money.toDouble())
        s.envelopes[e.id] = e
        mapOf("id" to e.id, "money" to e.money)
    }
    on("userTaxi/payBalance") { r ->
        val p: Payable = if (r.int("type") == 1) s.envelopes[r.int("orderId")] ?: throw Fail("订单不存在") else trip(r.int("orderId"))
        s.payWithBalance(p, null)
        Ok("支付成功", "支付成功")
    }
    on("userTaxi/createOrder") { r ->
        val u = s.user(r.int("userId"))
        val city = s.city(r.int("cityId")) ?: throw Fail("请选择城市")
        if (city.texModule != 2) throw Fail("该城市暂未开通出租车")
        if (s.taxiTrips.values.any { it.userId == u.id && it.state in 1..5 }) throw Fail("您有未完成的出租车订单")
        val startName = r.need("startName", "上车地点")
        val endName = r.need("endName", "目的地")
        val env = if (r.int("isEnvelope") == 1) {
            s.envelopes[r.int("orderId")]?.takeIf { it.userId == u.id && it.state == 2 && it.orderId == 0 } ?: throw Fail("红包未支付")
        } else null
        val t = TaxiTrip(
            s.newId(), u.id, city.id, env, r.int("isDai", 2), r.str("lxPhone"), r.str("lxName"),
            startName, r.dbl("startLat"), r.dbl("startLon"), endName, r.dbl("endLat"), r.dbl("endLon")
        )
        env?.orderId = t.id
        s.taxiTrips[t.id] = t
        change(t, "USER_ORDER_BEGIN")
        Ok(mapOf("id" to t.id), "下单成功")
    }
    on("userTaxi/details") { r -> out(trip(r.int("orderId"))) }
    on("userTaxi/orderList") { r ->
        val id = r.int("userId")
        s.taxiTrips.values.filter { it.userId == id }.reversed().page(r).map { out(it) }
    }
    on("userTaxi/push") { r ->
        val t = trip(r.int("orderId"))
        if (t.state != 2) throw Fail("订单状态已改变")
        change(t, "USER_ORDER_BEGIN")
        Ok("继续为您呼叫", "继续为您呼叫")
    }
    fun fee(t: TaxiTrip) = when (t.state) {
        2 -> 0.0
        3, 5 -> s.seed.taxiCancelFee
        else -> throw Fail("当前订单不可取消")
    }
    on("userTaxi/getServiceMoney") { r -> mapOf("serviceMoney" to fee(trip(r.int("orderId")))) }
    on("userTaxi/cancel") { r ->
        val t = trip(r.int("orderId"))
        t.fee = fee(t)
        t.cancelReason = listOf(r.str("cancelReason"), r.str("cancelMark")).filter { it.isNotEmpty() }.joinToString("：")
        t.state = if (t.fee > 0) 1 else 6
        giveBack(t)
        Ok(mapOf("serviceMoney" to t.fee, "state" to t.state), "取消成功")
    }
    on("userTaxi/evaluate") { r ->
        val t = trip(r.int("orderId"))
        if (t.userId != r.int("userId")) throw Fail("订单不存在")
        if (t.state != 7 || t.isEvaluate != 1) throw Fail("该订单不可评价")
        val score = r.int("score")
        if (score !in 1..5) throw Fail("请打分")
        t.score = score
        t.content = r.str("content")
        t.isEvaluate = 2
        Ok(mapOf("score" to score), "评价成功")
    }
    on("userTaxi/complaints") { r ->
        val u = s.user(r.int("userId"))
        val d = s.seed.taxis.firstOrNull { it.id == r.int("driverId") } ?: throw Fail("司机不存在")
        s.complaints.add(Complaint(s.newId(), u.id, d.id, 0, 3, r.str("content"), r.str("reMark")))
        Ok("投诉成功", "投诉成功")
    }
    onStub("taxi/accept") { r ->
        val t = trip(r.int("orderId"))
        if (t.state != 2) throw Fail("订单不是待接单状态")
        val busy = s.taxiTrips.values.filter { it.state in 3..5 }.mapNotNull { it.driver }.toSet()
        val free = s.seed.taxis.filter { it.cityId == t.cityId && it !in busy }
        t.driver = (if (r.has("driverId")) free.firstOrNull { it.id == r.int("driverId") } else
            free.minByOrNull { distanceKm(it.lat, it.lon, t.startLat, t.startLon) }) ?: throw Fail("暂无空闲司机")
        t.state = 3
        change(t, "RECEIVE_ORDER_USER")
        out(t)
    }
    onStub("taxi/move") { r ->
        val t = trip(r.int("orderId"))
        val d = t.driver ?: throw Fail("订单还没有司机接单")
        d.lat = r.dbl("lat", d.lat)
        d.lon = r.dbl("lon", d.lon)
        change(t, "ORDER_MOVING")
        out(t)
    }
    onStub("taxi/arrive") { r ->
        val t = trip(r.int("orderId"))
        val d = t.driver ?: throw Fail("订单还没有司机接单")
        if (t.state != 3) throw Fail("订单不是待接驾状态")
        d.lat = t.startLat
        d.lon = t.startLon
        t.state = 5
        t.arriveTime = System.currentTimeMillis()
        change(t, "USER_ORDER_DAODA")
        change(t, "ORDER_MOVING")
        out(t)
    }
    onStub("taxi/pickup") { r ->
        val t = trip(r.int("orderId"))
        if (t.state != 5) throw Fail("司机还未到达上车点")
        t.state = 4
        change(t, "ORDER_MOVING")
        out(t)
    }
    onStub("taxi/finish") { r ->
        val t = trip(r.int("orderId"))
        if (t.state != 4) throw Fail("乘客还未上车")
        t.driver?.let {
            it.lat = t.endLat
            it.lon = t.endLon
        }
        t.state = 7
        t.isEvaluate = 1
        s.message(t.userId, "行程已结束", "您从${t.startName}到${t.endName}的出租车行程已结束，欢迎评价", t.id)
        change(t, "USER_ORDER_OVER")
        out(t)
    }
    onStub("taxi/noanswer") { r ->
        val t = trip(r.int("orderId"))
        if (t.state != 2) throw Fail("订单不是待接单状态")
        push(t.userId, "ORDER_NOANSWER", mapOf("id" to t.id))
        out(t)
    }
    onStub("taxi/cancel") { r ->
        val t = trip(r.int("orderId"))
        if (t.state !in 2..5) throw Fail("订单不可取消")
        t.state = 6
        t.cancelReason = "平台取消"
        giveBack(t)
        change(t, "ORDER_CANCLE_PLAT")
        out(t)
    }
}
