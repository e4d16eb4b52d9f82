/*
 * Wraps the "xld_sp" preferences file. put calls collect into one lazily created editor, which
 * apply writes out and then drops.
 */
package cn.sinata.xldutils.utils

import android.content.Context
import android.content.SharedPreferences
import cn.sinata.xldutils.xldUtils

/**
 * SharedPreferences读写，put可连续调用，最后apply保存
 */
class SPUtils private constructor(private val sp: SharedPreferences) {

    private var editor: SharedPreferences.Editor? = null

    private fun edit(): SharedPreferences.Editor = editor ?: sp.edit().also { editor = it }

    /**
     * Missing keys read as -1 unless a default is given.
     */
    @JvmOverloads
    fun getInt(key: String, default: Int = -1): Int = sp.getInt(key, default)

    @JvmOverloads
    fun getString(key: String, default: String = ""): String = sp.getString(key, default) ?: default

    fun put(key: String, value: Int): SPUtils {
        edit().putInt(key, value)
        return this
    }

    fun put(key: String, value: String): SPUtils {
        edit().putString(key, value)
        return this
    }

    fun apply() {
        editor?.apply()
        editor = null
    }

    companion object {
        /**
         * Each call builds a new SPUtils, so puts must be chained on one instance and ended with
         * apply on that same instance, or they are lost.
         */
        @JvmStatic
        fun instance(): SPUtils = SPUtils(xldUtils.context.getSharedPreferences("xld_sp", Context.MODE_PRIVATE))
    }
}
