package cn.sinata.xldutils.data

/**
 * 接口返回的统一格式：code为0表示成功
 */
class ResultData<out T>(val code: Int = -1, val msg: String? = null, val data: T? = null)
