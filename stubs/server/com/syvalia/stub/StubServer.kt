// Stand-in for the app's server: the REST API under /api/, a few /stub/ paths for the other parties
// (places for the map stand-in, OBS uploads, drivers and the ticket seller) and the push socket.
package com.syvalia.stub

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Fail(msg: String, val code: Int = 1) : Exception(msg)

class Ok(val data: Any?, val msg: String = "成功")

class Html(val body: String)

class Req(val method: String, val path: String, val form: Map<String, String>, val body: ByteArray, val type: String) {
    fun has(k: String) = !form[k].isNullOrEmpty()
    fun str(k: String) = form[k] ?: ""
    fun int(k: String, def: Int = 0) = form[k]?.toDoubleOrNull()?.toInt() ?: def
    fun intOrNull(k: String) = form[k]?.toDoubleOrNull()?.toInt()
    fun dbl(k: String, def: Double = 0.0) = form[k]?.toDoubleOrNull() ?: def
    fun dblOrNull(k: String) = form[k]?.toDoubleOrNull()
    fun need(k: String, what: String) = form[k]?.takeIf { it.isNotBlank() } ?: throw Fail("请输入$what")
}

object StubServer {
    val gson = GsonBuilder().disableHtmlEscaping().create()!!
    val store by lazy { Store.load() }
    internal val api = HashMap<String, (Req) -> Any?>()
    internal val stub = HashMap<String, (Req) -> Any?>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var hub: SocketHub? = null

    val port: Int get() = http?.address?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"
    val socketPort: Int get() = hub?.port ?: 0
    internal val socket: SocketHub? get() = hub

    @Synchronized
    fun start(port: Int = 0): Int {
        http?.let { return it.address.port }
        if (api.isEmpty()) registerAll()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 50)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-http").apply { isDaemon = true } }
        s.executor = p
        s.createContext("/") { handle(it) }
        s.start()
        hub = SocketHub(store).also { it.start() }
        http = s
        pool = p
        return s.address.port
    }

    @Synchronized
    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        hub?.stop()
        http = null
        pool = null
        hub = null
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val p = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        println("http://127.0.0.1:$p/api/")
        println("socket 127.0.0.1:$socketPort")
        Thread.currentThread().join()
    }

    private fun registerAll() {
        accountRoutes()
        placeRoutes()
        homeRoutes()
        walletRoutes()
        customRoutes()
        lineRoutes()
        ticketRoutes()
        taxiRoutes()
        hitchRoutes()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            val body = ex.requestBody.readBytes()
            val form = HashMap<String, String>()
            parseForm(ex.requestURI.rawQuery, form)
            val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
            if (type.startsWith("application/x-www-form-urlencoded")) parseForm(String(body, Charsets.UTF_8), form)
            val req = Req(ex.requestMethod, path, form, body, type)
            when {
                path.startsWith("/api/") -> answer(ex, api[path.removePrefix("/api/")], req)
                path.startsWith("/stub/") -> {
                    val key = path.removePrefix("/stub/")
                    val h = stub[key] ?: stub.entries.firstOrNull { it.key.endsWith("/") && key.startsWith(it.key) }?.value
                    answer(ex, h, req)
                }
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            send(ex, 500, "text/plain", (e.message ?: "error").toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun answer(ex: HttpExchange, h: ((Req) -> Any?)?, req: Req) {
        if (h == null) {
            send(ex, 404, "application/json;charset=utf-8", json(1, "接口不存在", null))
            return
        }
        val out = try {
            synchronized(store) { h(req) }
        } catch (f: Fail) {
            send(ex, 200, "application/json;charset=utf-8", json(f.code, f.message ?: "", null))
            return
        }
        when (out) {
            is Html -> send(ex, 200, "text/html;charset=utf-8", out.body.toByteArray())
            is Blob -> send(ex, out.status, out.type, out.bytes)
            is Ok -> send(ex, 200, "application/json;charset=utf-8", json(0, out.msg, out.data))
            else -> send(ex, 200, "application/json;charset=utf-8", json(0, "成功", out))
        }
    }

    private fun json(code: Int, msg: String, data: Any?): ByteArray {
        val m = LinkedHashMap<String, Any?>()
        m["code"] = code
        m["msg"] = msg
        if (data != null) m["data"] = data
        return gson.toJson(m).toByteArray()
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun parseForm(s: String?, into: MutableMap<String, String>) {
        if (s.isNullOrEmpty()) return
        for (pair in s.split('&')) {
            if (pair.isEmpty()) continue
            val i = pair.indexOf('=')
            val k = URLDecoder.decode(if (i < 0) pair else pair.substring(0, i), "UTF-8")
            into[k] = if (i < 0) "" else URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        }
    }
}

class Blob(val type: String, val bytes: ByteArray, val status: Int = 200)

internal fun on(path: String, h: (Req) -> Any?) {
    StubServer.api[path] = h
}

internal fun onStub(path: String, h: (Req) -> Any?) {
    StubServer.stub[path] = h
}

fun main(args: Array<String>) = StubServer.main(args)
