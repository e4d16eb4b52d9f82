// Stand-in for Fresco (com.facebook.drawee.backends.pipeline.Fresco): nothing to set up for the plain image view.
package com.facebook.drawee.backends.pipeline

import android.content.Context

object Fresco {
    @JvmStatic
    fun initialize(context: Context) {
    }
}
