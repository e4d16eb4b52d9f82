/*
 * Creates a ConfirmRealLineHandler that reaches its activity through this creator.
 */
package com.syvalia.user.ui.realtime

internal class CreateHandler(val activity: ConfirmRealLineActivity) : () -> ConfirmRealLineHandler {
    override fun invoke(): ConfirmRealLineHandler {
        return ConfirmRealLineHandler(this)
    }

}
