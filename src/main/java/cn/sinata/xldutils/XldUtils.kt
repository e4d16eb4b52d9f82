/*
 * Holds the application context and small shared helpers: Rx thread defaults, view visibility
 * shortcuts, a dial-screen launcher and a stderr print.
 */
package cn.sinata.xldutils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 全局上下文，由Application初始化
 */
object xldUtils {
    /**
     * Must be assigned before anything reads it, or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
}

fun <T> Flowable<T>.defaultScheduler(): Flowable<T> =
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/**
 * The JVM name keeps this from clashing with the extension above, which compiles to the same
 * signature.
 */
@JvmName("defaultSchedulerOf")
fun <T> defaultScheduler(f: Flowable<T>): Flowable<T> = f.defaultScheduler()

fun <T> Flowable<T>.ioScheduler(): Flowable<T> = subscribeOn(Schedulers.io())

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * 打开拨号界面
 */
fun Context.callPhone(phone: String?) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone ?: ""}"))
    // Starting an activity from a non-Activity context needs the new-task flag.
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}

@JvmName("callPhoneWith")
fun callPhone(context: Context, phone: String?) = context.callPhone(phone)

fun sysErr(msg: Any?) {
    System.err.println(msg)
}
