// Stand-in for JPush (cn.jpush.android.api.JPushInterface): keeps the alias; delivers notification events to the app's receiver;
// when another app's JPush wakes this app, starts the app's JCommonService and reports the wake to its WakedResultReceiver.
package cn.jpush.android.api

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import cn.jpush.android.service.JCommonService
import cn.jpush.android.service.WakedResultReceiver

object JPushInterface {
    /** The action the app's JPushMessageReceiver declares in its manifest intent-filter. */
    const val ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE"
    /** Which event a RECEIVE_MESSAGE broadcast carries: one of the two below. */
    const val EXTRA_EVENT = "cn.jpush.android.EVENT"
    const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
    const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
    /** The notification's extras JSON. */
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"
    /** The action the app's WakedResultReceiver declares in its manifest intent-filter. */
    const val ACTION_WAKED = "cn.jpush.android.intent.WakedReceiver"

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

    /**
     * Another app's JPush woke this app ([wakeType] as JPush counts it: 1 by starting, 2 by binding a service):
     * starts the JCommonService subclass the app declares, then tells the app's WakedResultReceiver.
     */
    @JvmStatic
    fun wake(context: Context, wakeType: Int) {
        val services = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SERVICES).services.orEmpty()
        services.firstOrNull {
            runCatching { JCommonService::class.java.isAssignableFrom(Class.forName(it.name, false, context.classLoader)) }.getOrDefault(false)
        }?.let { context.startService(Intent().setClassName(context.packageName, it.name)) }
        context.sendBroadcast(Intent(ACTION_WAKED).setPackage(context.packageName).putExtra(WakedResultReceiver.EXTRA_WAKE_TYPE, wakeType))
    }

    private fun send(context: Context, event: String, extras: String?) {
        context.sendBroadcast(Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.packageName)
                .putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_EXTRA, extras))
    }
}
