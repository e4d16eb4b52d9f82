// Stand-in for AMap's PoiResult.
package com.amap.api.services.poisearch

class PoiResult(val pois: ArrayList<PoiItem>)
