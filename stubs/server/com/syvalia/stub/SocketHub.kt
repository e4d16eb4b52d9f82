// Stand-in for the server's push socket: line-based JSON over TCP, PING/OK heartbeat, location reports in,
// order events out to the connection of the user concerned.
package com.syvalia.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class SocketHub(private val store: Store) {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val conns = CopyOnWriteArrayList<Conn>()
    private val pending = HashMap<Int, MutableList<String>>()
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stub-ping").apply { isDaemon = true } }
    val port: Int get() = server.localPort

    inner class Conn(val sock: Socket) {
        private val out = OutputStreamWriter(sock.getOutputStream(), Charsets.UTF_8)
        @Volatile var userId = 0
        @Volatile var missed = 0
        @Volatile var oks = 0

        @Synchronized
        fun send(line: String) {
            try {
                out.write(line + "\n")
                out.flush()
            } catch (e: Exception) {
                close()
            }
        }

        fun close() {
            conns.remove(this)
            try {
                sock.close()
            } catch (e: Exception) {
            }
        }

        fun read() {
            try {
                val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
                while (true) {
                    val line = reader.readLine() ?: break
                    received(this, line.trim())
                }
            } catch (e: Exception) {
            }
            close()
        }
    }

    fun start() {
        thread("stub-socket") {
            while (!server.isClosed) {
                val sock = try {
                    server.accept()
                } catch (e: Exception) {
                    break
                }
                val c = Conn(sock)
                conns.add(c)
                thread("stub-socket-conn") { c.read() }
            }
        }
        val every = (System.getProperty("stub.ping.seconds") ?: "5").toLong()
        timer.scheduleAtFixedRate({ ping() }, every, every, TimeUnit.SECONDS)
    }

    /** The heartbeat: PING to every connection; one that missed three in a row is closed. */
    fun ping() {
        for (c in conns) {
            if (c.missed >= 3) c.close() else {
                c.missed++
                c.send("PING")
            }
        }
    }

    /** Whether the user has a connection (known by its location reports). */
    fun online(userId: Int) = conns.any { it.userId == userId }

    /** How many heartbeats the user's connections answered with OK. */
    fun oks(userId: Int) = conns.filter { it.userId == userId }.sumOf { it.oks }

    /** Cuts the user's connections, as a network loss would. */
    fun drop(userId: Int) = conns.filter { it.userId == userId }.forEach { it.close() }

    fun stop() {
        timer.shutdownNow()
        server.close()
        conns.forEach { it.close() }
    }

    private fun received(c: Conn, line: String) {
        if (line.isEmpty()) return
        c.missed = 0
        if (line == "OK") {
            c.oks++
            return
        }
        val msg = try {
            JsonParser.parseString(line).asJsonObject
        } catch (e: Exception) {
            return
        }
        val method = msg.get("method")?.asString ?: return
        val con = msg.get("con")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        if (method == "LOCATION_USER") {
            val id = con.get("id")?.asString?.toDoubleOrNull()?.toInt() ?: return
            val lat = con.get("lat")?.asString?.toDoubleOrNull()
            val lon = con.get("lon")?.asString?.toDoubleOrNull()
            if (lat != null && lon != null) store.positions[id] = Pos(lat, lon, System.currentTimeMillis())
            val queued = synchronized(pending) {
                c.userId = id
                pending.remove(id)
            }
            queued?.forEach { c.send(it) }
        }
    }

    /** Sends one event to the user's connection, or keeps it until that user reports its location. */
    fun push(userId: Int, method: String, con: Map<String, Any?>) {
        val line = StubServer.gson.toJson(linkedMapOf("code" to "0", "msg" to "SUCCESS", "method" to method, "con" to con))
        val targets = synchronized(pending) {
            conns.filter { it.userId == userId }.also {
                if (it.isEmpty()) pending.getOrPut(userId) { mutableListOf() }.add(line)
            }
        }
        targets.forEach { it.send(line) }
    }

    private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply {
        isDaemon = true
        start()
    }
}

/** Pushes an order event to a user over the socket (kept until the user connects). */
fun push(userId: Int, method: String, con: Map<String, Any?>) {
    StubServer.socket?.push(userId, method, con)
}
