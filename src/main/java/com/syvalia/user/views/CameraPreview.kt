/*
 * Registers itself as its holder's callback when built, and starts the preview only once the
 * surface is created. Nothing here stops the preview or releases the camera when the surface
 * changes or is destroyed.
 */
package com.syvalia.user.views

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.IOException

/**
 * Shows the camera's preview; a null camera leaves the surface empty.
 */
class CameraPreview(context: Context, private val camera: Camera?) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val camera = camera ?: return
        try {
            // Turns the preview 90 degrees. If setPreviewDisplay throws, the error is only printed
            // and startPreview is skipped.
            camera.setDisplayOrientation(90)
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }
}
