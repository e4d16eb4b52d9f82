// Stand-in for AMap's BitmapDescriptor: a marker icon, kept as a rendered bitmap or a resource id.
package com.amap.api.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val resourceId: Int)
