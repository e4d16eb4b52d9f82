// Stand-in for the server's line network: stations, city-country (城乡) and real-time (实时) lines, their shifts,
// fares and where each shift's bus is at a given time.
package com.syvalia.stub

import java.text.SimpleDateFormat
import java.util.Date

class Site(val id: Int = 0, val cityId: Int = 0, val name: String = "", val lat: Double = 0.0, val lon: Double = 0.0)

class Stop(val siteId: Int = 0, val mins: Int = 0)

class Car(
    val id: Int = 0, val carNum: String = "", val carModel: String = "", val carType: String = "", val vehicleType: String = "",
    val driverName: String = "", val driverPhone: String = "", val seats: Int = 0
)

/** type 1 real-time, 2 city-country; shifts leave at `times`, or every `every` minutes all day. */
class Line(
    val id: Int = 0, val cityId: Int = 0, val type: Int = 2, val name: String = "", val code: String = "", val companyId: Int = 0,
    val stops: List<Stop> = listOf(), val times: List<String> = listOf(), val every: Int = 0, val cars: List<Int> = listOf(),
    val pricePerKm: Double = 0.0, val minPrice: Double = 0.0, val serviceMoney: Double = 0.0, val stopTime: Int = 0
)

/** A daily shift of a line (mbShiftId). */
class Plan(val id: Int, val line: Line, val time: String, val car: Car)

/** A plan on one date (shiftId). */
class Run(val id: Int, val plan: Plan, val date: String) {
    val line get() = plan.line
    val depart = minuteFormat().parse("$date ${plan.time}").time
    fun at(i: Int) = depart + line.stops[i].mins * 60000L
    val end get() = at(line.stops.lastIndex)

    /** Stops passed so far, as a fraction: 1.5 is half way from the second stop to the third. */
    fun progress(now: Long): Double {
        val t = (now - depart) / 60000.0
        val m = line.stops.map { it.mins }
        if (t <= 0) return 0.0
        if (t >= m.last()) return m.lastIndex.toDouble()
        val i = (0 until m.lastIndex).last { m[it] <= t }
        return i + (t - m[i]) / (m[i + 1] - m[i])
    }
}

fun minuteFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm")

fun minuteText(ms: Long): String = minuteFormat().format(Date(ms))

fun clockText(ms: Long): String = SimpleDateFormat("HH:mm").format(Date(ms))

fun round2(d: Double) = Math.round(d * 100) / 100.0

internal fun Store.makePlans() = seed.lines.flatMap { l ->
    val times = if (l.every > 0) (0 until 1440 step l.every).map { "%02d:%02d".format(it / 60, it % 60) } else l.times
    times.mapIndexed { i, t -> Plan(l.id * 100000 + i, l, t, seed.cars.first { it.id == l.cars[i % l.cars.size] }) }
}

fun Store.site(id: Int) = seed.sites.firstOrNull { it.id == id } ?: throw Fail("站点不存在")

fun Store.line(id: Int) = seed.lines.firstOrNull { it.id == id } ?: throw Fail("线路不存在")

fun Store.stopSite(l: Line, i: Int) = site(l.stops[i].siteId)

fun Line.indexOf(siteId: Int) = stops.indexOfFirst { it.siteId == siteId }

fun Store.run(plan: Plan, date: String): Run = runKeys.getOrPut("${plan.id}/$date") { Run(newId(), plan, date).also { runs[it.id] = it } }

fun Store.run(id: Int) = runs[id] ?: throw Fail("班次不存在")

/** A run id, or a plan id standing for today's run of that plan. */
fun Store.runOrPlan(id: Int) = runs[id] ?: plans.firstOrNull { it.id == id }?.let { run(it, timeText().take(10)) } ?: throw Fail("班次不存在")

/** Runs of a line whose bus is on the road at some point between from and to. */
fun Store.runsBetween(l: Line, from: Long, to: Long): List<Run> {
    val day = 86400000L
    return listOf(from - day, from, from + day).map { timeText(it).take(10) }.distinct().flatMap { date ->
        plans.filter { it.line === l }.mapNotNull { p ->
            val depart = minuteFormat().parse("$date ${p.time}").time
            if (depart <= to && depart + l.stops.last().mins * 60000L > from) run(p, date) else null
        }
    }.sortedBy { it.depart }
}

fun Store.pathKm(l: Line, i: Int, j: Int) = (i until j).sumOf {
    val a = stopSite(l, it)
    val b = stopSite(l, it + 1)
    distanceKm(a.lat, a.lon, b.lat, b.lon)
}

fun Store.fare(l: Line, i: Int, j: Int) = Math.max(l.minPrice, Math.round(pathKm(l, i, j) * l.pricePerKm * 2) / 2.0)

fun Store.sold(r: Run) = tickets.values.filter { it.run === r && it.state in 1..4 }.sumOf { it.num - it.tuiNum }

fun Store.left(r: Run) = Math.max(0, r.plan.car.seats - sold(r))

fun Store.carLatLon(r: Run, now: Long): Pair<Double, Double> {
    val p = r.progress(now)
    val i = p.toInt()
    val a = stopSite(r.line, i)
    if (i >= r.line.stops.lastIndex) return a.lat to a.lon
    val b = stopSite(r.line, i + 1)
    val f = p - i
    return (a.lat + (b.lat - a.lat) * f) to (a.lon + (b.lon - a.lon) * f)
}

/** Metres along the line from the bus to stop i (0 once passed). */
fun Store.metersTo(r: Run, now: Long, i: Int): Double {
    val p = r.progress(now)
    val k = p.toInt()
    if (p >= i) return 0.0
    val done = pathKm(r.line, 0, k) + (p - k) * pathKm(r.line, k, k + 1)
    return Math.round((pathKm(r.line, 0, i) - done) * 1000).toDouble()
}

internal fun Store.position(s: Site, from: Pair<Double, Double>?) = mapOf(
    "id" to s.id, "cityId" to s.cityId, "cityName" to (city(s.cityId)?.name ?: ""), "name" to s.name, "lat" to s.lat, "lon" to s.lon,
    "distance" to (from?.let { Math.round(distanceKm(it.first, it.second, s.lat, s.lon) * 1000).toDouble() } ?: 0.0)
)

internal fun Store.sitePoint(r: Run, i: Int, now: Long) = stopSite(r.line, i).let {
    mapOf(
        "id" to it.id, "siteName" to it.name, "lat" to it.lat, "lon" to it.lon, "sort" to i + 1, "stopTime" to r.line.stopTime,
        "isType" to (if (i == 0 || i == r.line.stops.lastIndex) 1 else 2), "distance" to metersTo(r, now, i),
        "estimatedTime" to clockText(r.at(i))
    )
}

/** One shift as the Shift entity, boarding at stop b and leaving at stop e. */
internal fun Store.shiftOut(r: Run, b: Int, e: Int, now: Long): Map<String, Any?> {
    val l = r.line
    val car = r.plan.car
    val bs = stopSite(l, b)
    val es = stopSite(l, e)
    return mapOf(
        "id" to r.id, "shiftId" to r.id, "mbShiftId" to r.plan.id, "lineId" to l.id, "cityId" to l.cityId, "companyId" to l.companyId,
        "carId" to car.id, "carNum" to car.carNum, "carModel" to car.carModel, "vehicleType" to car.vehicleType, "driverName" to car.driverName,
        "siteId" to bs.id, "siteName" to bs.name, "lat" to bs.lat, "lon" to bs.lon, "beLat" to bs.lat, "beLon" to bs.lon,
        "siteIdEnd" to es.id, "siteNameEnd" to es.name, "mdName" to es.name, "siteIdEndLat" to es.lat, "siteIdEndLon" to es.lon,
        "enLat" to es.lat, "enLon" to es.lon, "startName" to stopSite(l, 0).name, "endName" to stopSite(l, l.stops.lastIndex).name,
        "busTime" to r.date, "busStartTime" to minuteText(r.depart), "startTime" to r.plan.time, "tims" to r.plan.time,
        "yjdd" to clockText(r.at(b)), "yjddsjc" to r.at(b).toString(), "zdTime" to clockText(r.at(e)),
        "money" to fare(l, b, e), "remainingNum" to left(r), "yu" to left(r), "num" to car.seats, "stopTime" to l.stopTime,
        "duration" to Math.max(0L, (r.at(b) - now) / 60000), "distance" to metersTo(r, now, b), "sort" to b + 1,
        "state" to (if (r.at(b) - l.stopTime * 60000L > now && left(r) > 0) 1 else 2)
    )
}

internal fun lineRoutes() {
    val s = StubServer.store
    fun now() = System.currentTimeMillis()
    fun sitesOf(cityId: Int) = s.seed.sites.filter { st -> st.cityId == cityId && s.seed.lines.any { it.indexOf(st.id) >= 0 } }
    fun nearest(l: Line, lat: Double, lon: Double, range: IntRange) =
        range.minByOrNull { s.stopSite(l, it).let { st -> distanceKm(lat, lon, st.lat, st.lon) } }
    on("areasbus/urbanBus") { r ->
        val lat = r.dbl("lat")
        val lon = r.dbl("lon")
        val name = r.str("name")
        val list = sitesOf(r.int("cityId"))
            .filter { if (r.int("type", 1) == 2) name.isNotEmpty() && it.name.contains(name) else distanceKm(lat, lon, it.lat, it.lon) <= 5.0 }
            .sortedBy { distanceKm(lat, lon, it.lat, it.lon) }.map { s.position(it, lat to lon) }
        mapOf("list" to list, "num" to list.size, "phone" to (s.city(r.int("cityId"))?.servicePhone ?: s.seed.servicePhone))
    }
    on("areasbus/getPointByAddress") { r ->
        val name = r.need("name", "站点名称")
        val list = sitesOf(r.int("cityId")).filter { it.name.contains(name) }.map { s.position(it, null) }
        mapOf("list" to list, "num" to list.size, "phone" to (s.city(r.int("cityId"))?.servicePhone ?: s.seed.servicePhone))
    }
    on("areasbus/getHotSite") { r ->
        val cityId = r.int("cityId")
        val mine = s.tickets.values.filter { it.userId == r.int("userId") }.map { s.stopSite(it.run.line, it.e) }
            .filter { it.cityId == cityId }.groupingBy { it.id }.eachCount()
        val all = s.tickets.values.flatMap { listOf(it.run.line.stops[it.b].siteId, it.run.line.stops[it.e].siteId) }.groupingBy { it }.eachCount()
        val sites = sitesOf(cityId)
        mapOf(
            "cy" to sites.filter { (mine[it.id] ?: 0) > 0 }.sortedByDescending { mine[it.id] }.take(6).map { s.position(it, null) },
            "rm" to sites.sortedByDescending { st -> (all[st.id] ?: 0) * 100 + s.seed.lines.count { it.indexOf(st.id) >= 0 } }.take(6).map { s.position(it, null) }
        )
    }
    fun nextRun(l: Line, i: Int, now: Long): Map<String, Any> {
        val next = s.runsBetween(l, now, now + 2 * 86400000L).firstOrNull { it.at(i) > now }
        return mapOf(
            "xybTime" to (next?.let { if (it.date == timeText(now).take(10)) clockText(it.at(i)) else "明日" + clockText(it.at(i)) } ?: ""),
            "remainingNum" to (next?.let { s.left(it) } ?: 0)
        )
    }
    on("areasbus/clickSiteGetLine") { r ->
        val siteId = r.int("siteId")
        val now = now()
        s.seed.lines.filter { it.type == 2 && it.indexOf(siteId) in 0 until it.stops.lastIndex }.map { l ->
            val i = l.indexOf(siteId)
            lineOut(s, l, i, l.stops.lastIndex) + nextRun(l, i, now)
        }
    }
    on("areasbus/inputGetLine") { r ->
        val sLat = r.dbl("startLat")
        val sLon = r.dbl("startLon")
        s.seed.lines.filter { it.type == 2 && it.cityId == r.int("cityId") }.mapNotNull { l ->
            val e = nearest(l, r.dbl("endLat"), r.dbl("endLon"), 1..l.stops.lastIndex) ?: return@mapNotNull null
            val b = nearest(l, sLat, sLon, 0 until e) ?: return@mapNotNull null
            val bs = s.stopSite(l, b)
            lineOut(s, l, b, l.stops.lastIndex) + nextRun(l, b, now()) + ("dis" to Math.round(distanceKm(sLat, sLon, bs.lat, bs.lon) * 1000))
        }.sortedBy { it["dis"] as Long }
    }
    on("areasbus/getStartSiteList") { r ->
        val l = s.line(r.int("lineId"))
        val lat = r.dbl("startLat")
        val lon = r.dbl("startLon")
        val last = l.stops.lastIndex
        (0 until last).map { i ->
            val st = s.stopSite(l, i)
            mapOf(
                "siteId" to st.id, "lineId" to l.id, "startName" to st.name, "endName" to s.stopSite(l, last).name,
                "money" to s.fare(l, i, last), "istu" to (if (i > 0) 1 else 2), "dis" to Math.round(distanceKm(lat, lon, st.lat, st.lon) * 1000)
            )
        }.sortedBy { it["dis"] as Long }
    }
    on("areasbus/getShiftByLine") { r ->
        val cityId = r.int("cityId")
        val siteId = r.int("endSiteId")
        val lat = r.dbl("startLat")
        val lon = r.dbl("startLon")
        val date = r.str("time").take(10).ifEmpty { timeText().take(10) }
        val now = now()
        val list = s.seed.lines.filter { it.type == 2 && it.cityId == cityId && it.indexOf(siteId) >= 0 }.flatMap { l ->
            val i = l.indexOf(siteId)
            // boards at the stop nearest the start point up to the given station; with no start point, or when that
            // stop is the station itself, the station is the boarding stop and the ride goes to the end of the line
            val near = if (lat == 0.0 && lon == 0.0) i else nearest(l, lat, lon, 0..i) ?: i
            val (b, e) = if (near == i) i to l.stops.lastIndex else near to i
            if (b < 0 || b >= e) listOf() else s.plans.filter { it.line === l }.map { s.shiftOut(s.run(it, date), b, e, now) }
        }.sortedBy { (it["yjddsjc"] as String).toLong() }
        mapOf("xtTime" to now.toString(), "shift" to list)
    }
    on("areasbus/getSiteList") { r ->
        val run = s.runOrPlan(r.int("shiftId"))
        val l = run.line
        val b = l.indexOf(r.int("siteId")).coerceAtLeast(0)
        val e = l.indexOf(r.int("endSiteId")).let { if (it <= b) l.stops.lastIndex else it }
        fun pts(range: IntRange) = range.map { i ->
            s.stopSite(l, i).let { mapOf("siteName" to it.name, "lat" to it.lat, "lon" to it.lon, "isType" to if (i == b || i == e) 1 else 2) }
        }
        mapOf("qs" to pts(0..b), "siteList" to pts(b..e), "sz" to pts(e..l.stops.lastIndex))
    }
    on("realTimeLine/clickSiteGetLine") { r ->
        val siteId = r.int("siteId")
        val now = now()
        s.seed.lines.filter { it.type == 1 && it.indexOf(siteId) in 0 until it.stops.lastIndex }.flatMap { l ->
            val i = l.indexOf(siteId)
            s.runsBetween(l, now, now + 3600000L).filter { it.at(i) >= now }.map { run ->
                realLine(s, run) + mapOf("siteId" to siteId, "siteName" to s.stopSite(l, i).name, "distance" to s.metersTo(run, now, i))
            }
        }.sortedBy { it["distance"] as Double }
    }
    on("realTimeLine/searchLine") { r ->
        val l = s.line(r.int("lineId"))
        val now = now()
        s.runsBetween(l, now, now + 3600000L).map { run ->
            val (lat, lon) = s.carLatLon(run, now)
            realLine(s, run) + ("distance" to Math.round(distanceKm(r.dbl("lat"), r.dbl("lon"), lat, lon) * 1000).toDouble())
        }.sortedBy { it["distance"] as Double }
    }
    on("realTimeLine/recommendedLine") { r ->
        val now = now()
        val list = s.seed.lines.filter { it.type == 1 && it.cityId == r.int("cityId") }.flatMap { l ->
            val b = nearest(l, r.dbl("startLat"), r.dbl("startLon"), 0 until l.stops.lastIndex) ?: return@flatMap listOf()
            val e = nearest(l, r.dbl("endLat"), r.dbl("endLon"), b + 1..l.stops.lastIndex) ?: return@flatMap listOf()
            s.runsBetween(l, now, now + 3600000L).filter { it.at(b) >= now }.map { s.shiftOut(it, b, e, now) }
        }.sortedBy { (it["yjddsjc"] as String).toLong() }
        mapOf("xtTime" to now.toString(), "shift" to list)
    }
    on("realTimeLine/lineDetail") { r ->
        val run = s.run(r.int("shiftId"))
        val l = run.line
        val now = now()
        val i = l.indexOf(r.int("siteId"))
        val car = run.plan.car
        mapOf(
            "lineId" to l.id, "shiftId" to run.id, "carId" to car.id, "carModel" to car.carModel, "carNum" to car.carNum, "carType" to car.carType,
            "startName" to s.stopSite(l, 0).name, "endName" to s.stopSite(l, l.stops.lastIndex).name, "surplusCount" to s.left(run),
            "busStartTime" to minuteText(run.depart), "busTime" to minuteText(if (i >= 0) run.at(i) else run.depart),
            "siteName" to (if (i >= 0) s.stopSite(l, i).name else ""), "distance" to (if (i >= 0) s.metersTo(run, now, i) else 0.0),
            "lineSites" to l.stops.indices.map { s.sitePoint(run, it, now) }
        )
    }
    on("realTimeLine/buyableSite") { r ->
        val run = s.run(r.int("shiftId"))
        val now = now()
        (0 until run.line.stops.lastIndex).filter { run.at(it) - run.line.stopTime * 60000L > now }.map { s.sitePoint(run, it, now) }
    }
    on("realTimeLine/sitePrice") { r ->
        val l = s.line(r.int("lineId"))
        val b = l.indexOf(r.int("siteId"))
        val e = l.indexOf(r.int("endId"))
        if (b < 0 || e <= b) throw Fail("请选择正确的上下车站点")
        mapOf("price" to s.fare(l, b, e), "serviceMoney" to l.serviceMoney)
    }
    on("realTimeLine/lineConfirm") { r ->
        val run = s.run(r.int("shiftId"))
        val l = run.line
        val b = l.indexOf(r.int("siteId"))
        val e = l.indexOf(r.int("endId"))
        if (b < 0 || e <= b) throw Fail("请选择正确的上下车站点")
        fun walk(lat: Double?, lon: Double?, st: Site) = if (lat == null || lon == null || lat == 0.0 && lon == 0.0) 0L else Math.round(distanceKm(lat, lon, st.lat, st.lon) * 1000)
        mapOf(
            "startTime" to clockText(run.at(b)), "endTime" to clockText(run.at(e)), "stopTime" to l.stopTime, "isTu" to (if (b > 0) 1 else 2),
            "jlStart" to walk(r.dblOrNull("startLat"), r.dblOrNull("startLon"), s.stopSite(l, b)),
            "jsEnd" to walk(r.dblOrNull("endLat"), r.dblOrNull("endLon"), s.stopSite(l, e)), "price" to s.fare(l, b, e)
        )
    }
    on("realTime/getCarLocation") { r ->
        val l = s.line(r.int("lineId"))
        val now = now()
        val run = s.runsBetween(l, now, now + 3600000L).firstOrNull { it.plan.car.id == r.int("carId") } ?: throw Fail("暂无车辆位置")
        val (lat, lon) = s.carLatLon(run, now)
        val i = l.indexOf(r.int("siteId"))
        mapOf("lat" to lat, "lon" to lon, "distance" to (if (i >= 0) s.metersTo(run, now, i) else 0.0), "shiftId" to run.id)
    }
    on("usercomment/getDefaultInfo") { r ->
        val u = s.user(r.int("userId"))
        val self = s.tickets.values.reversed().flatMap { it.passengers }.firstOrNull { it.userId == u.id && it.isOneself == 1 }
        when {
            u.realName.isNotEmpty() -> mapOf(
                "userId" to u.id, "userName" to u.realName, "identity" to u.identity, "gender" to u.sex,
                "address" to (self?.takeIf { it.identity == u.identity }?.address ?: "")
            )
            self != null -> mapOf("userId" to u.id, "userName" to self.name, "identity" to self.identity, "gender" to self.sex, "address" to self.address)
            else -> Ok(null)
        }
    }
}

private fun lineOut(s: Store, l: Line, b: Int, e: Int): Map<String, Any?> {
    val bs = s.stopSite(l, b)
    val es = s.stopSite(l, e)
    return mapOf(
        "id" to l.id, "cityId" to l.cityId, "code" to l.code, "name" to l.name, "companyId" to l.companyId, "start" to bs.name, "end" to es.name,
        "startName" to bs.name, "siteName" to bs.name, "siteNameEnd" to es.name, "beginId" to bs.id, "endId" to es.id, "istu" to (if (b > 0) 1 else 2),
        "money" to s.fare(l, b, e), "distance" to round2(s.pathKm(l, b, e)), "duration" to l.stops[e].mins - l.stops[b].mins
    )
}

private fun realLine(s: Store, r: Run): Map<String, Any?> {
    val car = r.plan.car
    return mapOf(
        "carId" to car.id, "carModel" to car.carModel, "carNum" to car.carNum, "carType" to car.carType, "lineId" to r.line.id, "shiftId" to r.id,
        "start" to s.stopSite(r.line, 0).name, "end" to s.stopSite(r.line, r.line.stops.lastIndex).name
    )
}
