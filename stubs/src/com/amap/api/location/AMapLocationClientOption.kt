// Stand-in for AMap's AMapLocationClientOption: how often the client reports, and whether only once.
package com.amap.api.location

class AMapLocationClientOption {
    var interval = 2000L
    var locationMode = AMapLocationMode.Hight_Accuracy
    var isMockEnable = false
    var isOnceLocation = false

    enum class AMapLocationMode {
        Hight_Accuracy
    }
}
