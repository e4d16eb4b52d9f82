/*
 * Small helpers: toasts, phone and ID masking and format checks, null-tolerant JsonObject reads,
 * and date parsing and formatting in the China locale. Each @JvmName twin exposes an extension to
 * Java under its own name.
 */
package cn.sinata.xldutils.utils

import android.content.Context
import android.support.v4.app.Fragment
import android.widget.Toast
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Context.myToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

fun Fragment.myToast(msg: String) {
    // Does nothing when the fragment is not attached.
    activity?.myToast(msg)
}

fun Fragment.screenWidth(): Int = resources.displayMetrics.widthPixels

/**
 * 手机号中间四位打码：138****1234
 */
fun String.hidePhone(): String = if (length >= 11) substring(0, 3) + "****" + substring(length - 4) else this

@JvmName("hidePhoneOf")
fun hidePhone(phone: String): String = phone.hidePhone()

/**
 * 身份证号只留前3位和后4位
 */
fun hideIdCard(idCard: String?): String {
    if (idCard == null) return ""
    // Seven or fewer characters leave nothing to mask, so the text is returned as is.
    if (idCard.length <= 7) return idCard
    // An 18-character number becomes 3 characters, 11 stars and 4 characters.
    return idCard.substring(0, 3) + "*".repeat(idCard.length - 7) + idCard.substring(idCard.length - 4)
}

/**
 * Eleven digits: a 1, then 3 to 9, then any nine digits.
 */
fun String.isValidPhone(): Boolean = Regex("^1[3-9]\\d{9}$").matches(this)

/**
 * 15 digits, or 17 digits followed by a digit or an X in either case.
 */
fun String.isValidIdCard(): Boolean = Regex("^\\d{15}$|^\\d{17}[\\dXx]$").matches(this)

/**
 * A missing key and an explicit JSON null both read as absent.
 */
private fun JsonObject.value(key: String): JsonElement? = get(key)?.takeUnless { it.isJsonNull }

fun JsonObject.optString(key: String): String {
    val e = value(key) ?: return ""
    // Objects and arrays come back as their JSON text.
    return if (e.isJsonPrimitive) e.asString else e.toString()
}

/**
 * A missing key returns the default, and so does a non-numeric value, whose conversion throws.
 */
fun JsonObject.optInt(key: String, default: Int = 0): Int = try {
    value(key)?.asInt ?: default
} catch (e: Exception) {
    default
}

fun JsonObject.optLong(key: String, default: Long = 0L): Long = try {
    value(key)?.asLong ?: default
} catch (e: Exception) {
    default
}

fun JsonObject.optDouble(key: String, default: Double = 0.0): Double = try {
    value(key)?.asDouble ?: default
} catch (e: Exception) {
    default
}

/**
 * 时间字符串转毫秒，解析失败为0
 */
fun String.parserTime(format: String = "yyyy-MM-dd HH:mm:ss"): Long = try {
    SimpleDateFormat(format, Locale.CHINA).parse(this)?.time ?: 0L
} catch (e: ParseException) {
    0L
}

@JvmName("parserTimeOf")
fun parserTime(time: String, format: String): Long = time.parserTime(format)

fun Long.toTime(format: String): String = SimpleDateFormat(format, Locale.CHINA).format(Date(this))

@JvmName("toTimeOf")
fun toTime(time: Long, format: String): String = time.toTime(format)

/**
 * 星期几，如 周一 / 星期一
 */
fun Long.toWeek(prefix: String = "周"): String {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = this
    // DAY_OF_WEEK counts from Sunday as 1, so index 0 of the string is Sunday.
    return prefix + "日一二三四五六"[calendar.get(Calendar.DAY_OF_WEEK) - 1]
}

@JvmName("toWeekOf")
fun toWeek(time: Long, prefix: String): String = time.toWeek(prefix)
