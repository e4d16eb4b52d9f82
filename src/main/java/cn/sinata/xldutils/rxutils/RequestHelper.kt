/*
 * Host contract that ResultDataSubscriber uses to close a loading dialog on error.
 */
package cn.sinata.xldutils.rxutils

/**
 * 请求的宿主（Activity/Fragment），请求结束时关闭其加载框
 */
interface RequestHelper {
    fun dismissDialog()
}
