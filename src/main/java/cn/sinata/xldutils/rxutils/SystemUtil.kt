/*
 * Current wall-clock time in milliseconds, callable statically from Java.
 */
package cn.sinata.xldutils.rxutils

object SystemUtil {
    @JvmStatic
    fun getSysTime(): Long = System.currentTimeMillis()
}
