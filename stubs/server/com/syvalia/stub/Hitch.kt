// Stand-in for the server's hitch-ride paths (rideComment/*): driver applications, passenger and driver trips,
// matching, invitations, the ride itself, cancelling, rating and complaints. The other party of a ride (a driver
// or passenger who is not the app's user) acts through /stub/hitch/...; each change is pushed over the socket.
package com.syvalia.stub

import java.text.SimpleDateFormat

class Brand(val id: Int = 0, val name: String = "", val addTime: String = "")

class SeedDriver(val carType: String = "", val brandId: Int = 0, val carNum: String = "", val license: String = "")

/** A driver's application; audit 1 in review, 2 approved, 3 rejected. */
class HitchDriver(val id: Int, val userId: Int) {
    val addTime = timeText()
    var audit = 1
    var fields = mapOf<String, String>()
    var brandId = 0
    fun f(k: String) = fields[k] ?: ""
}

/** A passenger's trip; state 1 unpaid, 2 matching, 3 driver confirmed, 4 aboard, 5 delivered, 6 cancelled. */
class UserTrip(
    override val id: Int, override val userId: Int, val startTime: String, val num: Int, val startName: String, val endName: String,
    val startLat: Double, val startLon: Double, val endLat: Double, val endLon: Double, val money: Double, val isDai: Int, val lxPhone: String
) : Payable {
    val addTime = timeText()
    var state = 1
    var driverTrip: DriverTrip? = null
    val invited = HashSet<Int>()
    var score = 0
    var content = ""
    override val payMoney get() = money
    override val unpaid get() = state == 1
    override val title get() = "顺风车"
    override val pwType get() = 8
    override fun paid(way: String, coupon: UserCoupon?) {
        state = 2
    }
}

/** A driver's published trip; state 2 published, 3 with passengers, 4 on the road, 5 done, 6 cancelled. */
class DriverTrip(
    val id: Int, val driver: HitchDriver, val startTime: String, val num: Int, val startName: String, val endName: String,
    val startLat: Double, val startLon: Double, val endLat: Double, val endLon: Double
) {
    val addTime = timeText()
    var state = 2
}

private fun tripTime(s: String) = try {
    SimpleDateFormat("yyyy-MM-dd HH:mm").apply { isLenient = false }.parse(s)?.time
} catch (e: Exception) {
    null
}

internal fun Store.hitchPrice(num: Int, sLat: Double, sLon: Double, eLat: Double, eLon: Double) =
    round2(Math.max(seed.hitchMinPrice, Math.round(distanceKm(sLat, sLon, eLat, eLon) * seed.hitchPricePerKm * 2) / 2.0) * num)

internal fun Store.makeDriver(u: User, d: SeedDriver) = HitchDriver(newId(), u.id).also {
    it.audit = 2
    it.brandId = d.brandId
    val year = timeText(System.currentTimeMillis() + 300 * 86400000L).take(10)
    it.fields = mapOf(
        "carType" to d.carType, "carNum" to d.carNum, "license" to d.license, "comInsuranceTime" to year,
        "businessInsuranceTime" to year, "dutyInsuranceTime" to year, "annualInspectionTime" to year
    )
    hitchDrivers[it.id] = it
}

internal fun Store.driverOf(u: User) = hitchDrivers.values.lastOrNull { it.userId == u.id }

internal fun hitchRoutes() {
    val s = StubServer.store
    fun sweep() = s.userTrips.values.filter { it.state == 1 && System.currentTimeMillis() > parseTime(it.addTime)!! + s.seed.payMinutes * 60000L }
        .forEach { it.state = 6 }
    payables[5] = { sweep(); s.userTrips[it] }
    notices.add { u ->
        sweep()
        s.userTrips.values.lastOrNull { it.userId == u.id && it.state in 1..4 }?.let {
            Triple(if (it.state == 1) "您有一个顺风车订单待支付" else "您有一个进行中的顺风车订单", it.id, 2)
        }
    }
    fun driver(id: Int) = s.hitchDrivers[id] ?: throw Fail("车主不存在")
    fun userTrip(id: Int) = s.userTrips[id]?.also { sweep() } ?: throw Fail("订单不存在")
    fun driverTrip(id: Int) = s.driverTrips[id] ?: throw Fail("行程不存在")
    fun passengers(d: DriverTrip) = s.userTrips.values.filter { it.driverTrip === d && it.state in 3..5 }
    fun driverScore(d: HitchDriver) = s.userTrips.values.filter { it.driverTrip?.driver === d && it.score > 0 }.map { it.score }
        .let { if (it.isEmpty()) 5.0 else round2(it.average()) }
    fun km(lat: Double?, lon: Double?, tLat: Double, tLon: Double) = if (lat == null || lon == null || (lat == 0.0 && lon == 0.0)) 0.0
    else Math.round(distanceKm(lat, lon, tLat, tLon) * 1000).toDouble()
    fun userOut(t: UserTrip, lat: Double? = null, lon: Double? = null): Map<String, Any?> {
        val u = s.user(t.userId)
        val d = t.driverTrip?.driver
        return mapOf(
            "id" to t.id, "type" to 1, "userOrderId" to t.id, "driverOrderId" to (t.driverTrip?.id ?: 0), "userId" to u.id, "driverId" to (d?.id ?: 0),
            "name" to u.nickName, "headImg" to s.url(u.headImg), "phone" to (if (t.isDai == 1) t.lxPhone else u.phone), "sex" to u.sex,
            "startName" to t.startName, "endName" to t.endName, "startTime" to t.startTime, "addTime" to t.addTime, "num" to t.num,
            "money" to t.money, "state" to t.state, "djs" to s.seed.payMinutes, "distance" to km(lat, lon, t.startLat, t.startLon),
            "totalOrders" to s.userTrips.values.count { it.userId == u.id && it.state == 5 },
            "carNum" to (d?.f("carNum") ?: ""), "carType" to (d?.f("carType") ?: ""),
            "isEvaluate" to (if (t.score > 0) 2 else 1), "evaluateScoreUser" to t.score, "content" to t.content
        )
    }
    fun driverOut(t: DriverTrip, lat: Double? = null, lon: Double? = null): Map<String, Any?> {
        val u = s.user(t.driver.userId)
        val riders = passengers(t)
        val rated = riders.lastOrNull { it.score > 0 }
        val rider = riders.firstOrNull { it.state in 3..4 } ?: riders.lastOrNull()
        return mapOf(
            "id" to t.id, "type" to 2, "driverOrderId" to t.id, "userOrderId" to (rider?.id ?: 0),
            "driverId" to t.driver.id, "userId" to (rider?.userId ?: u.id), "name" to u.realName.ifEmpty { u.nickName }, "headImg" to s.url(u.headImg), "phone" to u.phone,
            "sex" to u.sex, "carNum" to t.driver.f("carNum"), "carType" to t.driver.f("carType"), "evaluateScore" to driverScore(t.driver),
            "totalOrders" to s.driverTrips.values.count { it.driver === t.driver && it.state == 5 },
            "startName" to t.startName, "endName" to t.endName, "startTime" to t.startTime, "addTime" to t.addTime,
            "num" to t.num - riders.filter { it.state in 3..4 }.sumOf { it.num }, "money" to round2(riders.sumOf { it.money }), "state" to t.state,
            "distance" to km(lat, lon, t.startLat, t.startLon), "isEvaluate" to (if (rated != null) 2 else 1),
            "evaluateScoreUser" to (rated?.score ?: 0), "content" to (rated?.content ?: "")
        )
    }
    fun settle(d: DriverTrip) {
        val riders = passengers(d)
        if (d.state in 2..4) d.state = when {
            riders.any { it.state == 4 } -> 4
            riders.any { it.state == 3 } -> 3
            riders.isNotEmpty() -> 5
            else -> 2
        }
    }
    fun notify(t: UserTrip, method: String, to: Int) =
        push(to, method, mapOf("userOrderId" to t.id, "driverOrderId" to (t.driverTrip?.id ?: 0), "state" to t.state))

    /** The driver's three steps on a passenger's trip: 1 take them, 2 picked up, 3 delivered. */
    fun operate(t: UserTrip, d: DriverTrip, step: Int) {
        when (step) {
            1 -> {
                if (t.state != 2) throw Fail("该乘客已被其他车主接单")
                if (d.state !in 2..3) throw Fail("行程状态已改变")
                if (t.num > d.num - passengers(d).filter { it.state in 3..4 }.sumOf { it.num }) throw Fail("剩余座位不足")
                t.driverTrip = d
                t.state = 3
                notify(t, "DRIVER_INVITE_ORDERS", t.userId)
            }
            2 -> {
                if (t.driverTrip !== d || t.state != 3) throw Fail("订单状态已改变")
                t.state = 4
                notify(t, "DRIVER_RECEIVE_USER", t.userId)
            }
            3 -> {
                if (t.driverTrip !== d || t.state != 4) throw Fail("订单状态已改变")
                t.state = 5
                val du = s.user(d.driver.userId)
                du.balance = round2(du.balance + t.money)
                s.record(du.id, t.money, "余额", 11, 2)
                s.message(t.userId, "行程已完成", "您从${t.startName}到${t.endName}的顺风车行程已完成，欢迎评价", t.id)
                notify(t, "DRIVER_DELIVERY_USER", t.userId)
            }
            else -> throw Fail("操作类型错误")
        }
        settle(d)
    }

    on("rideComment/getBrandList") { s.seed.brands }
    on("rideComment/checkInviteCode") { r ->
        val code = r.str("inviteCode").trim().uppercase()
        if (code.isNotEmpty() && s.users.values.any { it.inviteCodeRide == code || (r.int("type") != 2 && it.inviteCode == code) }) 1 else 0
    }
    on("rideComment/driverAudit") { r ->
        val u = s.user(r.int("userId"))
        if (!Regex("[\\u4e00-\\u9fa5][A-Z]·?[A-Z0-9]{5,6}").matches(r.str("carNum").uppercase())) throw Fail("请输入正确的车牌号")
        val today = timeText().take(10)
        val keys = listOf("carType", "carNum", "license", "licenseImg", "comInsuranceTime", "comInsuranceImg", "businessInsuranceTime",
            "businessInsuranceImg", "dutyInsuranceTime", "dutyInsuranceImg", "annualInspectionTime", "annualInspectionImg", "inviteCodeRide")
        for (k in listOf("comInsuranceTime", "businessInsuranceTime", "dutyInsuranceTime", "annualInspectionTime")) {
            val day = r.str(k)
            if (!Regex("\\d{4}-\\d{2}-\\d{2}").matches(day)) throw Fail("请选择到期时间")
            if (day < today) throw Fail("证件已过期，请重新选择")
        }
        val code = r.str("inviteCodeRide").trim().uppercase()
        val inviter = if (code.isEmpty()) null else s.users.values.firstOrNull { it.inviteCodeRide == code } ?: throw Fail("邀请码不存在")
        val d = r.intOrNull("driverId")?.let { s.hitchDrivers[it] }?.takeIf { it.userId == u.id } ?: HitchDriver(s.newId(), u.id)
        d.fields = keys.associateWith { r.str(it) }
        d.brandId = r.int("brandId")
        d.audit = 1
        s.hitchDrivers[d.id] = d
        if (inviter != null && inviter !== u && u.inviterRideId == 0) {
            u.inviterRideId = inviter.id
            u.invitedRideTime = timeText()
        }
        Ok(mapOf("driverId" to d.id), "提交成功")
    }
    on("rideComment/driverInfo") { r ->
        val d = s.hitchDrivers[r.int("driverId")] ?: return@on Ok(null)
        d.fields + mapOf("id" to d.id, "userId" to d.userId, "brandId" to d.brandId, "addTime" to d.addTime,
            "yqId" to s.user(d.userId).inviterRideId) + listOf("licenseImg", "comInsuranceImg", "businessInsuranceImg", "dutyInsuranceImg",
            "annualInspectionImg").associateWith { s.url(d.f(it)) }
    }
    on("rideComment/checkInsuranceTime") { r ->
        val d = driver(r.int("driverId"))
        val today = timeText().take(10)
        val ok = d.audit == 2 && listOf("comInsuranceTime", "businessInsuranceTime", "dutyInsuranceTime", "annualInspectionTime").all { d.f(it) >= today }
        if (ok) 0 else 1
    }
    on("rideComment/faceAuthentication") { r ->
        val u = s.user(r.int("userId"))
        val key = r.str("headImg").substringAfter("/stub/obs/", "")
        val pic = s.files[key]
        // OBS stores octet-stream, so the picture is told by its JPEG or PNG signature
        val photo = pic != null && pic.bytes.size > 3 && (pic.bytes[0] == 0xFF.toByte() && pic.bytes[1] == 0xD8.toByte() ||
                pic.bytes[0] == 0x89.toByte() && pic.bytes[1] == 'P'.code.toByte())
        if (!photo) Ok(mapOf("auditState" to 2), "认证失败")
        else {
            u.faceAuth = 1
            if (u.headImg.isEmpty()) u.headImg = r.str("headImg")
            Ok(mapOf("auditState" to 1), "认证成功")
        }
    }
    on("rideComment/orderPrice") { r ->
        val num = r.int("num")
        if (num <= 0) throw Fail("请选择乘车人数")
        s.hitchPrice(num, r.dbl("startLat"), r.dbl("startLon"), r.dbl("endLat"), r.dbl("endLon"))
    }
    on("rideComment/userAddOrder") { r ->
        val u = s.user(r.int("userId"))
        val at = tripTime(r.str("startTime")) ?: throw Fail("请选择出发时间")
        if (at < System.currentTimeMillis()) throw Fail("出发时间已过，请重新选择")
        val num = r.int("num")
        if (num <= 0) throw Fail("请选择乘车人数")
        val money = s.hitchPrice(num, r.dbl("startLat"), r.dbl("startLon"), r.dbl("endLat"), r.dbl("endLon"))
        if (Math.abs(money - r.dbl("money")) > 0.005) throw Fail("车费已变化，请重新发布")
        val isDai = r.int("isDai", 2)
        if (isDai == 1 && !Regex("1\\d{10}").matches(r.str("lxPhone"))) throw Fail("请输入正确的乘车人电话")
        if (s.userTrips.values.any { it.userId == u.id && it.state in 1..4 }) throw Fail("您有未完成的顺风车行程")
        val t = UserTrip(
            s.newId(), u.id, r.str("startTime"), num, r.need("startName", "出发地"), r.need("endName", "目的地"),
            r.dbl("startLat"), r.dbl("startLon"), r.dbl("endLat"), r.dbl("endLon"), money, isDai, r.str("lxPhone")
        )
        s.userTrips[t.id] = t
        Ok(t.id, "发布成功")
    }
    on("rideComment/driverAddTravel") { r ->
        val d = driver(r.int("driverId"))
        if (d.audit != 2) throw Fail("车主资料审核中")
        val at = tripTime(r.str("startTime")) ?: throw Fail("请选择出发时间")
        if (at < System.currentTimeMillis()) throw Fail("出发时间已过，请重新选择")
        val num = r.int("num")
        if (num <= 0) throw Fail("请选择座位数")
        val t = DriverTrip(
            s.newId(), d, r.str("startTime"), num, r.need("startName", "出发地"), r.need("endName", "目的地"),
            r.dbl("startLat"), r.dbl("startLon"), r.dbl("endLat"), r.dbl("endLon")
        )
        s.driverTrips[t.id] = t
        Ok(t.id, "发布成功")
    }
    fun near(aTime: String, bTime: String, aLat: Double, aLon: Double, bLat: Double, bLon: Double) =
        Math.abs((tripTime(aTime) ?: 0L) - (tripTime(bTime) ?: 0L)) <= 2 * 3600000L && distanceKm(aLat, aLon, bLat, bLon) <= 20
    fun sorted(list: List<Map<String, Any?>>, sort: Int) = when (sort) {
        2 -> list.sortedBy { it["startTime"] as String }
        3 -> list.sortedBy { it["distance"] as Double }
        4 -> list.sortedBy { it["money"] as Double }
        else -> list.sortedByDescending { it["addTime"] as String }
    }
    on("rideComment/userMatchingOrderList") { r ->
        val t = userTrip(r.int("orderId"))
        sorted(s.driverTrips.values.filter {
            it.state in 2..3 && it.driver.userId != t.userId && near(t.startTime, it.startTime, t.startLat, t.startLon, it.startLat, it.startLon) &&
                    distanceKm(t.endLat, t.endLon, it.endLat, it.endLon) <= 20
        }.map { driverOut(it, r.dblOrNull("lat"), r.dblOrNull("lon")) }.filter { (it["num"] as Int) >= t.num }, r.int("type", 1)).page(r)
    }
    on("rideComment/driverMatchingOrderList") { r ->
        val d = driverTrip(r.int("orderId"))
        sweep()
        sorted(s.userTrips.values.filter {
            it.state == 2 && it.userId != d.driver.userId && near(d.startTime, it.startTime, d.startLat, d.startLon, it.startLat, it.startLon) &&
                    distanceKm(d.endLat, d.endLon, it.endLat, it.endLon) <= 20
        }.map { userOut(it, r.dblOrNull("lat"), r.dblOrNull("lon")) }, r.int("type", 1)).page(r)
    }
    on("rideComment/userInvite") { r ->
        val d = driverTrip(r.int("orderId"))
        val t = s.userTrips.values.lastOrNull { it.userId == r.int("userId") && it.state == 2 } ?: throw Fail("您没有待匹配的行程")
        if (d.state !in 2..3) throw Fail("该车主行程已结束")
        if (!t.invited.add(d.id)) throw Fail("已邀请过该车主")
        s.message(d.driver.userId, "乘客邀请您接单", "乘客邀请您接单：${t.startName}→${t.endName}（${t.startTime}，${t.num}人）", t.id)
        Ok("邀请已发送", "邀请已发送")
    }
    on("rideComment/driverOperation") { r ->
        operate(userTrip(r.int("userOrderId")), driverTrip(r.int("driverOrderId")), r.int("type"))
        Ok("操作成功", "操作成功")
    }
    fun fee(type: Int, id: Int) = if (type == 1) {
        when (userTrip(id).state) {
            1, 2 -> 0.0
            3 -> s.seed.hitchCancelFee
            else -> throw Fail("当前行程不可取消")
        }
    } else {
        val d = driverTrip(id)
        if (d.state == 4 || d.state >= 5) throw Fail("当前行程不可取消")
        if (passengers(d).any { it.state == 3 }) s.seed.hitchCancelFee else 0.0
    }
    on("rideComment/cancelServiceMoney") { r -> fee(r.int("type", 1), r.int("orderId")) }
    on("rideComment/userCancel") { r ->
        val t = userTrip(r.int("orderId"))
        val charge = fee(1, t.id)
        if (t.state >= 2) {
            val back = round2(t.money - charge)
            val u = s.user(t.userId)
            u.balance = round2(u.balance + back)
            if (back > 0) s.record(u.id, back, "余额", 9, 2)
        }
        val d = t.driverTrip
        t.state = 6
        if (d != null) {
            settle(d)
            notify(t, "RIDE_USER_CANCLE", d.driver.userId)
        }
        Ok("取消成功", "取消成功")
    }
    on("rideComment/driverCancel") { r ->
        val d = driverTrip(r.int("orderId"))
        val charge = fee(2, d.id)
        if (charge > 0) {
            val du = s.user(d.driver.userId)
            du.balance = round2(du.balance - charge)
            s.record(du.id, charge, "余额", 8, 1)
        }
        d.state = 6
        for (t in s.userTrips.values.filter { it.driverTrip === d && it.state == 3 }) {
            t.state = 2
            notify(t, "RIDE_DRIVER_CANCLE", t.userId)
            t.driverTrip = null
        }
        Ok("取消成功", "取消成功")
    }
    on("rideComment/orderInfo") { r ->
        if (r.int("type", 1) == 2) driverTrip(r.int("orderId")).also { settle(it) }.let { driverOut(it, r.dblOrNull("lat"), r.dblOrNull("lon")) }
        else userOut(userTrip(r.int("orderId")), r.dblOrNull("lat"), r.dblOrNull("lon"))
    }
    on("rideComment/homeOrderCount") { r ->
        val id = r.int("userId")
        sweep()
        if (r.int("type", 1) == 2) s.driverTrips.values.count { it.driver.id == id && it.state in 2..4 }
        else s.userTrips.values.count { it.userId == id && it.state in 1..4 }
    }
    on("rideComment/homeOrderList") { r ->
        val id = r.int("userId")
        sweep()
        s.driverTrips.values.forEach { settle(it) }
        when (r.int("type", 1)) {
            1 -> s.userTrips.values.filter { it.userId == id && it.state in 1..4 }.map { userOut(it) }
            2 -> s.driverTrips.values.filter { it.driver.id == id && it.state in 2..4 }.map { driverOut(it) }
            else -> s.userTrips.values.filter { it.userId == id }.map { userOut(it) } +
                    s.driverTrips.values.filter { it.driver.userId == id }.map { driverOut(it) }
        }.sortedByDescending { it["addTime"] as String }.page(r)
    }
    on("rideComment/evaluate") { r ->
        val t = userTrip(r.int("orderId"))
        if (t.userId != r.int("userId") && t.driverTrip?.driver?.id != r.int("driverId")) throw Fail("订单不存在")
        if (t.state != 5) throw Fail("行程未完成，不能评价")
        if (t.score > 0) throw Fail("您已评价过该行程")
        val score = r.int("score")
        if (score !in 1..5) throw Fail("请打分")
        t.score = score
        t.content = r.str("content")
        Ok(score, "评价成功")
    }
    on("rideComment/complaints") { r ->
        val u = s.user(r.int("userId"))
        s.complaints.add(Complaint(s.newId(), u.id, r.int("driverId"), r.int("orderId"), r.int("type", 1), r.need("content", "投诉原因"), r.str("reMark")))
        Ok("投诉成功", "投诉成功")
    }
    onStub("hitch/approveDriver") { r ->
        val d = driver(r.int("driverId"))
        d.audit = if (r.int("pass", 1) == 1) 2 else 3
        s.message(d.userId, "车主认证结果", if (d.audit == 2) "您的顺风车车主认证已通过" else "您的顺风车车主认证未通过，请重新提交")
        mapOf("driverId" to d.id, "audit" to d.audit)
    }
    onStub("hitch/publish") { r ->
        val base = r.intOrNull("userOrderId")?.let { userTrip(it) }
        val d = r.intOrNull("driverId")?.let { driver(it) } ?: s.hitchDrivers.values.firstOrNull { it.audit == 2 && it.userId != base?.userId }
            ?: throw Fail("没有可用的车主")
        val t = DriverTrip(
            s.newId(), d, r.str("startTime").ifEmpty { base?.startTime ?: "" }, r.int("num", 3),
            r.str("startName").ifEmpty { base?.startName ?: "" }, r.str("endName").ifEmpty { base?.endName ?: "" },
            r.dbl("startLat", base?.startLat ?: 0.0), r.dbl("startLon", base?.startLon ?: 0.0),
            r.dbl("endLat", base?.endLat ?: 0.0), r.dbl("endLon", base?.endLon ?: 0.0)
        )
        if (tripTime(t.startTime) == null || t.startName.isEmpty() || t.endName.isEmpty()) throw Fail("行程信息不完整")
        s.driverTrips[t.id] = t
        driverOut(t)
    }
    onStub("hitch/passenger") { r ->
        val base = r.intOrNull("driverOrderId")?.let { driverTrip(it) }
        val u = r.intOrNull("userId")?.let { s.user(it) } ?: s.users.values.firstOrNull { p -> s.driverOf(p) == null && p.id != base?.driver?.userId }
            ?: throw Fail("没有可用的乘客")
        val sLat = r.dbl("startLat", base?.startLat ?: 0.0)
        val sLon = r.dbl("startLon", base?.startLon ?: 0.0)
        val eLat = r.dbl("endLat", base?.endLat ?: 0.0)
        val eLon = r.dbl("endLon", base?.endLon ?: 0.0)
        val num = r.int("num", 1)
        val t = UserTrip(
            s.newId(), u.id, r.str("startTime").ifEmpty { base?.startTime ?: "" }, num, r.str("startName").ifEmpty { base?.startName ?: "" },
            r.str("endName").ifEmpty { base?.endName ?: "" }, sLat, sLon, eLat, eLon, s.hitchPrice(num, sLat, sLon, eLat, eLon), 2, ""
        )
        if (tripTime(t.startTime) == null || t.startName.isEmpty() || t.endName.isEmpty()) throw Fail("行程信息不完整")
        s.userTrips[t.id] = t
        s.payWithBalance(t, null)
        userOut(t)
    }
    fun step(r: Req, n: Int): Any {
        val t = userTrip(r.int("userOrderId"))
        val d = r.intOrNull("driverOrderId")?.let { driverTrip(it) } ?: t.driverTrip ?: throw Fail("行程不存在")
        operate(t, d, n)
        return userOut(t)
    }
    onStub("hitch/accept") { step(it, 1) }
    onStub("hitch/pickup") { step(it, 2) }
    onStub("hitch/deliver") { step(it, 3) }
    onStub("hitch/cancel") { r ->
        val t = userTrip(r.int("userOrderId"))
        val d = t.driverTrip ?: throw Fail("该行程还没有车主")
        if (t.state != 3) throw Fail("订单状态已改变")
        t.state = 2
        notify(t, "RIDE_DRIVER_CANCLE", t.userId)
        t.driverTrip = null
        settle(d)
        userOut(t)
    }
}
