package com.syvalia.user.jpush

import cn.jpush.android.service.WakedResultReceiver

class MyWakedResultReceiver : WakedResultReceiver() {
    /**
     * Only delegates to the base class; p0 is passed through unchanged.
     */
    override fun onWake(p0: Int) {
        super.onWake(p0)
    }
}
