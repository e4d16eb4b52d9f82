/*
 * Converts search-service LatLonPoint coordinates into map LatLng values, singly or as a list. A
 * null list yields an empty ArrayList, never null.
 */
package cn.sinata.amaplib.overlay

import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint

/**
 * 搜索结果的坐标转为地图坐标
 */
object AMapServicesUtil {

    fun convertToLatLng(point: LatLonPoint): LatLng = LatLng(point.latitude, point.longitude)

    fun convertArrList(points: List<LatLonPoint>?): ArrayList<LatLng> {
        val list = ArrayList<LatLng>()
        points?.forEach { list.add(convertToLatLng(it)) }
        return list
    }
}
