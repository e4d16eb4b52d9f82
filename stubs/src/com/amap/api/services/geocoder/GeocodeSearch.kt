// Stand-in for AMap's GeocodeSearch: finds a name in the server stand-in's places, on a worker thread, and
// answers on the main thread. A place named exactly so comes first, then a city of that name (the middle of its
// places), then a place whose name holds it.
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.Places

class GeocodeSearch(context: Context) {
    private var listener: OnGeocodeSearchListener? = null

    interface OnGeocodeSearchListener {
        fun onGeocodeSearched(result: GeocodeResult?, rCode: Int)

        fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int)
    }

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) {
        this.listener = listener
    }

    fun getFromLocationNameAsyn(query: GeocodeQuery) {
        Thread {
            val all = Places.load()
            val places = all.filter { it.inCity(query.city) }
            val name = query.locationName ?: ""
            val inCity = places.filter { it.city == name }
            val point = places.firstOrNull { it.name == name }?.point
                ?: inCity.takeIf { it.isNotEmpty() }?.let { list ->
                    LatLonPoint(list.map { it.point.latitude }.average(), list.map { it.point.longitude }.average())
                }
                ?: places.firstOrNull { name.isNotEmpty() && it.name.contains(name) }?.point
            Places.onMain {
                if (all.isEmpty()) {
                    listener?.onGeocodeSearched(null, Places.CODE_NO_SERVICE)
                } else {
                    listener?.onGeocodeSearched(GeocodeResult(listOfNotNull(point).map { GeocodeAddress(it) }), AMapException.CODE_AMAP_SUCCESS)
                }
            }
        }.start()
    }
}
