// Stand-in for AMap's AMapException; the screens read its success code.
package com.amap.api.services.core

class AMapException : Exception() {
    companion object {
        const val CODE_AMAP_SUCCESS = 1000
    }
}
