/*
 * Subscriber for ResultData streams. A zero code goes to onSuccess. Any other code, or any stream
 * error, is turned into a numeric code and message for onError, which shows a toast and dismisses
 * the helper's dialog.
 */
package cn.sinata.xldutils.rxutils

import android.widget.Toast
import cn.sinata.xldutils.data.ResultData
import cn.sinata.xldutils.xldUtils
import com.google.gson.JsonParseException
import com.google.gson.stream.MalformedJsonException
import io.reactivex.subscribers.DisposableSubscriber
import retrofit2.HttpException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * 接口结果订阅：code为0回调onSuccess，其余（含网络、解析错误）回调onError
 */
abstract class ResultDataSubscriber<T>(private val helper: RequestHelper?) : DisposableSubscriber<ResultData<T>>() {

    override fun onNext(t: ResultData<T>) {
        if (t.code == 0) {
            onSuccess(t.msg, t.data)
        } else {
            onError(t.code, t.msg ?: "请求失败")
        }
    }

    override fun onError(t: Throwable) {
        t.printStackTrace()
        // Order matters: SocketTimeoutException and MalformedJsonException are both IOExceptions,
        // so they are matched before the general IOException branch. That branch takes every
        // remaining I/O failure as code -5.
        when (t) {
            is ResultException -> onError(-1, t.message ?: "请求失败")
            is HttpException -> onError(-2, "服务器异常(${t.code()})")
            is SocketTimeoutException -> onError(-3, "网络连接超时，请稍后重试")
            is JsonParseException, is MalformedJsonException -> onError(-4, "数据解析错误")
            is ConnectException, is UnknownHostException, is IOException -> onError(-5, "网络连接失败，请检查网络")
            else -> onError(-6, "请求失败")
        }
    }

    override fun onComplete() {
    }

    abstract fun onSuccess(msg: String?, data: T?)

    /**
     * Overrides that skip super lose both the toast and the dialog dismissal.
     */
    open fun onError(code: Int, msg: String) {
        if (isShowToast() && msg.isNotEmpty()) {
            Toast.makeText(xldUtils.context, msg, Toast.LENGTH_SHORT).show()
        }
        helper?.dismissDialog()
    }

    open fun isShowToast(): Boolean = true
}
