package com.syvalia.user.tickets

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.syvalia.stub.Run
import com.syvalia.stub.StubServer
import com.syvalia.stub.fare
import com.syvalia.stub.left
import com.syvalia.stub.run
import com.syvalia.stub.stopSite
import com.syvalia.stub.timeText
import com.syvalia.user.TestEnv
import com.syvalia.user.network.HttpManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Shared steps of the ticket tests: users of their own, orders placed through the stand-in's create paths.

internal val store get() = StubServer.store

/** A new user with a phone no other user has (1398nnnnnnn). */
internal fun newPhone(): String = synchronized(store) {
    generateSequence(1) { it + 1 }.map { "1398%07d".format(it) }.first { store.userByPhone(it) == null }.also { store.newUser(it) }
}

internal fun setBalance(phone: String, yuan: Double) = synchronized(store) { store.userByPhone(phone)!!.balance = yuan }

internal fun balance(phone: String) = synchronized(store) { store.userByPhone(phone)!!.balance }

internal fun ticket(id: Int) = synchronized(store) { store.tickets[id]!! }

internal fun round2(d: Double) = Math.round(d * 100) / 100.0

/** The first run of a line, [days] from today, with [seats] seats left. */
internal fun runOf(lineId: Int, days: Int = 2, seats: Int = 2): Run = synchronized(store) {
    store.plans.filter { it.line.id == lineId }.map { store.run(it, timeText(System.currentTimeMillis() + days * 86400000L).take(10)) }
        .first { store.left(it) >= seats }
}

private fun idCard(n: Int): String {
    val body = "51050219900101%03d".format(n)
    val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return body + "10X98765432"[(0 until 17).sumOf { (body[it] - '0') * w[it] } % 11]
}

/**
 * Books [num] tickets of [run] from stop [b] to stop [e] through HttpManager's create call of the line's type (as the
 * line-ticket screens do); [walk] adds a walk to and from the stops. Real-time lines board at their second stop.
 */
internal fun place(phone: String, run: Run = runOf(1), num: Int = 2, b: Int = run.line.type % 2, e: Int = b + 3, walk: Boolean = false): Int {
    val l = run.line
    val (bs, es, money) = synchronized(store) { Triple(store.stopSite(l, b), store.stopSite(l, e), store.fare(l, b, e)) }
    val riders = (1..num).joinToString(",", "[", "]") { """{"name":"乘客$it","identity":"${idCard(it)}","address":"江阳区${it}号","sex":"男"}""" }
    val (sName, sLat, sLon) = if (walk) Triple("佳乐世纪城", bs.lat + 0.003, bs.lon + 0.002) else Triple(null, 0.0, 0.0)
    val (eName, eLat, eLon) = if (walk) Triple("万达广场", es.lat - 0.002, es.lon + 0.003) else Triple(null, 0.0, 0.0)
    val jl = if (walk) 380L else 0L
    val js = if (walk) 410L else 0L
    val userId = store.userByPhone(phone)!!.id
    val at = timeText(run.at(b)).substring(11, 16)
    val isTu = if (b > 0) 1 else 2
    val order = if (l.type == 2) HttpManager.createCityCountryOrder(run.id, bs.id, es.id, 105.44189, 28.87096, run.date, riders, at,
        run.at(b).toString(), money, num, 2, l.stopTime, userId, null, "泸州市", at, isTu, sName, sLon, sLat, eName, eLon, eLat, jl, js)
    else HttpManager.createRealOrder(run.id, bs.id, es.id, run.date, riders, at, timeText(run.depart).take(16), money, num, 2, l.stopTime,
        userId, null, "泸州市", at, isTu, sName, sLon, sLat, 28.87096, 105.44189, eName, eLon, eLat, jl, js)
    val answer = order.blockingFirst()
    check(answer.code == 0) { answer.msg ?: "create failed" }
    return answer.data!!.orderId
}

/** The ticket seller's side: a /stub/ticket/ path (accept, check, cancel) of the stand-in. */
internal fun seller(action: String, orderId: Int, num: Int = 1) {
    val c = java.net.URL("http://127.0.0.1:${StubServer.port}/stub/ticket/$action?orderId=$orderId&num=$num").openConnection() as java.net.HttpURLConnection
    c.requestMethod = "POST"
    check(c.inputStream.use { String(it.readBytes()) }.contains("\"code\":0"))
}

/** Pays an order from the user's balance through the stand-in and, for a real-time one, has the seller accept it. */
internal fun paid(phone: String, orderId: Int): Int {
    setBalance(phone, 200.0)
    check(HttpManager.balancePay(orderId, null).blockingFirst().code == 0)
    if (ticket(orderId).type == 1) seller("accept", orderId)
    return orderId
}

/** A screen of an order started with the extras its callers pass (id, realTime), once [ready] holds. */
internal fun <T : Activity> open(type: Class<T>, phone: String, id: Int, real: Boolean, ready: (T) -> Boolean): T {
    TestEnv.loginAs(phone)
    val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("id", id).putExtra("realTime", real)
    return Robolectric.buildActivity(type, intent).setup().get().also { a -> TestEnv.waitFor(type.simpleName) { ready(a) } }
}

internal fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

internal fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

internal fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

internal fun View.tap(id: Int) = findViewById<View>(id).performClick()

internal fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

internal fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

/** Hands [child]'s result back to the [from] that started it for a result. */
internal fun deliver(from: Activity, child: Activity) = shadowOf(from).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)

/** Lays a list out on a phone-sized screen, as drawing it would. */
internal fun RecyclerView.laidOut() = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

/** Taps row [i] of a list the way a finger does: on the row's own view. */
internal fun RecyclerView.tapRow(i: Int) {
    TestEnv.waitFor("row $i") { laidOut().findViewHolderForAdapterPosition(i) != null }
    findViewHolderForAdapterPosition(i)!!.itemView.performClick()
}
