// Stand-in for JPush (cn.jpush.android.service.JCommonService): the service an app subclasses to host JPush.
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
