// Stand-in for JPush (cn.jpush.android.service.WakedResultReceiver): reports the wake type to onWake.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

open class WakedResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        onWake(intent.getIntExtra(EXTRA_WAKE_TYPE, 0))
    }

    open fun onWake(wakeType: Int) {
        Log.i("JPush", "woken, type $wakeType")
    }

    companion object {
        const val EXTRA_WAKE_TYPE = "cn.jpush.android.WAKE_TYPE"
    }
}
