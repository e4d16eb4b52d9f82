package com.syvalia.user.jpush

import cn.jpush.android.service.WakedResultReceiver

class MyWakedResultReceiver : WakedResultReceiver() {
    /**
     * Only delegates to the base class; wakeType is passed through unchanged.
     */
    override fun onWake(wakeType: Int) {
        super.onWake(wakeType)
    }
}
