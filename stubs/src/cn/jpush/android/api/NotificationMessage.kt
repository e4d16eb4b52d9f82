// Stand-in for JPush (cn.jpush.android.api.NotificationMessage): the notification handed to JPushMessageReceiver.
package cn.jpush.android.api

class NotificationMessage {
    var notificationExtras: String? = null

    override fun toString(): String = "NotificationMessage{notificationExtras=$notificationExtras}"
}
