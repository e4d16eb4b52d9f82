package com.syvalia.user.utils

import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

object AnimationUtil {

    /**
     * The view jumps up a little and falls back, once.
     */
    fun beatingPoint(view: View) {
        val height = -view.resources.displayMetrics.density * 12
        ObjectAnimator.ofFloat(view, "translationY", 0f, height, 0f, height / 3, 0f).apply {
            duration = 600
            interpolator = DecelerateInterpolator()
        }.start()
    }
}
