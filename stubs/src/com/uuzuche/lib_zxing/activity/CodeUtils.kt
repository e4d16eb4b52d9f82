// Stand-in for lib_zxing (com.uuzuche.lib_zxing.activity.CodeUtils): QR code image encoded with zxing core.
package com.uuzuche.lib_zxing.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object CodeUtils {

    @JvmStatic
    fun createImage(text: String, w: Int, h: Int, logo: Bitmap?): Bitmap {
        val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "utf-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1)
        // Empty text or an encoding failure throws here, unlike lib_zxing, whose createImage
        // returns null in those cases.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints)
        val pixels = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                pixels[y * w + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        if (logo != null) {
            // the logo covers the middle fifth; error correction H keeps the code readable
            val lw = w / 5
            val lh = h / 5
            val left = (w - lw) / 2
            val top = (h - lh) / 2
            Canvas(bitmap).drawBitmap(logo, null, Rect(left, top, left + lw, top + lh), null)
        }
        return bitmap
    }
}
