/*
 * Keeps one line-based TCP connection open while started. startService runs a single daemon reader
 * thread that connects, reads lines until the stream ends or fails, then waits RETRY_DELAY (3 s)
 * and reconnects. stopService clears the flag, closes the socket and interrupts that thread.
 * Outgoing lines go through a one-thread executor, so writes never run on the caller's thread and
 * never interleave. Socket and output are shared across these threads and are set and cleared
 * together.
 */
package cn.sinata.rxnetty

import android.os.Handler
import android.os.Looper
import android.util.Log
import cn.sinata.xldutils.utils.Const
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 长连接客户端: one line of UTF-8 text per message, both ways. A "PING" line is answered with
 * "OK" here; every other line goes to the message listener on the main thread.
 */
class NettyClient private constructor() {
    private var host: String? = null
    private var port = 0
    @Volatile
    private var started = false
    @Volatile
    private var socket: Socket? = null
    @Volatile
    private var output: OutputStream? = null
    @Volatile
    private var thread: Thread? = null
    private var listener: ((String) -> Unit)? = null
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "NettyClient-write").apply { isDaemon = true }
    }

    fun init(host: String, port: Int) {
        this.host = host
        this.port = port
    }

    fun setOnMessageListener(listener: (String) -> Unit) {
        this.listener = listener
    }

    @Synchronized
    fun startService() {
        if (host == null) {
            Log.w(TAG, "startService before init")
            return
        }
        started = true
        val t = thread
        if (t != null && t.isAlive) {
            // a waiting loop retries at once
            if (!isConnected()) t.interrupt()
            return
        }
        val reader = Thread({ readLoop() }, "NettyClient-read")
        reader.isDaemon = true
        // Stored before start so that the new thread's first active() check finds itself as the
        // current reader.
        thread = reader
        reader.start()
    }

    @Synchronized
    fun stopService() {
        // Clearing started and then thread makes active() false in the old reader, even if
        // startService runs again at once. Closing the socket breaks its blocking read, and the
        // interrupt ends its retry sleep.
        started = false
        closeSocket()
        thread?.interrupt()
        thread = null
    }

    fun checkNettyState() {
        if (!isConnected()) startService()
    }

    fun sendMessage(json: String) {
        // Queued. If no connection exists when the task runs, the line is dropped and not retried.
        writer.execute { write(json) }
    }

    /** "host:port" from -Dsyvalia.socket, read at each connect; otherwise the address given to init. */
    private fun address(): InetSocketAddress {
        val set = System.getProperty("syvalia.socket") ?: return InetSocketAddress(host, port)
        // Split at the last colon, so "a:b:81" gives host "a:b" and port 81.
        return InetSocketAddress(set.substringBeforeLast(":"), set.substringAfterLast(":").toInt())
    }

    private fun isConnected(): Boolean = socket?.isConnected == true && output != null

    private fun write(line: String) {
        val out = output ?: return
        try {
            synchronized(out) {
                out.write((line + "\n").toByteArray(Charsets.UTF_8))
                out.flush()
            }
        } catch (e: IOException) {
            // Closing here makes the reader's blocked readLine fail, so the loop reconnects.
            closeSocket()
        }
    }

    /** Only the newest read thread keeps going after a stop and a new start. */
    private fun active(): Boolean = started && thread === Thread.currentThread()

    private fun readLoop() {
        while (active()) {
            val s = Socket()
            try {
                s.connect(address(), CONNECT_TIMEOUT)
                s.tcpNoDelay = true
                // Published before the active() check so that a stopService running now can close
                // this socket.
                socket = s
                output = s.getOutputStream()
                if (!active()) break
                val reader = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
                while (true) {
                    // Strips a trailing carriage return so that CRLF-terminated lines compare
                    // equal. A null line means the server closed the stream.
                    val line = reader.readLine()?.trimEnd('\r') ?: break
                    if (line.isEmpty()) continue
                    if (line == Const.Method.PING_RECEIVE) {
                        // The reply goes through the write executor so the reader never blocks on
                        // output.
                        writer.execute { write(Const.Method.PING_SEND) }
                    } else {
                        Handler(Looper.getMainLooper()).post { listener?.invoke(line) }
                    }
                }
            } catch (e: IOException) {
                Log.d(TAG, "connection to ${address()}: ${e.message}")
            } finally {
                // Cleared only while the fields still belong to this socket, so fields set by a
                // newer connection are not wiped.
                if (socket === s) {
                    socket = null
                    output = null
                }
                try {
                    s.close()
                } catch (e: IOException) {
                }
            }
            if (!active()) break
            try {
                // An interrupt from startService or stopService cuts this sleep short, and the
                // loop condition is checked again.
                Thread.sleep(RETRY_DELAY)
            } catch (e: InterruptedException) {
            }
        }
    }

    private fun closeSocket() {
        val s = socket
        socket = null
        output = null
        try {
            s?.close()
        } catch (e: IOException) {
        }
    }

    companion object {
        private const val TAG = "NettyClient"
        private const val CONNECT_TIMEOUT = 10000
        private const val RETRY_DELAY = 3000L
        private val instance = NettyClient()

        @JvmStatic
        fun getInstance(): NettyClient = instance
    }
}
