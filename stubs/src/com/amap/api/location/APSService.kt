// Stand-in for AMap's location service, declared in the manifest; the stand-in client needs no service work.
package com.amap.api.location

import android.app.Service
import android.content.Intent
import android.os.IBinder

class APSService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
