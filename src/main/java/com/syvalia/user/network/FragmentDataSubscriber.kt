/*
 * Wraps a request result subscriber for a BaseFragment: on success and on error it closes the
 * fragment's dialog first, then runs the caller's callback or the base error handling.
 */
package com.syvalia.user.network

import cn.sinata.xldutils.fragment.BaseFragment
import cn.sinata.xldutils.rxutils.RequestHelper
import cn.sinata.xldutils.rxutils.ResultDataSubscriber

class FragmentDataSubscriber(private val fragment: BaseFragment, private val success: (String?, Any?) -> Unit, private val showToast: Boolean, helper: RequestHelper) : ResultDataSubscriber<Any>(helper) {
    override fun onSuccess(msg: String?, data: Any?) {
        fragment.dismissDialog()
        success(msg,data)
    }

    /**
     * The constructor flag is returned as given, with no other check.
     */
    override fun isShowToast() = showToast

    override fun onError(code: Int, msg: String) {
        fragment.dismissDialog()
        super.onError(code, msg)
    }
}
