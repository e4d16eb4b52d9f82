// Stand-in for AMap's AMapLocationClient. The device position is the one the run sets: JVM system property
// amap.location = "lat,lon,cityCode,city" (e.g. 28.87096,105.44189,0830,泸州市). Unset, each fix carries error
// code 12 and no position. Fixes arrive on the main thread, once or every interval ms while started.
package com.amap.api.location

import android.content.Context
import android.os.Handler
import android.os.Looper

class AMapLocationClient(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var option = AMapLocationClientOption()
    private var listener: AMapLocationListener? = null
    private var started = false

    private val report = object : Runnable {
        override fun run() {
            if (!started) return
            if (option.isOnceLocation) started = false else handler.postDelayed(this, option.interval)
            listener?.onLocationChanged(locate())
        }
    }

    fun setLocationOption(option: AMapLocationClientOption) {
        this.option = option
    }

    fun setLocationListener(listener: AMapLocationListener) {
        this.listener = listener
    }

    fun startLocation() {
        if (started) return
        started = true
        handler.post(report)
    }

    fun stopLocation() {
        started = false
        handler.removeCallbacks(report)
    }

    fun onDestroy() {
        stopLocation()
        listener = null
    }

    private fun locate(): AMapLocation {
        val location = AMapLocation("lbs")
        val parts = System.getProperty("amap.location")?.split(",")
        val lat = parts?.getOrNull(0)?.trim()?.toDoubleOrNull()
        val lon = parts?.getOrNull(1)?.trim()?.toDoubleOrNull()
        if (parts == null || parts.size < 4 || lat == null || lon == null) {
            location.errorCode = 12
            location.errorInfo = "定位失败，未能获取位置"
            return location
        }
        location.latitude = lat
        location.longitude = lon
        location.time = System.currentTimeMillis()
        location.cityCode = parts[2].trim()
        location.city = parts[3].trim()
        return location
    }
}
