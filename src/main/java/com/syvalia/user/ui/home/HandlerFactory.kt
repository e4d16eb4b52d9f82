/*
 * Creates the activity's main-thread Handler that drives repeated bus position polling. Sending
 * message 10 once starts a loop that requests the position again after each delay.
 */
package com.syvalia.user.ui.home

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message

internal class HandlerFactory(private val activity: ConfirmLineActivity) : () -> Handler {
    @SuppressLint("HandlerLeak")
    override fun invoke(): Handler {
        return object : Handler() {
            // Message 10 polls the bus position every 10 seconds until the activity is destroyed
            override fun handleMessage(msg: Message?) {
                // All other message codes are ignored.
                if (msg?.what == 10) {
                    activity.getBusPosition()
                    // The position is requested before this check, so a single request can still
                    // go out after destruction, but no further message is queued.
                    if (!activity.isDestroy()) {
                        sendEmptyMessageDelayed(10, 10000)
                    }
                }
            }
        }
    }
}
