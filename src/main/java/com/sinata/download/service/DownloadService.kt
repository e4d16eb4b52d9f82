/*
 * A started service that downloads one file per start request on its own thread and saves it in
 * the app's files directory. It then opens the system package installer on that file. Results go
 * back to the main thread through a Handler, which shows the toasts, starts the installer and
 * stops the service for that start id.
 */
package com.sinata.download.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 下载更新: started with "url" (and "type"), downloads the file, then opens the installer for it.
 */
class DownloadService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra("url")
        // A request without a url stops at once; START_NOT_STICKY keeps the system from restarting
        // the service for it.
        if (url.isNullOrEmpty()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        toast("开始下载")
        Thread { download(url, startId) }.start()
        return START_NOT_STICKY
    }

    private fun download(url: String, startId: Int) {
        // Falls back to internal storage when external storage is unavailable.
        val dir = getExternalFilesDir(null) ?: filesDir
        var name = Uri.parse(url).lastPathSegment ?: ""
        // The last path segment is kept only when it ends in .apk: .../app-2.apk?t=1 saves as
        // app-2.apk, while .../get?id=3 saves as update.apk. Files with the same name overwrite
        // each other.
        if (!name.endsWith(".apk")) name = "update.apk"
        val file = File(dir, name)
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.instanceFollowRedirects = true
            // Any status other than 200 counts as failure and goes to the catch below, which
            // deletes the partial file.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")
            conn.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            handler.post {
                toast("下载完成")
                install(file)
                // stopSelf with this start id stops the service only if no later start has
                // arrived, so a newer download keeps running.
                stopSelf(startId)
            }
        } catch (e: Exception) {
            file.delete()
            handler.post {
                toast("下载失败")
                stopSelf(startId)
            }
        } finally {
            conn?.disconnect()
        }
    }

    private fun install(file: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            // NEW_TASK is needed to start an activity from a service context. Any failure to start
            // it becomes a toast.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        } catch (e: Exception) {
            toast("无法打开安装程序")
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
