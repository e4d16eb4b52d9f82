// Stand-in for AMap's BitmapDescriptorFactory: marker icons from a view (drawn into a bitmap) or a resource.
package com.amap.api.maps.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object BitmapDescriptorFactory {

    fun fromView(view: View): BitmapDescriptor {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888).also {
                view.draw(Canvas(it))
            }
        } else null
        return BitmapDescriptor(bitmap, 0)
    }

    /**
     * Keeps only the id, with no bitmap, where AMap decodes the resource into one.
     */
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(null, resourceId)
}
