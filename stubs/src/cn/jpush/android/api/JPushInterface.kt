// Stand-in for JPush (cn.jpush.android.api.JPushInterface): keeps the alias; delivers notification events to the app's receiver.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent

object JPushInterface {
    /** The action the app's JPushMessageReceiver declares in its manifest intent-filter. */
    const val ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE"
    /** Which event a RECEIVE_MESSAGE broadcast carries: one of the two below. */
    const val EXTRA_EVENT = "cn.jpush.android.EVENT"
    const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
    const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
    /** The notification's extras JSON. */
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"

    /** The alias currently set, null when none. */
    @Volatile
    var alias: String? = null
        private set

    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String) {
        this.alias = alias
    }

    @JvmStatic
    fun deleteAlias(context: Context, sequence: Int) {
        alias = null
    }

    /** The user tapped a notification carrying [extras]: sends it to the app's receiver. */
    @JvmStatic
    fun openNotification(context: Context, extras: String?) = send(context, ACTION_NOTIFICATION_OPENED, extras)

    /** A notification carrying [extras] arrived: sends it to the app's receiver. */
    @JvmStatic
    fun arriveNotification(context: Context, extras: String?) = send(context, ACTION_NOTIFICATION_RECEIVED, extras)

    private fun send(context: Context, event: String, extras: String?) {
        context.sendBroadcast(Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName)
                .putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_EXTRA, extras))
    }
}
