// Stand-in for the server's custom-bus (定制出行) paths.
package com.syvalia.stub

import java.text.SimpleDateFormat

class CustomShift(
    val id: Int, val userId: Int, val cityId: Int, val area: String, val start: String, val end: String, val number: Int,
    val startTime: String, val endTime: String, val name: String, val phone: String
) {
    val addTime = timeText()
}

private fun minuteTime(s: String) = try {
    SimpleDateFormat("yyyy-MM-dd HH:mm").apply { isLenient = false }.parse(s)?.time
} catch (e: Exception) {
    null
}

internal fun customRoutes() {
    val s = StubServer.store
    val shifts = s.customShifts
    fun out(c: CustomShift) = mapOf(
        "id" to c.id, "addTime" to c.addTime, "start" to c.start, "end" to c.end, "number" to c.number,
        "startTime" to c.startTime, "endTime" to c.endTime, "name" to c.name, "phone" to c.phone,
        "qgPhone" to (s.city(c.cityId)?.servicePhone ?: s.seed.servicePhone)
    )
    on("customization/creadShift") { r ->
        val u = s.user(r.int("userId"))
        val city = s.city(r.int("cityId")) ?: throw Fail("请选择城市")
        if (city.dzModule != 2) throw Fail("该城市暂未开通定制出行")
        val start = r.need("start", "出发地")
        val end = r.need("end", "目的地")
        val number = r.int("number")
        if (number <= 0) throw Fail("请选择乘车人数")
        val name = r.need("name", "联系人姓名")
        val phone = r.str("phone")
        if (!Regex("1\\d{10}").matches(phone)) throw Fail("请输入正确的联系电话")
        val startAt = minuteTime(r.str("startTime")) ?: throw Fail("请选择出发时间")
        if (startAt < System.currentTimeMillis()) throw Fail("出发时间已过，请重新选择")
        val endTime = r.str("endTime")
        if (endTime.isNotEmpty() && (minuteTime(endTime) ?: 0L) <= startAt) throw Fail("返回时间需晚于出发时间")
        val c = CustomShift(s.newId(), u.id, city.id, r.str("area"), start, end, number, r.str("startTime"), endTime, name, phone)
        shifts[c.id] = c
        s.message(u.id, "定制需求已提交", "您的定制出行 ${c.start}→${c.end}（${c.startTime}）已提交，客服将尽快与您联系", c.id)
        Ok(mapOf("id" to c.id), "提交成功")
    }
    on("customization/shiftList") { r ->
        val id = r.int("userId")
        shifts.values.filter { it.userId == id }.reversed().page(r).map { out(it) }
    }
    on("customization/shiftDetail") { r -> out(shifts[r.int("shiftId")] ?: throw Fail("定制不存在")) }
}
