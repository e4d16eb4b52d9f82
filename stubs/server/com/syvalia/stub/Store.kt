// Stand-in for the server's database: seed data from stubs/server/seed.json plus everything the app sends.
package com.syvalia.stub

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

class City(
    val id: Int = 0, val name: String = "", val citycode: String = "", val adcode: String = "",
    val lat: Double = 0.0, val lon: Double = 0.0, val addTime: String = "", val companyId: Int = 0,
    val cxModule: Int = 2, val ssModule: Int = 2, val texModule: Int = 2, val dzModule: Int = 2,
    val wycModule: Int = 2, val sfcModule: Int = 2, val sort: String = "1,2,3,4,5,6",
    val isGenerationCalling: Int = 1, val isAuthentication: Int = 1, val servicePhone: String = "",
    val banner: Banner = Banner(), val netCarUrl: String = "", val netCarImgs: List<Img> = listOf()
)

class Banner(val id: Int = 0, val img: String = "", val context: String = "", val type: Int = 0)

class Img(val img: String = "", val url: String = "")

class News(
    val id: Int = 0, val cityId: Int = 0, val title: String = "", val context: String = "", val img: String = "",
    val addTime: String = "", val isDing: Int = 0, val sort: Int = 0, val state: Int = 1
)

class Manager(val name: String = "", val servicePhone: String = "")

class Version(val type: Int = 1, val versions: String = "", val content: String = "", val file: String = "")

class H5(val type: Int = 0, val title: String = "", val content: String = "")

class SeedUser(
    val phone: String = "", val nickName: String = "", val sex: String = "", val realName: String = "", val inviteCode: String = "",
    val inviteCodeRide: String = "", val balance: Double = 0.0, val driver: SeedDriver? = null
)

class Place(
    val name: String = "", val address: String = "", val district: String = "", val adcode: String = "",
    val citycode: String = "", val city: String = "", val province: String = "", val lat: Double = 0.0,
    val lon: Double = 0.0, val typeCode: String = ""
)

class Seed(
    val cities: List<City> = listOf(),
    val places: List<Place> = listOf(),
    val servicePhone: String = "",
    val phones: List<Manager> = listOf(),
    val versions: List<Version> = listOf(),
    val h5: List<H5> = listOf(),
    val news: List<News> = listOf(),
    val users: List<SeedUser> = listOf(),
    val coupons: List<CouponKind> = listOf(),
    val inviteRate: Double = 0.0,
    val sites: List<Site> = listOf(),
    val cars: List<Car> = listOf(),
    val lines: List<Line> = listOf(),
    val refund: List<RefundRule> = listOf(),
    val payMinutes: Int = 15,
    val taxis: List<TaxiDriver> = listOf(),
    val taxiCancelFee: Double = 0.0,
    val brands: List<Brand> = listOf(),
    val hitchPricePerKm: Double = 0.0,
    val hitchMinPrice: Double = 0.0,
    val hitchCancelFee: Double = 0.0,
    val acceptMinutes: Int = 10
)

class User(val id: Int, var phone: String, val addTime: String) {
    var nickName = "用户" + phone.takeLast(4)
    var headImg = ""
    var sex = ""
    var balance = 0.0
    var realName = ""
    var identity = ""
    var inviterId = 0
    var firstLogin = true
    var cityId = 0
    var lastTime = addTime
    var authenticated = 0
    var inviteCode = ""
    var inviteCodeRide = ""
    var invitedTime = ""
    var inviterRideId = 0
    var invitedRideTime = ""
    var isPromotion = 0
    var applyState = 0
    var isPromotionRide = 0
    var applyStateRide = 0
    var inviteMoney = 0.0
    var inviteMoneyRide = 0.0
    var cardNumber = ""
    var openingBank = ""
    var nameBank = ""
    var shareCouponDay = ""
    var faceAuth = 0
}

/** type 3 taxi driver, 1/2 hitch ride (from a passenger / from a driver). */
class Complaint(val id: Int, val userId: Int, val driverId: Int, val orderId: Int, val type: Int, val content: String, val reMark: String) {
    val addTime = timeText()
}

class Sms(val code: String, val type: Int, val time: Long)

class Pos(val lat: Double, val lon: Double, val time: Long)

class Store(val seed: Seed) {
    private var nextId = 1
    private val random = Random()
    val users = LinkedHashMap<Int, User>()
    val sms = HashMap<String, Sms>()
    val positions = ConcurrentHashMap<Int, Pos>()
    val files = ConcurrentHashMap<String, Blob>()
    val coupons = ArrayList<UserCoupon>()
    val records = ArrayList<WalletRecord>()
    val messages = ArrayList<Message>()
    val recharges = HashMap<Int, Recharge>()
    val customShifts = LinkedHashMap<Int, CustomShift>()
    val plans by lazy { makePlans() }
    val runs = HashMap<Int, Run>()
    val runKeys = HashMap<String, Run>()
    val tickets = LinkedHashMap<Int, Ticket>()
    val envelopes = HashMap<Int, Envelope>()
    val taxiTrips = LinkedHashMap<Int, TaxiTrip>()
    val complaints = ArrayList<Complaint>()
    val hitchDrivers = LinkedHashMap<Int, HitchDriver>()
    val userTrips = LinkedHashMap<Int, UserTrip>()
    val driverTrips = LinkedHashMap<Int, DriverTrip>()

    init {
        for (u in seed.users) {
            val user = User(newId(), u.phone, timeText())
            if (u.nickName.isNotEmpty()) user.nickName = u.nickName
            user.inviteCode = u.inviteCode
            user.inviteCodeRide = u.inviteCodeRide
            if (u.inviteCode.isNotEmpty()) user.isPromotion = 2
            if (u.inviteCodeRide.isNotEmpty()) user.isPromotionRide = 2
            user.balance = u.balance
            user.sex = u.sex
            user.realName = u.realName
            user.firstLogin = false
            u.driver?.let { makeDriver(user, it) }
            users[user.id] = user
        }
    }

    fun newId() = nextId++

    fun newUser(phone: String) = User(newId(), phone, timeText()).also {
        users[it.id] = it
        grantCoupons(it, "register")
    }

    fun newInviteCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) {
            val code = (1..6).map { chars[random.nextInt(chars.length)] }.joinToString("")
            if (users.values.none { it.inviteCode == code || it.inviteCodeRide == code }) return code
        }
    }

    /** A seed path starting with "/" is served by this stand-in itself. */
    fun url(path: String) = if (path.startsWith("/")) "http://127.0.0.1:${StubServer.port}$path" else path

    fun lastSmsCode(phone: String): String? = synchronized(this) { sms[phone]?.code }

    fun lastPosition(userId: Int): Pos? = positions[userId]

    fun newSmsCode(phone: String, type: Int): String {
        val code = String.format("%06d", random.nextInt(1000000))
        sms[phone] = Sms(code, type, System.currentTimeMillis())
        return code
    }

    fun checkSms(phone: String, type: Int, code: String) {
        val s = sms[phone]
        if (s == null || s.type != type || s.code != code) throw Fail("验证码错误")
    }

    fun user(id: Int) = users[id] ?: throw Fail("用户不存在")

    fun userByPhone(phone: String) = users.values.firstOrNull { it.phone == phone }

    fun city(id: Int) = seed.cities.firstOrNull { it.id == id }

    fun cityByCode(code: String) = seed.cities.firstOrNull { code.isNotEmpty() && (it.citycode == code || it.adcode == code) }

    companion object {
        fun load(): Store {
            val f = File(System.getProperty("stub.seed") ?: "stubs/server/seed.json")
            return Store(StubServer.gson.fromJson(f.readText(), Seed::class.java))
        }
    }
}

private val timeFormat = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }

fun timeText(ms: Long = System.currentTimeMillis()): String = timeFormat.get().format(Date(ms))

fun parseTime(s: String): Long? = try {
    timeFormat.get().parse(s)?.time
} catch (e: Exception) {
    null
}

fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
    return 2 * r * Math.asin(Math.sqrt(a))
}

fun <T> List<T>.page(req: Req): List<T> {
    val size = req.int("size", 20).coerceAtLeast(1)
    val from = ((req.int("current", 1).coerceAtLeast(1)) - 1) * size
    return if (from >= this.size) listOf() else subList(from, minOf(this.size, from + size))
}
