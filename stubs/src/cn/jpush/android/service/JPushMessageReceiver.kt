// Stand-in for JPush (cn.jpush.android.service.JPushMessageReceiver): turns RECEIVE_MESSAGE broadcasts into notification callbacks.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val message = NotificationMessage()
        message.notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA)
        // Only notification opening and arrival are dispatched. JPush's own receiver also reports
        // custom messages, registration and alias results.
        when (intent.getStringExtra(JPushInterface.EXTRA_EVENT)) {
            JPushInterface.ACTION_NOTIFICATION_OPENED -> onNotifyMessageOpened(context, message)
            JPushInterface.ACTION_NOTIFICATION_RECEIVED -> onNotifyMessageArrived(context, message)
        }
    }

    open fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {}

    open fun onNotifyMessageArrived(context: Context?, message: NotificationMessage) {}
}
