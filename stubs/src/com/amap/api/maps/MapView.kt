// Stand-in for AMap's MapView: no map tiles, it draws a plain placeholder of its AMap (a light ground,
// each line as a line and each marker as a dot, placed from the camera) and keeps the camera across recreation.
package com.amap.api.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.PolylineOptions

open class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val map = AMap(this)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        setWillNotDraw(false)
    }

    /**
     * Only restores the camera saved by onSaveInstanceState. The SDK's MapView.onCreate also sets
     * up the map itself.
     */
    fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.getDoubleArray(CAMERA_KEY)?.let {
            map.setCamera(CameraPosition(LatLng(it[0], it[1]), it[2].toFloat()))
        }
    }

    /**
     * Empty here, as are onPause and onDestroy. The SDK's MapView resumes and pauses map rendering
     * in them and releases the map on destroy.
     */
    fun onResume() {
    }

    fun onPause() {
    }

    fun onLowMemory() {
    }

    fun onDestroy() {
    }

    fun onSaveInstanceState(outState: Bundle?) {
        val camera = map.cameraPosition
        outState?.putDoubleArray(CAMERA_KEY, doubleArrayOf(camera.target.latitude, camera.target.longitude, camera.zoom.toDouble()))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(0xFFF2EFE9.toInt())
        paint.style = Paint.Style.STROKE
        for (line in map.polylines) {
            if (line.points.isEmpty()) continue
            val path = Path()
            line.points.forEachIndexed { i, point ->
                val p = map.toScreen(point)
                if (i == 0) path.moveTo(p[0], p[1]) else path.lineTo(p[0], p[1])
            }
            paint.color = line.color
            paint.strokeWidth = line.width
            val circles = line.isDottedLine && line.dottedLineType == PolylineOptions.DOTTEDLINE_TYPE_CIRCLE
            paint.strokeCap = if (circles) Paint.Cap.ROUND else Paint.Cap.BUTT
            paint.pathEffect = when {
                circles -> DashPathEffect(floatArrayOf(0.1f, line.width * 1.5f), 0f)
                line.isDottedLine -> DashPathEffect(floatArrayOf(line.width, line.width), 0f)
                else -> null
            }
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        paint.pathEffect = null
        val radius = 6 * resources.displayMetrics.density
        for (marker in map.mapScreenMarkers) {
            val p = map.toScreen(marker.position)
            paint.color = 0xFFFFFFFF.toInt()
            canvas.drawCircle(p[0], p[1], radius + 2 * resources.displayMetrics.density, paint)
            paint.color = 0xFF3385FF.toInt()
            canvas.drawCircle(p[0], p[1], radius, paint)
        }
    }

    private companion object {
        const val CAMERA_KEY = "amap_camera"
    }
}
