package com.syvalia.user.ui.realtime

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message

// Refreshes the bus position every 10 seconds until the activity is destroyed
@SuppressLint("HandlerLeak")
class ConfirmRealLineHandler internal constructor(private val host: CreateHandler) : Handler() {
    override fun handleMessage(msg: Message?) {
        // Only what == 10 refreshes. getBusPosition runs before the isDestroy check, so one fetch
        // can still happen after destroy.
        if (msg?.what == 10) {
            host.activity.getBusPosition()
            if (!host.activity.isDestroy) {
                sendEmptyMessageDelayed(10, 10 * 1000)
            }
        }
    }
}
