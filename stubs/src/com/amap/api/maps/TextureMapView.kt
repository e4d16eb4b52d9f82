// Stand-in for AMap's TextureMapView: the same placeholder map as MapView.
package com.amap.api.maps

import android.content.Context
import android.util.AttributeSet

class TextureMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MapView(context, attrs)
