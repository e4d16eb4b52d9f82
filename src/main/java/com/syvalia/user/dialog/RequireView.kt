package com.syvalia.user.dialog

import android.support.v4.app.Fragment
import android.view.View

// support-fragment 28 has no requireView(); the dialogs here call it once their view exists.
internal fun Fragment.requireView(): View =
    view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView()")
