// Stand-in for AMap's AMapLocation: a fix with the city it lies in, or an error code when there is none.
package com.amap.api.location

import android.location.Location

class AMapLocation(provider: String) : Location(provider) {
    var errorCode = 0
    var errorInfo = "success"
    var cityCode = ""
    var city = ""
}
